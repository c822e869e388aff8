/*
 * Edits a link's display text and target in a dialog prefilled from the "text" and "target"
 * arguments. OK, or Done or Enter in the link field, runs saveLink, which passes both values to a
 * parent EditPageFragment and dismisses the dialog; the share button sends them through a system
 * chooser. The input fields exist only between onViewCreated and onDestroyView, and the non-null
 * assertions on them rely on that.
 */
package de.zalrevan.pto.page.content

import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.BundleCompat
import androidx.lifecycle.coroutineScope
import de.zalrevan.pto.R
import de.zalrevan.pto.page.EditPageFragment
import de.zalrevan.pto.util.setSoftInputWanted
import de.zalrevan.pto.util.tryStartActivity
import kotlinx.coroutines.launch

class LinkEditDialogFragment : AppCompatDialogFragment() {

    var linkInput: EditText? = null
    var textInput: EditText? = null

    /**
     * Applies the theme's alertDialogTheme resource through setStyle before super.onCreate builds
     * the dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val value = TypedValue()
        requireContext().theme.resolveAttribute(R.attr.alertDialogTheme, value, true)
        setStyle(STYLE_NORMAL, value.resourceId)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            window!!.setSoftInputWanted(true)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_link_edit, container, false)

    override fun onDestroyView() {
        linkInput = null
        textInput = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        linkInput!!.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Wrapping on and an unbounded line count make long text grow downward instead of
        // scrolling sideways.
        textInput = view.findViewById<EditText>(R.id.textInput)!!.apply {
            setHorizontallyScrolling(false)
            setMaxLines(Integer.MAX_VALUE)

            setText(arguments?.getString("text"))
        }
        linkInput = view.findViewById<EditText>(R.id.linkInput)!!.apply {
            setHorizontallyScrolling(false)
            setMaxLines(Integer.MAX_VALUE)

            setText(arguments?.getString("target"))

            // Saves on the Done action or an Enter key event; returning true consumes it, while
            // any other action falls through.
            val listener: (TextView, Int, KeyEvent?) -> Boolean = { _, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent?.keyCode == KEYCODE_ENTER) {
                    saveLink()
                    true
                } else {
                    false
                }
            }
            setOnEditorActionListener(listener)
        }
        view.findViewById<View>(R.id.shareButton).setOnClickListener {
            val text = textInput!!.text.toString()
            val uri = Uri.parse(linkInput!!.text.toString())

            val context = requireContext()
            // The clip carries the link labelled with the text, the title extra is the text and
            // the text extra is the link.
            val intent = Intent(Intent.ACTION_SEND).apply {
                clipData = ClipData.newRawUri(text, uri)
                putExtra(Intent.EXTRA_TITLE, text)
                putExtra(Intent.EXTRA_TEXT, uri.toString())
                type = "text/plain"
            }
            // If launching fails, the callback's error is shown as a long toast.
            context.tryStartActivity(Intent.createChooser(intent, text)) { error ->
                Toast.makeText(requireContext(), error.toString(), Toast.LENGTH_LONG).show()
            }
        }
        view.findViewById<View>(R.id.cancelButton).setOnClickListener { requireDialog().cancel() }
        view.findViewById<View>(R.id.okButton).setOnClickListener { saveLink() }
    }

    fun saveLink() {
        // If the parent is not an EditPageFragment, nothing is saved, but the dialog is still
        // dismissed.
        val parent = parentFragment as? EditPageFragment
        if (parent != null) {
            val text = textInput!!.text.toString()
            val target = linkInput!!.text.toString()
            // textType is null when there are no arguments or no such parcelable under that key.
            val textType = arguments?.let { BundleCompat.getParcelable(it, "textType", TextType::class.java) }
            // The parent's lifecycle scope is used because this dialog is dismissed right after,
            // so the replacement isn't bound to it.
            parent.lifecycle.coroutineScope.launch {
                parent.replaceLink(textType, text, target)
            }
        }
        requireDialog().dismiss()
    }
}
