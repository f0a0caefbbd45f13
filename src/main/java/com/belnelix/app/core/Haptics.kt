/*
 * Maps feedback kinds onto haptic constants performed on the given view. On Android R and later
 * success uses CONFIRM and warning and error use REJECT; older versions fall back to VIRTUAL_KEY
 * and LONG_PRESS, so warning and error always feel identical.
 */
package com.belnelix.app.core

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Bir view üzerinden dokunsal geri bildirim yardımcıları. */
class Haptics(private val view: View) {
    private fun perform(constant: Int) {
        view.performHapticFeedback(constant)
    }

    fun success() =
        perform(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)

    fun warning() =
        perform(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS)

    fun error() =
        perform(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS)

    fun tap() = perform(HapticFeedbackConstants.KEYBOARD_TAP)
    fun select() = perform(HapticFeedbackConstants.CLOCK_TICK)
}
