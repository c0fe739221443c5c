/*
 * Value record of a path with two integer positions, turn and at.
 */
package com.brasavex.app.ui

data class SessionProduced(val path: String, val turn: Int, val at: Int)
