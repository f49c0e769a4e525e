/*
 * Draws the create/edit form for one alert rule from the view model's state, and sends every
 * change back through the view model. Each edit passes vm.update a lambda that returns a copy of
 * the form with one field changed; save, testFire and delete are the only other calls. When
 * state.catalog is null, the scope, session and severity lists fall back to RulesLogic defaults.
 * Single-choice fields share SingleSelectChipRow, and sessions use SessionChips. Each condition is
 * drawn by ConditionRow, whose signal choice decides which window and operator ChipDropdowns it
 * shows.
 */
package dev.nortetra.app.ui.rules

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.nortetra.app.data.api.RuleCatalog
import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.components.SectionHeader
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Create / edit form for one alert rule, plus a "Test fire" action.
 * New rules are always editable; a builtin rule is editable but undeletable.
 */
@Composable
fun RuleEditScreen(
    id: String,
    onDone: () -> Unit,
    vm: RuleEditViewModel = run {
        // View model scoped per rule id, built from the app graph.
        val key = "rule-$id"
        val graph = appGraph()
        // The key "rule-$id" gives each rule id its own view model, so id "abc" uses key
        // "rule-abc". The factory runs only when no view model exists yet under that key, so graph
        // and id are captured at creation.
        viewModel<RuleEditViewModel>(
            key = key,
            factory = viewModelFactory { initializer { RuleEditViewModel(graph, id) } },
        )
    },
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on each emission of vm.state, and the `by` delegate
    // lets state be read as a plain value.
    val state by vm.state.collectAsState()

    // While loading, only a centred spinner is drawn; the early return means form and catalog are
    // not read until loading is false.
    if (state.loading) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Local snapshot for drawing only. The update lambdas read the form from their own argument
    // (it or f) instead, so they transform the form the view model holds, not this captured copy.
    val form = state.form
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Space.L),
    ) {
        // Client-side validation surfaces — shown the moment Save is pressed.
        if (state.errors.isNotEmpty()) {
            // Each entry of state.errors becomes its own line in the down colour.
            Column(Modifier.padding(bottom = Space.S)) {
                state.errors.forEach { e ->
                    Text(e, color = NortetraTheme.colors.down, style = NortetraTheme.type.secondary)
                }
            }
        }
        // A single error string is shown as a banner with tone "down", and a test-fire result
        // below it with tone "up".
        state.error?.let {
            InlineBanner(text = it, tone = "down", modifier = Modifier.fillMaxWidth().padding(bottom = Space.S))
        }
        state.testResult?.let {
            InlineBanner(text = it, tone = "up", modifier = Modifier.fillMaxWidth().padding(bottom = Space.S))
        }

        // --- Name ---------------------------------------------------------
        OutlinedTextField(
            value = form.name,
            onValueChange = { v -> vm.update { it.copy(name = v) } },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(Space.L))

        // --- Scope --------------------------------------------------------
        SectionHeader("Scope")
        // Catalog scopes are used when present, otherwise the default list.
        val scopes = state.catalog?.scopes ?: RulesLogic.DEFAULT_SCOPES
        SingleSelectChipRow(
            options = scopes,
            selected = form.scope,
            label = { it.replaceFirstChar { c -> c.uppercase() } },
            onSelect = { v -> vm.update { it.copy(scope = v) } },
        )
        // The symbol field appears only when scope is exactly "symbol". Input is uppercased on
        // every keystroke, so typing "btc" stores "BTC", and a null symbol shows as an empty
        // field.
        if (form.scope == "symbol") {
            Spacer(Modifier.height(Space.S))
            OutlinedTextField(
                value = form.symbol ?: "",
                onValueChange = { v -> vm.update { it.copy(symbol = v.uppercase()) } },
                label = { Text("Symbol (e.g. BTC)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(Space.L))

        // --- Conditions ---------------------------------------------------
        SectionHeader("Conditions")
        // The advanced branch never calls vm.update, so this screen leaves such a rule's
        // conditions untouched and only shows the stored JSON as text.
        if (form.isAdvanced) {
            // Advanced rule: conditions can't be edited in the form — display them
            // read-only and note they'll be preserved on save.
            Text(
                "Advanced condition -- edit via the API; the rule will save unchanged",
                color = NortetraTheme.colors.textSecondary,
                style = NortetraTheme.type.secondary,
            )
            Spacer(Modifier.height(Space.Xs))
            Text(
                form.advancedConditionsJson ?: "",
                color = NortetraTheme.colors.textTertiary,
                style = NortetraTheme.type.numSmall,
            )
        } else {
            // The combinator only matters with more than one condition, so the
            // row appears from 2 onward.
            if (form.conditions.size > 1) {
                // Combinator.entries lists every enum constant; the label shows "All" for ALL and
                // "Any" for any other constant.
                SingleSelectChipRow(
                    options = Combinator.entries,
                    selected = form.combinator,
                    label = { if (it == Combinator.ALL) "All" else "Any" },
                    onSelect = { v -> vm.update { it.copy(combinator = v) } },
                )
                Spacer(Modifier.height(Space.S))
            }

            // Each row captures its own index. onChange copies f.conditions and replaces that
            // slot; onRemove filters that slot out, so removing index 1 from [a, b, c] leaves [a,
            // c]. removable is false when only one condition remains, so the ✕ button can never
            // empty the list.
            form.conditions.forEachIndexed { index, cond ->
                ConditionRow(
                    cond = cond,
                    catalog = state.catalog,
                    removable = form.conditions.size > 1,
                    onChange = { updated ->
                        vm.update { f ->
                            f.copy(conditions = f.conditions.toMutableList().also { it[index] = updated })
                        }
                    },
                    onRemove = {
                        vm.update { f ->
                            f.copy(conditions = f.conditions.filterIndexed { i, _ -> i != index })
                        }
                    },
                )
            }
            // Appends a default CondForm to the end of the current list.
            TextButton(onClick = { vm.update { it.copy(conditions = it.conditions + CondForm()) } }) {
                Text("+ Add condition")
            }
        }

        Spacer(Modifier.height(Space.L))

        // --- Sessions -----------------------------------------------------
        SectionHeader("Sessions")
        // Toggling is a set difference or union. With sessions {a}, tapping a gives {} and tapping
        // b gives {a, b}.
        val sessions = state.catalog?.sessions ?: RulesLogic.DEFAULT_SESSIONS
        SessionChips(
            set = form.sessions,
            options = sessions,
            onToggle = { s ->
                vm.update { f ->
                    f.copy(sessions = if (s in f.sessions) f.sessions - s else f.sessions + s)
                }
            },
        )

        Spacer(Modifier.height(Space.L))

        // --- Cooldown -----------------------------------------------------
        SectionHeader("Cooldown")
        // A chip is highlighted only when its preset equals form.cooldownS. A stored cooldown that
        // is not among the presets leaves every chip unselected until one is tapped.
        SingleSelectChipRow(
            options = RulesLogic.COOLDOWN_PRESETS,
            selected = form.cooldownS,
            label = { RulesLogic.cooldownLabel(it) },
            onSelect = { v -> vm.update { it.copy(cooldownS = v) } },
        )

        Spacer(Modifier.height(Space.L))

        // --- Severity -----------------------------------------------------
        SectionHeader("Severity")
        val severities = state.catalog?.severities ?: RulesLogic.DEFAULT_SEVERITIES
        // Tone follows severity only while the two are equal. With severity x and tone x, picking
        // y sets both to y; with severity x and tone z, picking y leaves tone at z.
        SingleSelectChipRow(
            options = severities,
            selected = form.severity,
            label = { it.replaceFirstChar { c -> c.uppercase() } },
            onSelect = { v ->
                vm.update { f ->
                    f.copy(
                        severity = v,
                        // Keep tone in lock-step with severity unless the user
                        // has explicitly split them.
                        toneChannel = if (f.toneChannel == f.severity) v else f.toneChannel,
                    )
                }
            },
        )

        Spacer(Modifier.height(Space.L))

        // --- Tone channel -------------------------------------------------
        SectionHeader("Tone channel")
        // Tone choices come from the same severity list, catalog or default.
        val tones = state.catalog?.severities ?: RulesLogic.DEFAULT_SEVERITIES
        SingleSelectChipRow(
            options = tones,
            selected = form.toneChannel,
            label = { it.replaceFirstChar { c -> c.uppercase() } },
            onSelect = { v -> vm.update { it.copy(toneChannel = v) } },
        )

        Spacer(Modifier.height(Space.L))

        // --- Enabled ------------------------------------------------------
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take the leftover width, which pushes the switch to the
            // row's right edge.
            Text(
                "Enabled",
                modifier = Modifier.weight(1f),
                color = NortetraTheme.colors.textPrimary,
                style = NortetraTheme.type.body,
            )
            Switch(checked = form.enabled, onCheckedChange = { v -> vm.update { it.copy(enabled = v) } })
        }

        Spacer(Modifier.height(Space.Xl))

        // --- Errors + actions --------------------------------------------
        if (state.errors.isNotEmpty() || state.error != null) {
            Column(Modifier.padding(bottom = Space.S)) {
                (state.errors + listOfNotNull(state.error)).forEach { e ->
                    Text(e, color = NortetraTheme.colors.down, style = NortetraTheme.type.secondary)
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(Space.M)) {
            // onDone is handed to save rather than called here. The button is disabled while
            // saving is true, so it cannot start a second save.
            Button(onClick = { vm.save(onDone) }, enabled = !state.saving) {
                Text(if (state.saving) "Saving…" else "Save")
            }
            // Test fire is offered only for rules that already exist, and it is disabled while a
            // test is in flight.
            if (!state.isNew) {
                OutlinedButton(onClick = { vm.testFire() }, enabled = !state.testing) {
                    Text(if (state.testing) "Sending…" else "Test fire")
                }
            }
            // Builtin rules can't be deleted.
            if (!state.isNew && !form.isBuiltin) {
                // Delete is also hidden for new rules, and it is disabled while a delete is
                // running.
                TextButton(onClick = { vm.delete(onDone) }, enabled = !state.deleting) {
                    Text("Delete")
                }
            }
        }
        Spacer(Modifier.height(Space.Xl))
    }
}

// ---------------------------------------------------------------------------
// Single-select chip row (scope / combinator / cooldown / severity / tone)
// ---------------------------------------------------------------------------

@Composable
private fun <T> SingleSelectChipRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // The row scrolls horizontally, so a long option list stays on one line instead of wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.S),
    ) {
        // Selection is by equality with selected. Tapping the chip that is already selected calls
        // onSelect again with the same value.
        options.forEach { o ->
            FilterChip(
                selected = o == selected,
                onClick = { onSelect(o) },
                label = { Text(label(o), style = NortetraTheme.type.label) },
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Sessions multi-select chip row
// ---------------------------------------------------------------------------

@Composable
private fun SessionChips(
    set: Set<String>,
    options: List<String>,
    onToggle: (String) -> Unit,
) {
    // Each session is independently toggleable.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.S),
    ) {
        // The chip text is uppercased, but the original string is what is tested against the set
        // and passed to onToggle.
        options.forEach { s ->
            FilterChip(
                selected = s in set,
                onClick = { onToggle(s) },
                label = { Text(s.uppercase(), style = NortetraTheme.type.label) },
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Condition row: [signal ▾] [window ▾] [op ▾] ✕, value field below
// ---------------------------------------------------------------------------

@Composable
private fun ConditionRow(
    cond: CondForm,
    catalog: RuleCatalog?,
    removable: Boolean,
    onChange: (CondForm) -> Unit,
    onRemove: () -> Unit,
) {
    // The first line holds the signal, window and operator pickers and the remove button; the
    // value field sits beneath them.
    Column(Modifier.fillMaxWidth().padding(vertical = Space.S)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.S),
        ) {
            // Signal picker — source of truth for window + ops availability.
            val signalLabel = RulesLogic.signalLabelFor(cond.signal, catalog)
            // The signal keys come from RulesLogic using the catalog, and each option's label
            // comes from signalLabelFor.
            val signals = RulesLogic.signalKeys(catalog)
            // On a signal change, window becomes null if the new signal has no windows. op keeps
            // the old cond.op when the new signal offers no operators, so op is never set to null
            // here.
            ChipDropdown(
                label = signalLabel,
                options = signals,
                displayFor = { RulesLogic.signalLabelFor(it, catalog) },
                onSelect = { newSignal ->
                    val windows = RulesLogic.windowsFor(newSignal, catalog)
                    val ops = RulesLogic.opsFor(newSignal, catalog)
                    onChange(
                        cond.copy(
                            signal = newSignal,
                            // Reset window + op to the first available for the
                            // new signal so the row never carries a dead combo.
                            window = windows.firstOrNull(),
                            op = ops.firstOrNull() ?: cond.op,
                        ),
                    )
                },
            )

            // Window and operator dropdowns — hidden for `halt`.
            if (cond.signal != "halt") {
                // With no windows, no window picker is drawn. A null cond.window is displayed as
                // the first window, but the form keeps null until the user picks one.
                val windows = RulesLogic.windowsFor(cond.signal, catalog)
                if (windows.isNotEmpty()) {
                    val window = cond.window ?: windows.first()
                    ChipDropdown(
                        label = window,
                        options = windows,
                        displayFor = { it },
                        onSelect = { w -> onChange(cond.copy(window = w)) },
                    )
                }
                // Operator dropdown.
                val ops = RulesLogic.opsFor(cond.signal, catalog)
                // A blank op is shown as the first available operator, or ">=" if there is none.
                // This is display only; nothing is written back until a pick is made.
                val op = cond.op.ifBlank { ops.firstOrNull() ?: ">=" }
                ChipDropdown(
                    label = RulesLogic.opLabel(op),
                    options = ops,
                    displayFor = { RulesLogic.opLabel(it) },
                    onSelect = { newOp -> onChange(cond.copy(op = newOp)) },
                )
            }

            // The ✕ button appears only when the caller marks the row removable.
            if (removable) {
                IconButton(onClick = onRemove) {
                    Text("✕")
                }
            }
        }
        // Value field — omitted for `halt`.
        if (cond.signal != "halt") {
            // The Decimal keyboard only hints at input; the value is stored as raw text with no
            // parsing or checking here.
            Spacer(Modifier.height(Space.Xs))
            OutlinedTextField(
                value = cond.value,
                onValueChange = { v -> onChange(cond.copy(value = v)) },
                label = { Text("Value") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** A chip that opens an inline dropdown menu on tap (signal / window / op). */
@Composable
private fun <T> ChipDropdown(
    label: String,
    options: List<T>,
    displayFor: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // expanded is remembered per call site, so each dropdown opens and closes independently. It
    // resets to closed if the composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The chip is always drawn as selected so it reads as a filled picker; tapping it only
        // opens the menu.
        FilterChip(
            selected = true,
            onClick = { expanded = true },
            label = { Text(label, style = NortetraTheme.type.label) },
        )
        // Picking an item calls onSelect and then closes the menu. Dismissing it by tapping
        // outside only closes it, with no selection.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { o ->
                DropdownMenuItem(
                    text = { Text(displayFor(o)) },
                    onClick = {
                        onSelect(o)
                        expanded = false
                    },
                )
            }
        }
    }
}
