/*
 * Maps each named UI colour to one of two ARGB values, chosen at construction by the dark flag. A
 * theme instance therefore stays in one mode. The border, hover, active, soft-brand, sweep and dim
 * tokens have a top byte below 0xFF, so they are translucent and blend with what lies beneath.
 * Every other token is opaque.
 */
package com.brasavex.app.ui

import com.tencent.kuikly.core.base.Color

/** 主题色令牌。按 [dark] 解析为 Kuikly 色值。 */
class SkTheme(private val dark: Boolean) {
    /** [light] 为浅色值、[darkValue] 为深色值；ARGB 长整型。 */
    private fun pick(light: Long, darkValue: Long): Color = Color(if (dark) darkValue else light)

    /**
     * Every property is computed eagerly in the constructor through pick, so all values are
     * already resolved for the mode passed in.
     */
    val bgBase: Color = pick(0xFFFFFFFFL, 0xFF151517L)
    val bgLayer1: Color = pick(0xFFFFFFFFL, 0xFF232324L)
    val bgLayer2: Color = pick(0xFFF9FAFBL, 0xFF2C2C2EL)
    val bgLayer3: Color = pick(0xFFFFFFFFL, 0xFF353536L)
    val codeBg: Color = pick(0xFFF9FAFBL, 0xFF1B1B1CL)
    val inputMajor: Color = pick(0xFFFFFFFFL, 0xFF2C2C2EL)
    val sectionBg: Color = pick(0xFFF2F3F5L, 0xFF2A2A2CL)
    val sidebarBg: Color = pick(0xFFF2F3F5L, 0xFF232324L)
    val paper: Color = pick(0xFFFBFAF8L, 0xFF121316L)
    val bgOverlay: Color = pick(0xFFE9ECF2L, 0xFF61666BL)
    val labelPrimary: Color = pick(0xFF0F1115L, 0xFFF9FAFBL)
    val labelSecondary: Color = pick(0xFF61666BL, 0xFFCFD3D6L)
    val labelTertiary: Color = pick(0xFF81858CL, 0xFFADB2B8L)
    val labelCaption: Color = pick(0xFF6E7683L, 0xFF7E858CL)
    val labelPrimaryFg: Color = pick(0xFFFFFFFFL, 0xFF0F1115L)
    val labelDimmed: Color = pick(0xFFE1E5EEL, 0xFF43454AL)
    /**
     * In each mode the four border levels rise in alpha from L1 to L4. Light mode tints with black
     * and dark mode with white.
     */
    val borderL1: Color = pick(0x0A000000L, 0x0FFFFFFFL)
    val borderL2: Color = pick(0x1A000000L, 0x1FFFFFFFL)
    val borderL3: Color = pick(0x1F000000L, 0x29FFFFFFL)
    val borderL4: Color = pick(0x29000000L, 0x33FFFFFFL)
    val hover: Color = pick(0x0F263148L, 0x14FFFFFFL)
    val active: Color = pick(0x1A263148L, 0x24FFFFFFL)
    val brand: Color = pick(0xFF5A66F1L, 0xFF7B85F5L)
    val onBrand: Color = pick(0xFFFFFFFFL, 0xFF151517L)
    val brandSoft: Color = pick(0x1A5A66F1L, 0x2E7B85F5L)
    val bubble: Color = pick(0xFFEEF0FEL, 0xFF2C2C2EL)
    /**
     * ok, warn, ink and ongoing pass the same value for both modes, so they do not change with
     * dark.
     */
    val ok: Color = pick(0xFF22C55EL, 0xFF22C55EL)
    val warn: Color = pick(0xFFF59E0BL, 0xFFF59E0BL)
    val danger: Color = pick(0xFFEC1313L, 0xFFF25A5AL)
    val ink: Color = pick(0xFF3F4147L, 0xFF3F4147L)
    val ongoing: Color = pick(0xFF5686FEL, 0xFF5686FEL)
    val badgeBg: Color = pick(0xFFE4EDFDL, 0xFF353638L)
    val badgeFg: Color = pick(0xFF4176E6L, 0xFF679EFEL)
    /**
     * Edge and core share one RGB per mode and differ only in alpha: the edge is fully transparent
     * and the core is partly opaque.
     */
    val sweepEdge: Color = pick(0x00FFFFFFL, 0x00151517L)
    val sweepCore: Color = pick(0x99FFFFFFL, 0x99151517L)
    val dimOverlay: Color = pick(0x3D000000L, 0x66000000L)
}
