// Stand-in for the Karoo system's data type base (see KarooSystemService).
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(val extension: String, val typeId: String) {
    /** Called by the Karoo system when a field of this type is shown. */
    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
