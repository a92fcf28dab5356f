package com.lordania.partner.stubs

import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * The host's part, which Android does and Robolectric does not: the API base setting pointed at the
 * stub server, the key store, and the start-up provider that the manifest declares (it initialises
 * WorkManager). Called before each launch of MainActivity.
 */
object Host {
    fun boot() {
        StubServer.start()
        AndroidKeyStoreStandIn.install()
        // Each Robolectric test is a new process to the app, but App Startup and WorkManager keep
        // their instances in statics: forget them, as a new process would, so that WorkManager is
        // initialised for this Application. The same goes for the AndroidViewModel factory, which
        // would otherwise hand every later test's ViewModels the first test's Application.
        forget(AppInitializer::class.java, "sInstance")
        forget(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        forget(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lordania.partner.androidx-startup")
    }

    private fun forget(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}
