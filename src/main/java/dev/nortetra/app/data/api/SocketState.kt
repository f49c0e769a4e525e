package dev.nortetra.app.data.api

/** Connection state of the [LiveSocket]. */
enum class SocketState { DISCONNECTED, CONNECTING, CONNECTED }
