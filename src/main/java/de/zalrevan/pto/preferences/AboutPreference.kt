/*
 * Preference that opens a dialog, adding nothing to DialogPreference.
 */
package de.zalrevan.pto.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

class AboutPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)
