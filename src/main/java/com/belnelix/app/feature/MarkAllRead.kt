/*
 * Suspending shortcut that delegates marking everything read to the given HomeStore.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.HomeStore

suspend fun markAllRead(store: HomeStore) = store.markAllRead()
