/*
 * Asks the model to load more, using the graph's API and query log.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.QueryLog

suspend fun loadMoreHistory(model: HistoryModel, graph: AppGraph, log: QueryLog) {
    model.loadMoreIfNeeded(graph.api, log)
}
