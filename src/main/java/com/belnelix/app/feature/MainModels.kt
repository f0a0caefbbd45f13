/*
 * Holds one each of the stock, attendance, history and announcements models, all created with the
 * holder.
 */
package com.belnelix.app.feature

class MainModels {
    val stock = StockModel()
    val attendance = AttendanceModel()
    val history = HistoryModel()
    val announcements = AnnouncementsModel()
}
