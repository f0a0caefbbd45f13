/*
 * Sorts a stock quantity into three levels, each with a display label and drawable icon, and maps
 * each level to a full and a soft color from Palette.
 */
package com.belnelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.belnelix.app.R

enum class StockLevel(val label: String, val icon: Int) {
    Out("Tükendi", R.drawable.ic_circle_x),
    Low("Az kaldı", R.drawable.ic_triangle_alert),
    Available("Stokta", R.drawable.ic_circle_check);

    val color: Color
        @Composable get() = when (this) {
            Out -> Palette.bad
            Low -> Palette.warn
            Available -> Palette.good
        }

    val softColor: Color
        @Composable get() = when (this) {
            Out -> Palette.badSoft
            Low -> Palette.warnSoft
            Available -> Palette.goodSoft
        }

    companion object {
        /**
         * Zero or negative quantities give Out, 1 or 2 give Low, and 3 or more give Available; for
         * example, of(2) is Low and of(3) is Available.
         */
        fun of(quantity: Int) = when {
            quantity <= 0 -> Out
            quantity <= 2 -> Low
            else -> Available
        }
    }
}
