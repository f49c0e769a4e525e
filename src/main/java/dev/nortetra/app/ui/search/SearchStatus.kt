/*
 * Phases of one symbol search, set by SearchViewModel.runSearch.
 */
package dev.nortetra.app.ui.search

/**
 * EMPTY means success with zero hits.
 */
enum class SearchStatus { IDLE, LOADING, EMPTY, LOADED, ERROR }
