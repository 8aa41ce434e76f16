/*
 * Plays the Karoo system's role for the extension off a device. It seeds the device token in the
 * settings store, starts the extension service and waits for the repository's plan. It then calls
 * startView on every data type with an emitter that prints each render and keeps the newest view
 * per type id. Each comma-separated value of the ride property is sent as elapsed milliseconds,
 * with a looper settle after each so renders land, and the idle ride state comes last. Only each
 * type's final view is drawn to PNG, at a fixed 480 by 400 size; the service and server are torn
 * down in finally.
 */
package com.ralvera.karoo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ralvera.karoo.data.PlanRepository
import com.ralvera.karoo.data.SettingsStore
import com.ralvera.karoo.extension.RalveRaExtension
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.ViewConfig
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import planserver.PlanServer
import java.io.File

/**
 * The extension's start: mvn -B test -Dtest=ExtensionStart [-Dplans=FOLDER] [-Dtoken=DEMORIDER] [-Dride=0,600,1200]
 * Does the Karoo system's part: creates RalveRaExtension, shows both data fields, plays the ride's elapsed
 * seconds and then RideState.Idle, prints each field's texts and what is dispatched, and writes
 * target/feed_view.png and target/next_feed_countdown.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtensionStart {
    private val context by lazy { ApplicationProvider.getApplicationContext<Context>() }

    @Test
    fun start() {
        val server = PlanServer(File(System.getProperty("plans", "stubs/plans"))).start()
        System.setProperty("ralvera.baseUrl", server.baseUrl)
        // The token as the app's settings screen saves it.
        runBlocking { SettingsStore(context).setDeviceToken(System.getProperty("token", "DEMORIDER")) }
        val service = Robolectric.buildService(RalveRaExtension::class.java).create()
        try {
            waitUntil("the plan") { PlanRepository.getCurrentPlan() != null }
            val last = mutableMapOf<String, View>()
            // last is overwritten on every emission, so after the ride it holds only each type's
            // newest render.
            service.get().types.forEach { type ->
                type.startView(context, ViewConfig(), ViewEmitter { views -> last[type.typeId] = print(type.typeId, views) })
            }
            settle()
            System.getProperty("ride", "0,600,1200").split(",").forEach { seconds ->
                println("-- elapsed ${seconds.trim()} s")
                // Seconds become milliseconds here: "600" is sent as 600000.
                KarooSystemService.elapsedTime(seconds.trim().toLong() * 1000)
                settle()
            }
            println("-- ride idle")
            KarooSystemService.rideState(RideState.Idle)
            settle()
            last.forEach { (typeId, view) -> png(typeId, view) }
        } finally {
            service.destroy()
            server.stop()
        }
    }

    /**
     * Inflates the RemoteViews into a fresh FrameLayout parent and walks the result depth first,
     * collecting TextView text in child order. Any subtree that is not VISIBLE is skipped, so
     * hidden rows leave no empty entry in the printed line.
     */
    private fun print(typeId: String, views: RemoteViews): View {
        val view = views.apply(context, FrameLayout(context))
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("[$typeId] " + texts(view).joinToString(" | "))
        return view
    }

    private fun png(typeId: String, view: View) {
        // Views from RemoteViews.apply sit in no window, so they are measured and laid out with
        // EXACTLY specs here before drawing; without this they have no size to draw at.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 400)
        val bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$typeId.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
