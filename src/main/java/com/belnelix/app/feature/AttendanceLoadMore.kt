/*
 * Forwards a load-more request to the model, passing the graph's API client.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph

suspend fun attendanceLoadMore(model: AttendanceModel, graph: AppGraph) = model.loadMore(graph.api)
