// Stand-in for the Karoo system's extension service base (see KarooSystemService).
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extension: String, val version: String) : Service() {
    abstract val types: List<DataTypeImpl>

    /** The Karoo system's own binding is not stood in for. */
    override fun onBind(intent: Intent?): IBinder? = null
}
