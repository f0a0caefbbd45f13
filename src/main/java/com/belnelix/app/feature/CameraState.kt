/*
 * Camera lifecycle states: idle, running, denied or unavailable.
 */
package com.belnelix.app.feature

enum class CameraState { Idle, Running, Denied, Unavailable }
