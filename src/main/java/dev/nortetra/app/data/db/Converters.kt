package dev.nortetra.app.data.db

/** No custom type converters needed. */
object Converters
