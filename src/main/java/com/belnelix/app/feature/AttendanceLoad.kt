/*
 * Loads attendance into the model through the graph's API client.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph

suspend fun attendanceLoad(model: AttendanceModel, graph: AppGraph) = model.load(graph.api)
