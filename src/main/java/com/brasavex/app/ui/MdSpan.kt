/*
 * A single run of markdown text with its kind and an optional url; styled is true for any kind
 * except Plain.
 */
package com.brasavex.app.ui

data class MdSpan(
    val text: String,
    val kind: MdSpanKind = MdSpanKind.Plain,
    val url: String = ""
) {
    val styled: Boolean get() = kind != MdSpanKind.Plain
}
