/*
 * Asks the home store to load with forceRefresh set and returns whatever that load returns.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.HomeStore

internal suspend fun loadHome(home: HomeStore) = home.load(forceRefresh = true)
