package com.brasavex.app.model

/**
 * The pure math behind the auto-scroll-to-bottom rules.
 */
object ViewportFollow {
  /** Scroll-offset slack for "is the viewport parked at the bottom". */
  const val BOTTOM_EPS = 40f

  /** Slack for deciding that a scroll target has been reached. */
  const val LAST_ITEM_EPS = 1f

  /**
   * Minimum viewport height change (px) treated as a real resize rather than
   * sub-pixel layout noise.
   */
  const val VIEW_H_EPS = 1f

  /** Whether the offset has reached the target, within a 1px slack. */
  fun reachedTarget(offsetY: Float, target: Float): Boolean =
    offsetY >= target - LAST_ITEM_EPS

  /** Largest valid scroll offset; never below 0. */
  fun maxY(contentH: Float, viewH: Float): Float = (contentH - viewH).coerceAtLeast(0f)

  /**
   * Anything within 40px of maxY counts as the bottom. With maxY 1000, an offset of 960 is at the
   * bottom.
   */
  fun atBottom(offsetY: Float, maxY: Float): Boolean =
    offsetY >= maxY - BOTTOM_EPS

  /**
   * A real viewport-height change between two known, positive heights.
   */
  fun viewportChanged(previousH: Float, viewH: Float): Boolean =
    previousH > 0f && viewH > 0f && kotlin.math.abs(viewH - previousH) > VIEW_H_EPS

  /** A resize only re-sticks when the viewport was at the bottom. */
  fun shouldRestick(previouslyAtBottom: Boolean, changed: Boolean): Boolean =
    previouslyAtBottom && changed

  /** Whether the offset lies more than 1px past the maximum. */
  fun overscrolled(offsetY: Float, maxY: Float): Boolean =
    offsetY > maxY + 1f

  /**
   * maxY is floored at 0 so coerceIn never gets min above max, which would throw. For example,
   * clamp(350, 300) gives 300.
   */
  fun clamp(offsetY: Float, maxY: Float): Float =
    offsetY.coerceIn(0f, maxY.coerceAtLeast(0f))
}
