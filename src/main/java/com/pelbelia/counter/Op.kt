package com.pelbelia.counter

/** A receipt drawing operation. */
sealed interface Op {
    data class Text(
        val text: String,
        val size: TextSize,
        val bold: Boolean,
        val align: Align,
    ) : Op
    
    data class Row(
        val left: String, val right: String, val size: TextSize, val bold: Boolean,
    ) : Op
    
    data object Rule : Op
    
    /** QR code of [data]; [size] is a size hint for the driver. */
    data class Qr(val data: String, val size: Int) : Op
    
    data class Image(val png: String, val align: Align) : Op
    
    data class Feed(val lines: Int) : Op
}
