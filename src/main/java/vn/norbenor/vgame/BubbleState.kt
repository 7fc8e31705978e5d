/*
 * Mutable per-bubble overlay record: its view, window layout params, expanded flag and drag start
 * coordinates.
 */
package vn.norbenor.vgame

import android.view.View
import android.view.WindowManager

internal class BubbleState(
    val positionKey: String
) {
    var view: View? = null
    var params: WindowManager.LayoutParams? = null
    var expanded: Boolean = false
    var dragging: Boolean = false
    var dragStartRawX: Float = 0f
    var dragStartRawY: Float = 0f
    var posStartX: Int = 0
    var posStartY: Int = 0
}
