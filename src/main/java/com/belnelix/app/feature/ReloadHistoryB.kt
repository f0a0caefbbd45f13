/*
 * Asks the history model to reload itself from the graph's API.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph

suspend fun reloadHistoryB(model: HistoryModel, graph: AppGraph) {
    model.reload(graph.api)
}
