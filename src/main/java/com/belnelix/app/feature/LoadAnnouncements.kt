/*
 * Suspending shortcut that loads the announcements model with the graph's API client.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.AppGraph

suspend fun loadAnnouncements(model: AnnouncementsModel, graph: AppGraph) = model.load(graph.api)
