// Stand-in for the Karoo system (see KarooSystemService): the system hands one in to startView.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews

fun interface ViewEmitter {
    fun updateView(view: RemoteViews)
}
