package com.pelbelia.counter

/** The four print text sizes. `text` ops carry the size by its [wire] name;
 *  [px] is its pixel size. */
enum class TextSize(val wire: String, val px: Int) {
    /** Small — 20px. */
    S("s", 20),

    /** Medium — 24px. */
    M("m", 24),

    /** Large — 30px. */
    L("l", 30),

    /** Extra large — 38px. */
    XL("xl", 38);

    /**
     * Matching is exact and case-sensitive; null or unknown names give default and never throw.
     */
    companion object {
        /** The size whose wire name is [wire], else [default]. */
        fun parse(wire: String?, default: TextSize): TextSize =
            entries.find { it.wire == wire } ?: default
    }
}
