/*
 * IOException subclass carrying a status number and code string with its message.
 */
package dev.nortetra.app.data.api

import java.io.IOException

class ApiException(val status: Int, val code: String, override val message: String) : IOException(message)
