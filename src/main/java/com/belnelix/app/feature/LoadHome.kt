/*
 * Asks the home store to load with force set and returns whatever that load returns.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.HomeStore

internal suspend fun loadHome(home: HomeStore) = home.load(force = true)
