/*
 * Pings a server address and writes the message and the end of testing into Compose state.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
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

/** The server sheet's form (Auth.kt): the same test over the field text, reported through callbacks. */
suspend fun testConnection(
    graph: AppGraph,
    address: String,
    onResult: (Pair<Boolean, String>) -> Unit,
    onTesting: (Boolean) -> Unit,
) {
    val result = mutableStateOf<Pair<Boolean, String?>?>(null)
    val testing = mutableStateOf(true)
    testServerConnection(graph, mutableStateOf(address), result, testing)
    result.value?.let { (ok, message) -> onResult(ok to message.orEmpty()) }
    onTesting(testing.value)
}

fun serverSettingsNormalized(addressState: MutableState<String>): String = normalized(addressState.value)

fun setServerResult(state: MutableState<Pair<Boolean, String?>?>, value: Pair<Boolean, String>) { state.value = value }

fun setServerTesting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
