/*
 * Holds Compose-observable camera and torch state for a scanner. Module code sets state and
 * hasTorch, and attaches or clears the Camera. Callers pause, resume and switch the torch through
 * the attached camera.
 */
package com.belnelix.app.feature

import androidx.camera.core.Camera
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Controller exposto ao chamador: estado da câmera + controle de pause/torch. */
class ScannerController {
    var state by mutableStateOf<CameraState>(CameraState.Idle); internal set

    /**
     * Volatile, so writes from pause and resume are seen by threads that read the flag.
     */
    @Volatile
    internal var paused = false
    fun resume() { paused = false }
    fun pause() { paused = true }

    var hasTorch by mutableStateOf(false); internal set
    var isTorchOn by mutableStateOf(false); private set

    internal var camera: Camera? = null
    internal fun detach() { camera = null; isTorchOn = false }

    fun setTorch(on: Boolean) {
        // Does nothing until a camera is attached, or after detach() runs. It also does nothing
        // when the camera has no flash unit.
        val cam = camera ?: return
        if (!cam.cameraInfo.hasFlashUnit()) return
        // Any exception from enableTorch is swallowed, and isTorchOn then records the requested
        // value.
        runCatching { cam.cameraControl.enableTorch(on) }
        isTorchOn = on
    }
    fun toggleTorch() = setTorch(!isTorchOn)
}
