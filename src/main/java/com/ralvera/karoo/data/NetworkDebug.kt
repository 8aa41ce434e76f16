/*
 * Reads the current active network's capabilities from ConnectivityManager for diagnostics and
 * gating. describe and internetStatus build the same five-flag summary of internet, validation,
 * wifi, cellular and ethernet, and differ only in the first label and the fallback messages.
 * logNetworkState writes similar flags to logcat, and hasUsableNetwork reduces them to one yes/no
 * answer. Nothing is cached, so every call queries the system service afresh.
 */
package com.ralvera.karoo.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

object NetworkDebug {
    fun describe(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network or no capabilities, a fixed message is returned in place
        // of the flags.
        val network = cm.activeNetwork ?: return "no active network"
        val caps = cm.getNetworkCapabilities(network) ?: return "no capabilities"

        // Example result: "internet=true, validated=true, wifi=true, cellular=false,
        // ethernet=false".
        return buildString {
            append("internet=")
            append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            append(", validated=")
            append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            append(", wifi=")
            append(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            append(", cellular=")
            append(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            append(", ethernet=")
            append(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
    }

    fun internetStatus(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Fallbacks are capitalised here, unlike in describe, so the two outputs can be told
        // apart.
        val network = cm.activeNetwork ?: return "No active network"
        val caps = cm.getNetworkCapabilities(network) ?: return "No network capabilities"

        return buildString {
            append("hasInternet=")
            append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            append(", validated=")
            append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            append(", wifi=")
            append(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            append(", cellular=")
            append(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            append(", ethernet=")
            append(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
    }

    fun logNetworkState(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        // There is no early return here, so any missing value is logged as null rather than
        // stopping the method.
        val capabilities = cm.getNetworkCapabilities(activeNetwork)

        Log.d("RalveRa", "activeNetwork=$activeNetwork")
        // The safe calls log null, not false, for each flag when no capabilities were found.
        Log.d("RalveRa", "hasInternet=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
        Log.d("RalveRa", "hasValidated=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
        Log.d("RalveRa", "wifi=${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
        Log.d("RalveRa", "cellular=${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
    }

    fun hasUsableNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false

        // INTERNET only says the network claims internet access, while VALIDATED means Android's
        // connectivity check succeeded. Requiring both rejects networks such as an unauthenticated
        // captive portal.
        return (
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        )
    }
}
