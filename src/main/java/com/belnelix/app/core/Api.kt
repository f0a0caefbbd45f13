/*
 * Turns failures into user-facing text, tests for the unauthorized case, and adapts OkHttp's
 * enqueue callbacks into a suspend call whose coroutine cancellation also cancels the HTTP call.
 */
package com.belnelix.app.core

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** A Turkish user-facing message for any failure. */
val Throwable.userMessage: String
    get() = when (this) {
        is ApiException -> message ?: "Bir hata oluştu."
        else -> "Bir hata oluştu. Lütfen tekrar deneyin."
    }

val Throwable.isUnauthorized: Boolean get() = this is ApiException.Unauthorized

/** Bridges OkHttp's callback to a cancellable coroutine. */
internal suspend fun Call.await(): Response =
    suspendCancellableCoroutine { cont ->
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The isActive check avoids resuming a continuation that was already cancelled.
                if (cont.isActive) cont.resumeWithException(e)
            }
            override fun onResponse(call: Call, response: Response) {
                // When no one is waiting, the response is closed so its connection is released.
                if (cont.isActive) cont.resume(response) else response.close()
            }
        })
        // runCatching keeps any exception from cancel out of the cancellation handler.
        cont.invokeOnCancellation { runCatching { cancel() } }
    }
