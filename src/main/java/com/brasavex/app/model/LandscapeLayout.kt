package com.brasavex.app.model

/**
 * Adaptive layout math: a fixed decision on orientation + width (landscape and wide enough gets
 * the two-pane shell; everything else gets the single pane).
 */

/** The device goes two-pane when the surface is at least this wide AND landscape. */
const val TWO_PANE_MIN_W = 700f

/** Fixed left-pane width when two-pane. */
const val SIDEBAR_W = 280f

/** Sidebar is clamped to <= this fraction of the window width. */
const val SIDEBAR_CLAMP = 0.34f

/** Center column max width. */
const val COL_MAX_W = 748f

/** Minimum chat gutter on each side. */
const val PAGE_GUTTER = 12f

/**
 * Compute the [PaneLayout] for a given surface. Decided by orientation FIRST, width second: a
 * portrait surface stays single-pane however wide; only landscape at >= [TWO_PANE_MIN_W] goes
 * two-pane.
 */
fun layoutFor(w: Float, h: Float): PaneLayout =
  if (w > h && w >= TWO_PANE_MIN_W) PaneLayout.TWO_PANE else PaneLayout.SINGLE

/**
 * Sidebar width to reserve in two-pane: the smaller of [SIDEBAR_W] and [SIDEBAR_CLAMP] * width.
 * Zero in single-pane.
 */
fun sidebarWidth(w: Float, layout: PaneLayout): Float =
  if (layout == PaneLayout.TWO_PANE) minOf(SIDEBAR_W, w * SIDEBAR_CLAMP) else 0f

/** The space left for the main content after the sidebar. */
fun mainWidth(w: Float, layout: PaneLayout): Float = w - sidebarWidth(w, layout)

/** Content column width: main width minus a gutter on each side, capped at [COL_MAX_W]. */
fun contentWidth(mainW: Float): Float = minOf((mainW - PAGE_GUTTER * 2), COL_MAX_W)

/** Chat inset: half the leftover gutter either side of the content column. */
fun chatInset(mainW: Float): Float {
  // Below a main width of 772, the column fills the main width minus both gutters and the inset
  // stays at PAGE_GUTTER. Above it, the column caps at COL_MAX_W and the surplus splits evenly.
  // For example, a main width of 1000 gives a column of 748 and an inset of 126.
  val col = contentWidth(mainW)
  return maxOf(PAGE_GUTTER, (mainW - col) / 2f)
}
