/*
 * Defines two matching extensions, one for the platform AlertDialog and one for the AppCompat
 * AlertDialog. Each clears all-caps on every button the dialog has, and tints the positive button
 * only when a color is passed.
 */
package vn.norbenor.vgame

import android.app.AlertDialog
import android.widget.Button

/** Turns off all-caps on the dialog buttons and optionally tints the positive one; call after show(). */

fun AlertDialog.styleButtons(positiveColor: Int? = null) {
    // getButton gives null for a missing button or before show(), and the ?. then skips that
    // button.
    getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
        isAllCaps = false
        positiveColor?.let { setTextColor(it) }
    }
    getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
        isAllCaps = false
    }
    getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
        isAllCaps = false
    }
}

fun androidx.appcompat.app.AlertDialog.styleButtons(positiveColor: Int? = null) {
    getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
        isAllCaps = false
        positiveColor?.let { setTextColor(it) }
    }
    getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
        isAllCaps = false
    }
    getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
        isAllCaps = false
    }
}
