/*
 * Extension functions that derive a Song's ID.
 */
package music.hjfggzs.top.data.model

/**
 * A non-positive rid falls back to id: rid 0 and id 7 give 7.
 */
fun Song.songIdLong(): Long = rid.takeIf { it > 0 } ?: id

/** 接口调用用的 ID：优先原始字符串 ID，其次注册表中记录的原始值，最后是数字 ID */
fun Song.songIdForApi(): String = apiId.takeUnless { it.isBlank() }
    ?: SongIdRegistry.rawFor(songIdLong()) ?: songIdLong().toString()
