/*
 * A sealed error hierarchy: Network and InvalidResponse carry fixed messages, the others take
 * theirs from the caller, and userMessage shows any of these directly.
 */
package com.belnelix.app.core

/** Typed errors carrying a user-facing message. */
sealed class ApiException(message: String) : Exception(message) {
    class Unauthorized(message: String) : ApiException(message)
    class Server(val code: String, message: String) : ApiException(message)
    class Network : ApiException("Sunucuya ulaşılamadı. İnternet bağlantınızı kontrol edip tekrar deneyin.")
    class InvalidResponse : ApiException("Sunucudan beklenmeyen bir yanıt alındı. Lütfen tekrar deneyin.")
}
