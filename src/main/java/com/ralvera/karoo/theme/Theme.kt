/*
 * Wraps composable content in MaterialTheme without overriding any theme parameters.
 */
package com.ralvera.karoo.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
