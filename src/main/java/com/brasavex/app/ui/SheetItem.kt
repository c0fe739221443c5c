/*
 * Menu entry for a sheet, with optional subtitle, danger flag, selected flag and a Long dot value.
 */
package com.brasavex.app.ui

data class SheetItem(val id: String, val label: String, val sub: String = "",
                     val danger: Boolean = false,
                     val selected: Boolean = false,
                     val dot: Long = 0L)
