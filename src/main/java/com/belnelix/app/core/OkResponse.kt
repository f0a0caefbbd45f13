package com.belnelix.app.core

import kotlinx.serialization.Serializable

/** Generic `{ok: true}` response. */
@Serializable
data class OkResponse(val ok: Boolean = true)
