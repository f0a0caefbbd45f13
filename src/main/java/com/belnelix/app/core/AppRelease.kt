/*
 * Models a serializable app release record and decides whether it is newer than the build that is
 * running now.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val id: Int = 0,
    val versionName: String,
    val versionCode: Int? = null,
    val size: Long = 0,
    val notes: String? = null,
    val required: Boolean = false,
    val downloadUrl: String? = null,
    val createdAt: String? = null,
) {
    val isNewerThanInstalled: Boolean
        get() {
            val remoteBuild = versionCode
            // A positive versionCode takes priority over the name check. A null or 0 code falls
            // back to compareVersions on versionName against AppConfig.appVersion.
            return if (remoteBuild != null && remoteBuild > 0) {
                remoteBuild > AppConfig.buildNumber
            } else {
                compareVersions(versionName, AppConfig.appVersion) > 0
            }
        }
}
