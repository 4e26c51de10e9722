/*
 * Holds a version-check result decoded from snake_case JSON keys, which SerialName maps onto
 * camelCase properties.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing keys still decodes, and then needUpdate and
 * forceUpdate read false.
 */
@Serializable
data class VersionCheckData(
    @SerialName("current_version")
    val currentVersion: String = "",
    @SerialName("latest_version")
    val latestVersion: String = "",
    @SerialName("need_update")
    val needUpdate: Boolean = false,
    @SerialName("force_update")
    val forceUpdate: Boolean = false,
    @SerialName("update_content")
    val updateContent: String = "",
    @SerialName("download_url")
    val downloadUrl: String = ""
)
