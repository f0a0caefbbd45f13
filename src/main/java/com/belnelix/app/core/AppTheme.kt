/*
 * Lists the selectable theme modes, each with a Turkish display title and a drawable icon
 * resource.
 */
package com.belnelix.app.core

import androidx.annotation.DrawableRes
import com.belnelix.app.R

enum class AppTheme(val title: String, @param:DrawableRes val icon: Int) {
    System("Sistem", R.drawable.ic_contrast),
    Light("Açık", R.drawable.ic_sun),
    Dark("Koyu", R.drawable.ic_moon),
}
