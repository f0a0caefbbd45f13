/*
 * Holds Compose-observable navigation state. Each open method switches the tab and sets the
 * matching pending request in the same call, and reset puts everything back to Home with no
 * request pending.
 */
package com.belnelix.app.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppRouter {
    var tab by mutableStateOf(Tab.Home)
    /**
     * Null means no stock action is pending. openStock sets it together with the Stock tab.
     */
    var stockAction by mutableStateOf<StockAction?>(null)
    var attendanceScanRequested by mutableStateOf(false)
    var showAnnouncements by mutableStateOf(false)
    var showAbout by mutableStateOf(false)

    fun openStock(action: StockAction) {
        tab = Tab.Stock
        stockAction = action
    }

    fun openAttendanceScan() {
        tab = Tab.Attendance
        attendanceScanRequested = true
    }

    fun openAnnouncements() {
        tab = Tab.Home
        showAnnouncements = true
    }

    /**
     * Clears every pending request as well as the tab, so no earlier request stays set.
     */
    fun reset() {
        tab = Tab.Home
        stockAction = null
        attendanceScanRequested = false
        showAnnouncements = false
        showAbout = false
    }

    enum class Tab { Home, Stock, Attendance, History, Profile }
    enum class StockAction { Scan, Manual }
}
