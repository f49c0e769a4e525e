package dev.nortetra.app.data.api

import okhttp3.Call
import okhttp3.Response
import okhttp3.coroutines.executeAsync

/** Suspends until the response arrives; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = executeAsync()
