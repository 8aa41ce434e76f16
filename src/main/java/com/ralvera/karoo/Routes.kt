/*
 * Holds the route names for the main and settings screens.
 */
package com.ralvera.karoo

private object Routes {
    const val MAIN = "main"
    const val SETTINGS = "settings"
}
