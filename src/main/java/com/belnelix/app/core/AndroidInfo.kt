package com.belnelix.app.core

import kotlinx.serialization.Serializable

/** Infos Android : derniere release, page de téléchargement, config Firebase. */
@Serializable
data class AndroidInfo(
    val latest: AppRelease? = null,
    val downloadPageUrl: String? = null,
    val firebase: FirebaseConfig? = null,
)
