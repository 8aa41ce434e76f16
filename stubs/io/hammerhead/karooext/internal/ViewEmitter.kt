// Stand-in for the Karoo system (see KarooSystemService): the system hands one in to startView, and
// calls the cancel hook when the view is removed.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews

class ViewEmitter(private val onView: (RemoteViews) -> Unit) {
    @Volatile
    private var cancellable: (() -> Unit)? = null

    fun updateView(view: RemoteViews) = onView(view)

    fun setCancellable(cancellable: () -> Unit) {
        this.cancellable = cancellable
    }

    /** The host's part: the view is removed. */
    fun cancel() {
        cancellable?.invoke()
    }
}
