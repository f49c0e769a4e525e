/*
 * Draws a search page with a query field, an optional error banner and a body picked by the view
 * model's status. The status can be an idle prompt, a spinner, a no-matches message, nothing
 * extra, or a list of hits. State is collected from the view model, each edit goes back through
 * onQueryChange, and tapping a row passes that hit's s value to onSymbol. The view model comes
 * from a factory built on appGraph unless the caller supplies one.
 */
package dev.nortetra.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.nortetra.app.data.api.SymbolHit
import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.EmptyState
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * The default vm comes from viewModel, so it is scoped to the current ViewModelStoreOwner. Its
 * initializer runs only when no SearchViewModel exists there yet, and later recompositions reuse
 * that instance.
 */
@Composable
fun SearchScreen(
    onSymbol: (String) -> Unit,
    vm: SearchViewModel = appGraph().let { graph ->
        viewModel<SearchViewModel>(factory = viewModelFactory { initializer { SearchViewModel(graph) } })
    },
    modifier: Modifier = Modifier,
) {
    // Through the by delegate, each new state value recomposes the screen, so the field, banner
    // and body always come from one snapshot.
    val state by vm.state.collectAsState()
    // remember keeps one FocusRequester across recompositions, so the effect below targets the
    // same requester that the text field's modifier is attached to.
    val focusRequester = remember { FocusRequester() }

    Column(modifier = modifier.fillMaxSize()) {
        OutlinedTextField(
            value = state.query,
            onValueChange = vm::onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(Space.L).focusRequester(focusRequester),
            textStyle = NortetraTheme.type.body,
            placeholder = { Text("Search") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )

        // Request focus once on open so the field is ready to type.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }

        // The banner depends only on error, not on status, so it can sit above results or spinners
        // as well as in the ERROR case.
        state.error?.let { InlineBanner(it, "down", Modifier.fillMaxWidth()) }

        when (state.status) {
            SearchStatus.IDLE ->
                EmptyState("Search for a symbol or company name", Modifier.fillMaxSize())
            SearchStatus.LOADING ->
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = NortetraTheme.colors.accent)
                }
            SearchStatus.EMPTY ->
                EmptyState("No matches", Modifier.fillMaxSize())
            SearchStatus.ERROR -> Unit // InlineBanner above
            SearchStatus.LOADED ->
                LazyColumn(Modifier.fillMaxSize()) {
                    // Each hit's s value is the item key, so rows keep their identity when results
                    // change. LazyColumn rejects duplicate keys, so results must not repeat an s
                    // value.
                    items(state.results, key = { it.s }) { hit ->
                        SearchResultRow(hit) { onSymbol(hit.s) }
                        // A divider follows every row, including the last one.
                        HorizontalDivider(
                            thickness = Space.dividerThickness,
                            color = NortetraTheme.colors.outline,
                            modifier = Modifier.padding(start = Space.dividerInset),
                        )
                    }
                }
        }
    }
}

/**
 * Each row is one tappable line with a fixed-width trailing detail, and the click handler is
 * supplied by the list.
 */
@Composable
private fun SearchResultRow(hit: SymbolHit, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Space.rowHeightOneLine)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.L, vertical = Space.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width the trailing detail does not need, which
        // pushes the detail to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(hit.s, style = NortetraTheme.type.symbol, color = NortetraTheme.colors.textPrimary)
            // A blank n skips the second line entirely instead of drawing an empty one.
            if (hit.n.isNotBlank()) {
                Text(
                    hit.n,
                    style = NortetraTheme.type.secondary,
                    color = NortetraTheme.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Trailing detail built from the non-blank x and t fields.
        val detail = listOf(hit.x, hit.t).filter { it.isNotBlank() }.joinToString(" · ")
        // For example, x "A" and t "B" give "A · B", x "A" and a blank t give just "A", and both
        // blank draw nothing.
        if (detail.isNotBlank()) {
            Text(
                detail,
                style = NortetraTheme.type.secondary,
                color = NortetraTheme.colors.textSecondary,
            )
        }
    }
}
