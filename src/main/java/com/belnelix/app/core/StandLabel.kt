package com.belnelix.app.core

import kotlinx.serialization.Serializable

// ---------- Stand listesi ----------
@Serializable
data class StandLabel(val key: String, val label: String, val isMine: Boolean = false)
