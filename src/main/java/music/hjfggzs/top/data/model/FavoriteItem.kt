package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 收藏记录。Every field has a default, so absent keys decode to empty or zero; itemId goes through
 * FlexibleLongSerializer.
 */
@Serializable
data class FavoriteItem(
    val type: String = "",
    @SerialName("item_id") @Serializable(with = FlexibleLongSerializer::class) val itemId: Long = 0,
    val data: Song? = null,
    @SerialName("created_at") val createdAt: String = ""
)
