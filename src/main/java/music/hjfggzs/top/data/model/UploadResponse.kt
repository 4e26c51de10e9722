package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * 上传响应；url 为上传后文件的地址，缺少时为空字符串
 */
@Serializable
data class UploadResponse(
    val code: Int = 0,
    val msg: String = "",
    val url: String = ""
)
