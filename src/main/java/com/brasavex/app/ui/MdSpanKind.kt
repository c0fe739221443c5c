/*
 * The inline styles an MdSpan can carry, where Plain means unstyled.
 */
package com.brasavex.app.ui

enum class MdSpanKind {
    Plain, Bold, Italic, Code, Link, Strike, Image
}
