package com.belnelix.app.ui

/**
 * How a screen is presented when it is shown as an overlay.
 */
enum class OverlayStyle { Sheet, FullScreen, ActionSheet }
