/*
 * Hosts the Compose UI, feeding the view model's UI-state and settings flows into the navigation
 * host and passing the view model's setters down as callbacks. A RideStateManager created in
 * onCreate is connected in onStart and disconnected in onStop, so elapsed-second updates reach the
 * view model only while the activity is started.
 */
package com.ralvera.karoo

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralvera.karoo.data.RideStateManager
import com.ralvera.karoo.theme.AppTheme

class MainActivity : ComponentActivity() {

    private lateinit var rideStateManager: RideStateManager
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("RalveRa", "MainActivity onCreate")
        super.onCreate(savedInstanceState)
        // Must be assigned here, before onStart touches the lateinit field, or onStart would throw
        // on the uninitialised property.
        rideStateManager = RideStateManager(this)
        viewModel.loadPlan(forceRefresh = true)

        setContent {
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            val settings by viewModel.settings.collectAsStateWithLifecycle()
            AppTheme {
                RalveRaAppNavHost(
                    state = uiState,
                    settings = settings,
                    onMaxFeedLinesChange = viewModel::setMaxFeedLines,
                    onAlarmTimeSecondsChange = viewModel::setAlarmTimeSeconds,
                    onDeviceTokenChange = viewModel::setDeviceToken,
                    onRefreshPlan = viewModel::refreshPlan
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        rideStateManager.connect { elapsedSeconds ->
            viewModel.onElapsedSecondsChanged(elapsedSeconds)
        }
    }

    override fun onStop() {
        // Disconnects before super.onStop, mirroring the connect in onStart so a callback is never
        // left registered past stop.
        rideStateManager.disconnect()
        super.onStop()
    }
}
