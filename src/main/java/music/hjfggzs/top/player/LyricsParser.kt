/*
 * Turns LRC lyric text into time-ordered LyricLine objects, optionally attaching a Chinese line as
 * the translation of the non-Chinese line before it. parse reads each line's leading timestamp,
 * drops blank and metadata-like text, strips inline word tags through parseWords, tags the
 * language with detectLanguage and collects RawLine records. After a stable sort by time,
 * shouldPairTranslations judges the whole list to decide whether pairTranslations runs; otherwise
 * no line gets a translation. The object keeps no state between calls.
 */
package music.hjfggzs.top.player

import music.hjfggzs.top.data.model.LyricLine
import music.hjfggzs.top.data.model.WordTime

/**
 * 解析 LRC 歌词文本,返回按时间排序的 [LyricLine] 列表
 * 支持双语歌词配对:非中文歌词后紧跟的中文歌词作为其翻译
 */
object LyricsParser {

    fun parse(lrcText: String): List<LyricLine> {
        if (lrcText.isBlank()) return emptyList()

        val timestampPattern = Regex("""\[(\d{2}):(\d{2})(?:\.(\d{1,3}))?\](.*)""")
        val rawLines = mutableListOf<RawLine>()

        lrcText.lines().forEach { line ->
            val match = timestampPattern.find(line.trim()) ?: return@forEach
            val min = match.groupValues[1].toIntOrNull() ?: 0
            val sec = match.groupValues[2].toIntOrNull() ?: 0
            val ms = match.groupValues[3].takeIf { it.isNotEmpty() }?.let {
                // Pads the fraction to milliseconds, so ".5" and ".50" both give 500 and ".05"
                // gives 50. Example: "[01:02.5]" yields (60+2)*1000+500 = 62500 ms.
                val padded = it.padEnd(3, '0').take(3)
                padded.toIntOrNull()
            } ?: 0
            val text = match.groupValues[4].trim()
            // Filtering runs before word tags are stripped, so a line holding only word tags is
            // not blank here.
            if (text.isBlank() || isMetadata(text)) return@forEach

            val (cleanText, wordList) = parseWords(text, (min * 60 + sec) * 1000L + ms)

            rawLines.add(RawLine((min * 60 + sec) * 1000L + ms, cleanText, detectLanguage(cleanText), wordList))
        }

        // sortedBy is stable, so lines sharing a timestamp keep their file order.
        val sorted = rawLines.sortedBy { it.time }

        return if (shouldPairTranslations(sorted)) {
            pairTranslations(sorted)
        } else {
            sorted.map { LyricLine(it.time, it.text, null, it.words) }
        }
    }

    private fun isMetadata(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("ti:") || lower.contains("ar:") ||
                lower.contains("al:") || lower.contains("by:") ||
                lower.contains("offset:") || lower.contains("op:") ||
                lower.contains("lyrics by") || lower.contains("composed by") ||
                text.contains("飞鸟·轻音") ||
                text.contains("Die For You")
    }

    private enum class Lang { ZH, NON_ZH, OTHER }

    private fun detectLanguage(text: String): Lang {
        // Counts only CJK Unified Ideographs and ASCII letters; digits, punctuation, kana and
        // accented letters are ignored. Example: "Hello 世界" has 2 Chinese and 5 Latin, 2/7 ≈ 0.29,
        // so NON_ZH; text with neither kind is OTHER.
        val zhCount = text.count { it.code in 0x4E00..0x9FFF }
        val latinCount = text.count { it.code in 0x61..0x7A || it.code in 0x41..0x5A }
        val total = zhCount + latinCount
        if (total == 0) return Lang.OTHER
        return if (zhCount.toFloat() / total > 0.5f) Lang.ZH else Lang.NON_ZH
    }

    /**
     * 配对条件:
     * - 行数足够(>=4 行)
     * - 中文歌词足够多(>=2 行)
     * - 非中文歌词足够多(>=2 行)
     * - 中文歌词不占绝对主导(<=80%)
     * - 存在 "非中文→中文→非中文" 的交替模式(真正的双语交替)
     */
    private fun shouldPairTranslations(lines: List<RawLine>): Boolean {
        if (lines.size < 4) return false
        val zhCount = lines.count { it.lang == Lang.ZH }
        val nonZhCount = lines.count { it.lang == Lang.NON_ZH }
        if (zhCount < 2 || nonZhCount < 2) return false
        // The ratio's denominator includes OTHER lines. Example: 9 ZH lines out of 10 gives 0.9,
        // so pairing is off.
        if (zhCount.toFloat() / lines.size > 0.8f) return false

        // 检查是否存在交替模式
        var hasPattern = false
        // The size check above guarantees at least one window of three consecutive lines.
        for (i in 0 until lines.size - 2) {
            if (lines[i].lang == Lang.NON_ZH && lines[i + 1].lang == Lang.ZH && lines[i + 2].lang == Lang.NON_ZH) {
                hasPattern = true
                break
            }
        }
        return hasPattern
    }

    /**
     * 配对翻译:每条非中文歌词从其后的中文行中查找翻译
     * - 中文候选行的时间不晚于下一句非中文原文 300ms 以上时,算作当前原文的翻译
     * - 在找到中文候选前遇到下一句非中文原文时,当前原文没有翻译
     */
    private fun pairTranslations(rawLines: List<RawLine>): List<LyricLine> {
        val result = mutableListOf<LyricLine>()
        // Indices of Chinese lines already claimed as translations, so the outer loop does not
        // emit them again as standalone lines.
        val used = mutableSetOf<Int>()
        for (i in rawLines.indices) {
            if (i in used) continue
            val line = rawLines[i]
            when (line.lang) {
                Lang.NON_ZH -> {
                    var translation: String? = null
                    // OTHER lines are passed over; reaching another NON_ZH line first ends the
                    // search with no translation.
                    for (j in i + 1 until rawLines.size) {
                        val candidate = rawLines[j]
                        if (candidate.lang == Lang.ZH) {
                            // 找到候选之后的下一句非中文原文
                            var nextNonZhIdx = -1
                            for (k in j + 1 until rawLines.size) {
                                if (rawLines[k].lang == Lang.NON_ZH) { nextNonZhIdx = k; break }
                            }
                            // 如果中文翻译在下一句原文之前或约同时,就是当前原文的
                            if (nextNonZhIdx == -1 || candidate.time <= rawLines[nextNonZhIdx].time + 300) {
                                translation = candidate.text
                                used.add(j)
                                break
                            }
                        } else if (candidate.lang == Lang.NON_ZH) {
                            break
                        }
                    }
                    result.add(LyricLine(line.time, line.text, translation, line.words))
                }
                // A Chinese line reaching here was not claimed by an earlier original, so it
                // stands alone.
                Lang.ZH -> {
                    result.add(LyricLine(line.time, line.text, null, line.words))
                }
                Lang.OTHER -> {
                    result.add(LyricLine(line.time, line.text, null, line.words))
                }
            }
        }
        return result
    }

    private data class RawLine(val time: Long, val text: String, val lang: Lang, val words: List<WordTime>? = null)
}

/**
 * 解析逐字时间戳 <mm:ss.fff>,返回去掉时间戳后的文本和逐字时间列表(无逐字时间戳时为 null)
 */
private fun parseWords(text: String, lineTime: Long): Pair<String, List<WordTime>?> {
    // Each match captures exactly one following character, so every WordTime holds a single
    // character; a tag with nothing after it is not matched.
    val wordPattern = Regex("""<(\d{2}):(\d{2})(?:\.(\d{1,3}))?>(.)""")
    val wordList = mutableListOf<WordTime>()

    for (wordTsMatch in wordPattern.findAll(text)) {
        val wMin = wordTsMatch.groupValues[1].toIntOrNull() ?: 0
        val wSec = wordTsMatch.groupValues[2].toIntOrNull() ?: 0
        val wMs = wordTsMatch.groupValues[3].takeIf { it.isNotEmpty() }?.let {
            it.padEnd(3, '0').take(3).toIntOrNull()
        } ?: 0
        val wordText = wordTsMatch.groupValues[4]
        // Word times are absolute from the track start, computed like line times, not offsets from
        // lineTime.
        val startMs = (wMin * 60 + wSec) * 1000L + wMs
        wordList.add(WordTime(wordText, startMs))
    }

    // Strips every tag, including ones the word pattern skipped because nothing followed them.
    val cleanText = text.replace(Regex("""<\d{2}:\d{2}(?:\.\d{1,3})?>"""), "")
    // Null rather than an empty list marks a line without word timing.
    return cleanText to (if (wordList.isNotEmpty()) wordList else null)
}
