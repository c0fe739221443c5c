package com.brasavex.app.model

/**
 * 推进弹簧一小步（半隐式 Euler）：
 *
 *     a = k*(target - x) - c*v
 *     v = v + a*dt
 *     x = x + v*dt
 *
 * 纯函数便于单测。
 */
fun springStep(x: Float, v: Float, target: Float, dt: Float, k: Float, c: Float): SpringState {
    val a = k * (target - x) - c * v
    val nv = v + a * dt
    // Uses the new velocity nv rather than v, which makes the step semi-implicit.
    val nx = x + nv * dt
    return SpringState(nx, nv)
}
