/*
 * Counts under 10000 stay plain digits, while 10000 already shows as "1.0万".
 */
package music.hjfggzs.top.ui.screens

/** 播放量格式化：12345 -> "1.2万"，123456789 -> "1.2亿" */
fun formatCount(count: Int): String = when {
    count >= 100_000_000 -> String.format("%.1f亿", count / 100_000_000.0)
    count >= 10_000 -> String.format("%.1f万", count / 10_000.0)
    else -> count.toString()
}
