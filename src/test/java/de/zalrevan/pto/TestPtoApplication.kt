/*
 * Provides the Application subclass that Robolectric starts for every test here: it runs the
 * androidx.startup initializers itself before the normal onCreate, and on terminate it stops
 * everything launched in applicationScope.
 */
package de.zalrevan.pto

import android.content.pm.ProviderInfo
import androidx.startup.InitializationProvider
import kotlinx.coroutines.cancel

/**
 * PtoApplication as Android starts it: the manifest's androidx.startup provider runs before
 * onCreate. Robolectric creates providers only when they are first asked for, so this does it.
 * Android ends the process with the app; Robolectric ends only the test, so the app's coroutines
 * are cancelled here, where they would otherwise go on into the next test.
 */
class TestPtoApplication : PtoApplication() {
    override fun onCreate() {
        // The ProviderInfo carries the same authority pattern the manifest entry uses, packageName
        // followed by ".androidx-startup".
        InitializationProvider().attachInfo(this, ProviderInfo().apply {
            authority = "$packageName.androidx-startup"
            name = InitializationProvider::class.java.name
            packageName = this@TestPtoApplication.packageName
        })
        // Called last, so the app's own onCreate runs after the initializers, as it does on a
        // device.
        super.onCreate()
    }

    override fun onTerminate() {
        applicationScope.cancel()
        super.onTerminate()
    }
}
