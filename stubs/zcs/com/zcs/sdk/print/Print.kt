// Stand-in for the ZCS printer SDK's print formats (see com.zcs.sdk.Printer).
package com.zcs.sdk.print

import android.text.Layout

enum class PrnTextFont { DEFAULT, MONOSPACE }

enum class PrnTextStyle { NORMAL, BOLD }

class PrnStrFormat {
    internal var size = 0
    internal var style = PrnTextStyle.NORMAL
    internal var font = PrnTextFont.DEFAULT
    internal var align = Layout.Alignment.ALIGN_NORMAL

    fun setTextSize(px: Int) { size = px }

    fun setStyle(value: PrnTextStyle) { style = value }

    fun setFont(value: PrnTextFont) { font = value }

    fun setAli(value: Layout.Alignment) { align = value }

    override fun toString() = "$align ${size}px $style $font"
}
