/*
 * Tests GetVersion's update check with and without a Play Store update manager. check builds a
 * GetVersion whose callbacks record "error" or the received version code in results. It then
 * starts the check and idles the main looper, so results delivered asynchronously arrive before
 * the assertions. Without a shadow the real AppUpdateManagerFactory is used and the check reports
 * an error. The shadowed test swaps in a FakeAppUpdateManager that offers update 42.
 */
package com.ma.iap.network

import android.content.Context
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class GetVersionTest {

    /** Hands the library's FakeAppUpdateManager to GetVersion in the Play Store's place. */
    @Implements(AppUpdateManagerFactory::class)
    class ShadowAppUpdateManagerFactory {
        companion object {
            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager =
                FakeAppUpdateManager(context).apply { setUpdateAvailable(42) }
        }
    }

    private val results = mutableListOf<Any>()

    private fun check() {
        GetVersion(RuntimeEnvironment.getApplication()).apply {
            onGetError = { results.add("error") }
            onGetVersionCode = { results.add(it) }
        }.check()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutThePlayStoreTheCheckFails() {
        check()
        assertEquals(listOf<Any>("error"), results)
    }

    @Test
    @Config(
        shadows = [ShadowAppUpdateManagerFactory::class],
        instrumentedPackages = ["com.google.android.play.core.appupdate"]
    )
    fun anAvailableUpdateGivesItsVersionCode() {
        check()
        assertEquals(listOf<Any>(42), results)
    }
}
