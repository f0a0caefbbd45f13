/*
 * Passes a barcode lookup straight through to loadProductPage with the same graph, method, shared
 * LookupResponse cache and error state, and returns its result.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.LookupResponse

internal suspend fun runProductLoad(
    graph: AppGraph,
    barcode: String,
    method: String,
    cache: SnapshotStateMap<String, LookupResponse>,
    errorMessage: MutableState<String?>
) = loadProductPage(graph, barcode, method, cache, errorMessage)
