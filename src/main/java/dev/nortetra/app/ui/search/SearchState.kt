package dev.nortetra.app.ui.search

import dev.nortetra.app.data.api.SymbolHit

/** UI state for the symbol search. Screens render this; the VM owns the mutation. */
data class SearchState(
    val query: String = "",
    val status: SearchStatus = SearchStatus.IDLE,
    val results: List<SymbolHit> = emptyList(),
    /** Last error message — only meaningful when [status] == [SearchStatus.ERROR]. */
    val error: String? = null,
)
