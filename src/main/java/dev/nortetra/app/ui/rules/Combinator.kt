/*
 * Declares the two ways, ALL and ANY, that condition leaves are combined.
 */
package dev.nortetra.app.ui.rules

enum class Combinator { ALL, ANY }
