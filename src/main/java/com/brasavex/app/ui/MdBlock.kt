package com.brasavex.app.ui

/**
 * Parsed markdown block of a message body. Text blocks compute their rendered text and spans
 * lazily, once per block.
 */
sealed interface MdBlock {
    data class Heading(val level: Int, override val raw: String) : MdBlock, MdBlock.Inline {
        /**
         * Text trims after inline conversion while spans trim the raw source first, so whitespace
         * can differ. Lazy members are outside the constructor, so equals and copy compare only
         * level and raw, and a copy recomputes them.
         */
        override val text: String by lazy { mdInline(raw).trim() }
        override val spans: List<MdSpan> by lazy { mdSpans(raw.trim()) }
    }

    data class Para(override val raw: String) : MdBlock, MdBlock.Inline {
        override val text: String by lazy { mdInline(raw).trim() }
        override val spans: List<MdSpan> by lazy { mdSpans(raw.trim()) }
    }

    data class Quote(override val raw: String) : MdBlock, MdBlock.Inline {
        override val text: String by lazy { mdInline(raw).trim() }
        override val spans: List<MdSpan> by lazy { mdSpans(raw.trim()) }
    }

    data class ListItem(val marker: String, override val raw: String) : MdBlock, MdBlock.Inline {
        override val text: String by lazy { mdInline(raw).trim() }
        override val spans: List<MdSpan> by lazy { mdSpans(raw.trim()) }
    }

    /**
     * Code is not Inline, so it never reaches the inline renderer.
     */
    data class Code(val lang: String, val code: String) : MdBlock

    /**
     * Table, Code and Hr carry no lazy text and are rendered from their fields.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>, val align: List<Int>) : MdBlock

    data object Hr : MdBlock

    /** Text blocks carry both the joined plain `text` (fallback) and per-run `spans` (bold/italic/
     *  code/strike/link) rendered via styled RichText. */
    sealed interface Inline {
        val raw: String
        val text: String
        val spans: List<MdSpan>
    }
}
