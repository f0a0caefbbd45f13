/*
 * Reloads attendance data first, then force-refreshes the home store.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.HomeStore

suspend fun attendanceOpenScanner(model: AttendanceModel, graph: AppGraph, store: HomeStore) {
    model.load(graph.api)
    store.load(force = true)
}
