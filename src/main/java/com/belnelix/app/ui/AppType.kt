/*
 * Holds the app's fixed Compose text styles, from a 30 sp large title down to a 12 sp caption,
 * each built by one private helper so all share the Manrope family.
 */
package com.belnelix.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppType {
    /**
     * Only this style tightens letter spacing, copied onto the shared base.
     */
    val largeTitle = style(30, FontWeight.ExtraBold).copy(letterSpacing = (-0.3).sp)
    val title = style(22, FontWeight.Bold)
    val headline = style(17, FontWeight.Bold)
    val body = style(16, FontWeight.Medium)
    val bodyStrong = style(16, FontWeight.Bold)
    val callout = style(15, FontWeight.Medium)
    val subhead = style(14, FontWeight.SemiBold)
    val footnote = style(13, FontWeight.Medium)
    val caption = style(12, FontWeight.SemiBold)

    private fun style(size: Int, weight: FontWeight) = TextStyle(
        fontFamily = Manrope,
        fontSize = size.sp,
        fontWeight = weight,
    )
}
