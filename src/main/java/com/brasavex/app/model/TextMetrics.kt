package com.brasavex.app.model

/**
 * Width/line-count estimates from char classes, used for column sizing and
 * cell heights.
 */
object TextMetrics {
    fun charWidth(ch: Char, fontSize: Float): Float {
        val r = when {
            ch.code > 0x2E80 -> 1.0f // CJK / fullwidth
            ch == 'm' || ch == 'w' || ch == 'M' || ch == 'W' || ch == '@' -> 0.80f
            ch in 'A'..'Z' -> 0.68f
            ch in '0'..'9' -> 0.56f
            ch in 'a'..'z' -> 0.55f
            ch == ' ' -> 0.30f
            else -> 0.45f // punctuation, symbols
        }
        return fontSize * r
    }

    fun width(text: String, fontSize: Float, asciiRatio: Float = -1f): Float {
        var w = 0f
        // A non-negative asciiRatio replaces the class table: codes above 0x7E take a full
        // fontSize.
        for (ch in text) w += if (asciiRatio >= 0f) (if (ch.code > 0x7E) fontSize else fontSize * asciiRatio) else charWidth(ch, fontSize)
        return w
    }

    /** Lines a string occupies when hard-wrapped at `width` (greedy word wrap). */
    fun lines(text: String, fontSize: Float, width: Float, asciiRatio: Float = -1f): Int {
        // Empty text and a non-positive width still count as one line.
        if (width <= 0f || text.isEmpty()) return 1
        // Break decisions use 97% of the width, but overlong tokens are sliced at the full width.
        val effective = width * 0.97f // leave a sliver of slack
        var lines = 1
        var cur = 0f
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (ch == ' ') {
                val sw = if (asciiRatio >= 0f) fontSize * asciiRatio else charWidth(ch, fontSize)
                if (cur + sw > effective) { lines++; cur = 0f } else cur += sw
                i++
                continue
            }
            // consume a run of letters/digits as one token, wrapping whole words
            var j = i
            // Codes above 0x2E80 end the run, so each such character wraps as its own token.
            while (j < text.length && text[j].code <= 0x2E80 && (text[j].isLetterOrDigit())) j++
            if (j == i) j = i + 1
            val tok = text.substring(i, j)
            var tw = width(tok, fontSize, asciiRatio)
            if (cur > 0f && cur + tw > effective) { lines++; cur = 0f }
            // token longer than a line: character-wrap within
            while (tw > width) {
                if (cur > 0f) { lines++; cur = 0f }
                tw -= width; lines++
            }
            cur += tw
            i = j
        }
        return lines
    }

    /** \n-aware height measure: each paragraph's wrap lines stacked. */
    fun wrappedLines(text: String, fontSize: Float, width: Float, asciiRatio: Float = -1f): Int {
        if (text.isEmpty()) return 1
        var total = 0
        // Every paragraph counts at least one line, so blank lines still add height.
        for (para in text.split('\n')) total += lines(para, fontSize, width, asciiRatio)
        return total
    }
}
