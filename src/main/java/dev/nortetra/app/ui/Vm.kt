package dev.nortetra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.nortetra.app.AppGraph
import dev.nortetra.app.NortetraApplication

/**
 * Resolves the process [AppGraph] from the application context of the enclosing
 * composition.
 */
@Composable
fun appGraph(): AppGraph {
    val context = LocalContext.current.applicationContext
    // Throws ClassCastException unless the application class is NortetraApplication.
    return (context as NortetraApplication).appGraph
}

/**
 * Obtains a [ViewModel] of type [T] built by [create] from the [AppGraph], scoped to the
 * current ViewModelStoreOwner and optionally stored under [key].
 */
@Composable
inline fun <reified T : ViewModel> graphViewModel(
    key: String? = null,
    noinline create: (AppGraph) -> T,
): T {
    val graph = appGraph()
    // create runs only when the store has no ViewModel under this key and type. Otherwise the
    // existing instance is returned and graph is ignored.
    return viewModel(
        key = key,
        factory = viewModelFactory { addInitializer(T::class) { create(graph) } },
    )
}
