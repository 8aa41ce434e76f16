/*
 * Helpers shared by the Robolectric tests for pumping the paused main looper and reading Compose
 * screens. settle and waitUntil both advance through step, which flushes snapshot changes and then
 * idles the main looper by one 16 ms frame. waitUntil adds real sleeps between steps so background
 * threads can finish. ComposeTree finds the Compose root in an activity's view tree and walks its
 * unmerged semantics tree depth first, so texts, clicks and typing all see nodes in that order.
 */
package com.ralvera.karoo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and so Compose frames) forward a little. */
fun settle() = repeat(20) { step() }

/**
 * Compose's global snapshot notifier is started once per process, on the first test's frame clock,
 * so later tests send the notifications themselves, as compose ui-test does.
 */
private fun step() {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
}

/** Runs the main looper until [done] holds, while other threads (HTTP, DataStore) do their work. */
fun waitUntil(what: String, done: () -> Boolean) {
    // The limit is 15 seconds of wall-clock time; on timeout, check throws with the awaited
    // thing's name, failing the test.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        step()
        Thread.sleep(10)
    }
}

/** Tiny stand-in for compose ui-test (not on Maven Central): reads and drives the semantics tree. */
class ComposeTree(private val activity: Activity) {
    private fun rootOf(v: View): RootForTest? = when (v) {
        is RootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { rootOf(v.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        val root = rootOf(activity.window.decorView) ?: error("no Compose root in the activity")
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps a button's Text child as its own node, which click relies on to
        // climb to the clickable parent.
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * Both Text and EditableText are read, so a text field's current content appears alongside its
     * label.
     */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun click(text: String) {
        // first throws when no node has exactly this text. The loop then climbs parents until one
        // carries OnClick.
        var n: SemanticsNode? = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        checkNotNull(n) { "nothing clickable around '$text'" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the [index]th text field, top to bottom. */
    fun type(index: Int, value: String) {
        // Any node offering SetText counts as a field; an index past the end throws.
        val field = nodes().filter { SemanticsActions.SetText in it.config }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }
}
