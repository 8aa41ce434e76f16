/*
 * Runs the whole app once under Robolectric against a local plan server, and dumps what the user
 * would see. The server's base URL goes into the ralvera.baseUrl system property before the
 * activity is built. The test then polls the view model until loading ends. For each screen, show
 * reads the semantics texts through ComposeTree and draws the decor view into a bitmap. The server
 * is stopped in finally, even when waiting times out.
 */
package com.ralvera.karoo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import planserver.PlanServer
import java.io.File

/**
 * The app's start: mvn -B test -Dtest=AppStart [-Dplans=FOLDER]
 * Serves the plans folder with the stand-in plan server, launches MainActivity, waits for the plan,
 * prints each screen's texts top to bottom and writes target/main.png and target/settings.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = PlanServer(File(System.getProperty("plans", "stubs/plans"))).start()
        System.setProperty("ralvera.baseUrl", server.baseUrl)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
            waitUntil("the plan") { !viewModel.uiState.value.isLoading }
            settle()
            val screen = ComposeTree(activity)
            show("main", screen, activity.window.decorView)
            screen.click("Settings")
            show("settings", screen, activity.window.decorView)
        } finally {
            server.stop()
        }
    }

    private fun show(name: String, screen: ComposeTree, view: View) {
        println("== $name screen ==")
        screen.texts().forEach(::println)
        // The decor view already has its size from setup, so its own width and height size the
        // bitmap. The 100 is the compression quality, which the lossless PNG format ignores.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
