/*
 * Checks how NetworkDebug reads ConnectivityManager by setting the active network's capabilities
 * through Robolectric shadows. wifi builds capabilities with the Wi-Fi transport and INTERNET,
 * adds VALIDATED only when asked, and attaches them to the active network. The tests expect
 * validated Wi-Fi to count as usable and unvalidated Wi-Fi not to. describe and internetStatus
 * report the same flags, differing in their first key name.
 */
package com.ralvera.karoo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.ralvera.karoo.data.NetworkDebug
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkDebugTest {
    private val context by lazy { ApplicationProvider.getApplicationContext<Context>() }
    private val cm by lazy { context.getSystemService(ConnectivityManager::class.java) }

    private fun wifi(validated: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun validatedWifiIsUsable() {
        wifi(validated = true)
        assertTrue(NetworkDebug.hasUsableNetwork(context))
        assertEquals("internet=true, validated=true, wifi=true, cellular=false, ethernet=false", NetworkDebug.describe(context))
        assertEquals("hasInternet=true, validated=true, wifi=true, cellular=false, ethernet=false", NetworkDebug.internetStatus(context))
        // logNetworkState is only called, so it must run without throwing; its output is not
        // checked.
        NetworkDebug.logNetworkState(context)
    }

    @Test
    fun unvalidatedWifiIsNotUsable() {
        wifi(validated = false)
        assertFalse(NetworkDebug.hasUsableNetwork(context))
        assertEquals("internet=true, validated=false, wifi=true, cellular=false, ethernet=false", NetworkDebug.describe(context))
    }

    @Test
    fun noActiveNetwork() {
        // Turning off the default network and clearing its info leaves no active network. Each
        // summary reports this in its own wording and casing.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(NetworkDebug.hasUsableNetwork(context))
        assertEquals("no active network", NetworkDebug.describe(context))
        assertEquals("No active network", NetworkDebug.internetStatus(context))
        NetworkDebug.logNetworkState(context)
    }
}
