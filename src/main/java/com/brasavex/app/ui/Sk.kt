/*
 * Shared layout values: two prebuilt themes chosen by of, fixed dimensions in points, and a
 * content font scale set through setFontPt. The font getters recompute on every read, so they
 * follow the latest scale.
 */
package com.brasavex.app.ui

/** 布局用的固定常量、主题与当前内容字号倍率。 */
object Sk {
    val lightTheme = SkTheme(false)
    val darkTheme = SkTheme(true)
    fun of(isDark: Boolean): SkTheme = if (isDark) darkTheme else lightTheme

    const val ROW_H = 24f
    const val BUBBLE_RADIUS = 22f
    const val CARD_RADIUS = 12f
    const val HAIRLINE = 0.5f
    const val LEADING = 16f
    const val LOGO_W = 132f
    const val LOGO_H = 124f

    // ---- 内容字号倍率（默认 14pt=1.0）----
    // 合法范围 12~18
    var fontPt: Int = 14
        private set
    var scale: Float = 1f
        private set

    /** 钳合法区间 + 重算倍率 */
    fun setFontPt(pt: Int) {
        // Out-of-range sizes are clamped, not rejected. For example, setFontPt(20) stores 18 and
        // gives scale 18/14 ≈ 1.286, while 12 gives ≈ 0.857.
        fontPt = pt.coerceIn(12, 18)
        scale = fontPt / 14f
    }

    /**
     * At 18pt this is 15 × 1.286 ≈ 19.3. Each of these getters multiplies its base size by scale
     * on every access.
     */
    val FONT_BODY get() = 15f * scale
    val FONT_SECONDARY get() = 13f * scale
    val FONT_CAPTION get() = 11f * scale
    val FONT_CODE get() = 11.5f * scale

    val FONT_BODY_LINE get() = 22f * scale
    val FONT_SECONDARY_LINE get() = 20f * scale
    val FONT_MD_LINE get() = 24f * scale
    val FONT_H1 get() = 22f * scale
    val FONT_H1_LINE get() = 30f * scale
    val FONT_H2 get() = 20f * scale
    val FONT_H2_LINE get() = 28f * scale
    val FONT_H3 get() = 19f * scale
    val FONT_H3_LINE get() = 26f * scale
    val FONT_CODE_LINE get() = 19f * scale
}
