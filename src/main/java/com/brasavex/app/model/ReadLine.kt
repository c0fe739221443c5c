/*
 * One line of a ReadCard viewport, paired with its line number.
 */
package com.brasavex.app.model

data class ReadLine(val number: Int, val text: String)
