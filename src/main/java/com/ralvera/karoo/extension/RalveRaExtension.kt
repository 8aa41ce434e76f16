/*
 * Registers two data types with the Karoo extension host and ties the plan repository to the
 * service lifetime. onCreate connects to the Karoo system and starts PlanRepository only inside a
 * successful connect callback. onDestroy stops the repository and disconnects.
 */
package com.ralvera.karoo.extension

import android.util.Log
import com.ralvera.karoo.data.PlanRepository
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension

class RalveRaExtension : KarooExtension("ralvera", "1") {
    private lateinit var karooSystem: KarooSystemService

    /**
     * The list is built lazily on first access, so the log line fires at most once per instance.
     */
    override val types: List<DataTypeImpl> by lazy {
        Log.d(TAG, "RalveRaExtension types created")
        listOf(
            FeedViewDataType(extension),
            NextFeedCountdownDataType(extension)
        )
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "RalveRaExtension onCreate")
        karooSystem = KarooSystemService(applicationContext)
        karooSystem.connect { connected ->
            Log.d(TAG, "RalveRaExtension KarooSystem connected=$connected")
            if (connected) {
                // On a failed connect, the repository is never started and the failure is only
                // logged.
                PlanRepository.start(applicationContext, karooSystem)
            } else {
                Log.e(TAG, "RalveRaExtension could not connect to KarooSystem")
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "RalveRaExtension onDestroy")
        PlanRepository.stop()
        // Because karooSystem is lateinit, this check avoids an access error if onCreate never
        // assigned it.
        if (::karooSystem.isInitialized) {
            karooSystem.disconnect()
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RalveRa"
    }
}
