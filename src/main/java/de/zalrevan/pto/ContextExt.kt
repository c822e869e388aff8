/*
 * Lets any Context reach the app's shared services through its application context. The cast
 * throws ClassCastException unless that context is a PtoApplication. Each property reads the
 * application's field again on every access. The two JvmName functions give Java callers plain
 * getter-style names.
 */
package de.zalrevan.pto

import android.content.Context

/** The app's object graph, as PtoApplication.onCreate built it. */
val Context.ptoApplication: PtoApplication get() = applicationContext as PtoApplication

val Context.logger get() = ptoApplication.logger
val Context.todayProvider get() = ptoApplication.todayProvider
val Context.preferencesRepository get() = ptoApplication.preferencesRepository
val Context.fileHelper get() = ptoApplication.fileHelper
val Context.applicationScope get() = ptoApplication.applicationScope
val Context.pageContentServiceProvider get() = ptoApplication.pageContentServiceProvider

@JvmName("ptoApplicationOf")
fun Context.getPtoApplication() = ptoApplication
@JvmName("preferencesRepositoryOf")
fun Context.getPreferencesRepository() = preferencesRepository
