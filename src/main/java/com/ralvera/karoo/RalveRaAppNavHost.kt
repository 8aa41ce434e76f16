/*
 * Two-destination navigation graph: "main" shows MainScreen and can open "settings", which shows
 * SettingsScreen with the caller's callbacks passed through unchanged. State and settings arrive
 * as parameters, so both screens recompose whenever the activity's collected flows emit.
 */
package com.ralvera.karoo

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ralvera.karoo.data.RalveRaSettings
import com.ralvera.karoo.screens.MainScreen
import com.ralvera.karoo.screens.SettingsScreen

@Composable
fun RalveRaAppNavHost(
    state: MainUiState,
    settings: RalveRaSettings,
    onMaxFeedLinesChange: (Int) -> Unit,
    onAlarmTimeSecondsChange: (Int) -> Unit,
    onDeviceTokenChange: (String) -> Unit,
    onRefreshPlan: () -> Unit,
) {
    // Remembered so the same controller and back stack survive recomposition triggered by new
    // state or settings.
    val navController = rememberNavController()
    NavHost(
        navController = navController,
        startDestination = "main"
    ) {
        composable("main") {
            MainScreen(
                state = state,
                maxFeedLines = settings.maxFeedLines,
                onOpenSettings = { navController.navigate("settings") }
            )
        }
        composable("settings") {
            SettingsScreen(
                settings = settings,
                onMaxFeedLinesChange = onMaxFeedLinesChange,
                onAlarmTimeSecondsChange = onAlarmTimeSecondsChange,
                onDeviceTokenChange = onDeviceTokenChange,
                onRefreshPlan = onRefreshPlan,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
