package de.zalrevan.pto

import android.content.pm.ProviderInfo
import androidx.startup.InitializationProvider

/**
 * PtoApplication as Android starts it: the manifest's androidx.startup provider runs before
 * onCreate. Robolectric creates providers only when they are first asked for, so this does it.
 */
class TestPtoApplication : PtoApplication() {
    override fun onCreate() {
        InitializationProvider().attachInfo(this, ProviderInfo().apply {
            authority = "$packageName.androidx-startup"
            name = InitializationProvider::class.java.name
            packageName = this@TestPtoApplication.packageName
        })
        super.onCreate()
    }
}
