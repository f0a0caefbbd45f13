/*
 * Suspending shortcut that reloads the home store, passing true to its load.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.HomeStore

suspend fun reloadHome(store: HomeStore) = store.load(true)
