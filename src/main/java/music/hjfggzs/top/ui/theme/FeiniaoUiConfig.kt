package music.hjfggzs.top.ui.theme

/** 飞鸟 UI 配置 */
data class FeiniaoUiConfig(
    val glassAlpha: Float = 0.72f
)
