/*
 * File-private pairing of a router tab with a title and an Int icon.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppRouter

private data class TabItem(val tab: AppRouter.Tab, val title: String, val icon: Int)
