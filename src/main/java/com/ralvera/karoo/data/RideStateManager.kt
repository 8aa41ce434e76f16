/*
 * Wraps a KarooSystemService built from the given context and exposes calls to connect and
 * disconnect it.
 */
package com.ralvera.karoo.data

import android.content.Context
import io.hammerhead.karooext.KarooSystemService

class RideStateManager(context: Context) {
    private val karooSystem = KarooSystemService(context)

    fun connect(onElapsedSecondsChanged: (Int) -> Unit) {
        karooSystem.connect { _ ->
            onElapsedSecondsChanged(0)
        }
    }

    fun disconnect() {
        karooSystem.disconnect()
    }
}
