/*
 * Decodes IDs that arrive as JSON numbers or strings into a Long through
 * SongIdRegistry.stableLong, and writes them back as plain Longs.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * 数字或字符串形式的 ID 统一解码为 Long：数字字符串按数值读取，其他字符串经 SongIdRegistry 换成稳定的
 * Long，原始字符串留在注册表中供接口调用使用。
 */
object FlexibleLongSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleLong", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long {
        if (decoder !is JsonDecoder) return SongIdRegistry.stableLong(decoder.decodeString())
        val element = decoder.decodeJsonElement()
        // JsonNull counts as a JsonPrimitive, so it is excluded by name, and null, objects and
        // arrays all decode to 0. A number such as 42 reaches stableLong as the text "42".
        if (element !is JsonPrimitive || element is JsonNull) return 0L
        return SongIdRegistry.stableLong(element.content)
    }

    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }
}
