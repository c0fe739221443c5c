package com.brasavex.app.ui

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View

/**
 * Small chrome for tool lines: a state dot, a spinner matrix and a shimmer
 * sweep over running rows. The matrix and the sweep follow the page's
 * matrixPhase / animMs.
 */

/** State dot: a faint halo with a solid inner dot. */
fun MainPage.stateDot(color: Color, size: Float = 10f): ViewContainer<*, *>.() -> Unit {
    return {
        View {
            attr {
                width(size)
                height(size)
                borderRadius(size / 2f)
                backgroundColor(color)
                opacity(0.1f)
            }
        }
        View {
            attr {
                // A 20% inset on every side leaves a dot 60% of size, and a radius of 0.3 × size
                // keeps it round.
                absolutePosition(size * 0.2f, size * 0.2f, size * 0.2f, size * 0.2f)
                borderRadius(size * 0.3f)
                backgroundColor(color)
            }
        }
    }
}

/**
 * Spinner: 8 cells in a 3×3 ring (center empty); each cell's opacity
 * depends on its distance from the rotating head.
 */
fun MainPage.ongoingMatrix(size: Float = 10f): ViewContainer<*, *>.() -> Unit {
    // Cells are 2 units wide at offsets 0, 4 and 8, so the last cell ends exactly at size. At size
    // 10 that is 2-point cells with 2-point gaps.
    val unit = size / 10f
    val cells = listOf(
        0f to 0f, 4f to 0f, 8f to 0f,
        8f to 4f, 8f to 8f, 4f to 8f,
        0f to 8f, 0f to 4f,
    )
    return {
        View {
            attr {
                width(size)
                height(size)
            }
            cells.forEachIndexed { i, (left, top) ->
                View {
                    attr {
                        absolutePosition(top * unit, left * unit)
                        width(unit * 2f)
                        height(unit * 2f)
                        backgroundColor(th.ongoing)
                        opacity(matrixLevel(i))
                    }
                }
            }
        }
    }
}

/** Trailing-tail opacity per ring position, measured from the rotating head. */
fun MainPage.matrixLevel(index: Int): Float {
    // Kotlin's % keeps the sign of the dividend, so adding 8 and taking % again keeps dist in
    // 0..7. For example, index 2 at phase 5 gives -3, then 5, which is a tail cell at .15f.
    val dist = (((index - matrixPhase) % 8) + 8) % 8
    return floatArrayOf(1f, .6f, .35f, .15f, .15f, .15f, .15f, .15f)[dist]
}

const val SWEEP_PERIOD_MS = 2600
const val SWEEP_BAND_RATIO = 0.4f

/** Sweep band offset: eased travel over the first 90% of each period, then snap back and repeat. */
fun MainPage.sweepOffset(band: Float, rowWidth: Float): Float {
    val phase = (animMs % SWEEP_PERIOD_MS).toFloat() / SWEEP_PERIOD_MS
    // For the last 10% of the period (260 ms of 2600), t stays clamped at 1, so the band rests off
    // the right edge before jumping back.
    val t = (phase / 0.9f).coerceAtMost(1f)
    // Ease-out: the band moves fast at first, then slows; t = 0.5 gives 0.75 of the travel.
    val eased = 1f - (1f - t) * (1f - t)
    // The band starts one band width off the left edge and ends one band width past the right
    // edge. For rowWidth 100 and band 40, it travels from -40 to 140.
    return -band + eased * (rowWidth + band + band)
}

/** Shimmer band sliding across a row of the given width. */
fun MainPage.sweepBand(rowWidth: Float): ViewContainer<*, *>.() -> Unit {
    val band = rowWidth * SWEEP_BAND_RATIO
    return {
        View {
            attr {
                absolutePosition(0f, 0f)
                width(band)
                height(Sk.ROW_H)
                backgroundLinearGradient(
                    Direction.TO_RIGHT,
                    ColorStop(th.sweepEdge, 0f),
                    ColorStop(th.sweepCore, 0.55f),
                    ColorStop(th.sweepEdge, 1f),
                )
                transform(Translate(0f, 0f, sweepOffset(band, rowWidth)))
            }
        }
    }
}
