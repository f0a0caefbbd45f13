/*
 * Internal pairing of a router tab with a title and an Int icon.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppRouter

internal data class TabItem(val tab: AppRouter.Tab, val title: String, val icon: Int)
