/*
 * Pings a server address and writes the message and the end of testing into Compose state.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.AppGraph

suspend fun testServerConnection(
    graph: AppGraph,
    addressState: MutableState<String>,
    resultState: MutableState<Pair<Boolean, String?>?>,
    testingState: MutableState<Boolean>,
) {
    // An empty normalized address falls back to AppConfig.defaultBaseUrl, which is then pinged and
    // named in the message.
    val address = serverSettingsNormalized(addressState).ifEmpty { AppConfig.defaultBaseUrl }
    val ok = graph.api.ping(address)
    setServerResult(resultState, ok to if (ok) "Sunucuya bağlanıldı: $address" else "Sunucuya ulaşılamadı: $address")
    // If ping throws, neither the result nor the testing flag is updated.
    setServerTesting(testingState, false)
}
