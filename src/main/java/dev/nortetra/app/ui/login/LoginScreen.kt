/*
 * Renders a sign-in form that reads everything from LoginViewModel's single state flow and writes
 * back through its setServer, setPassword and signIn methods. The default model comes from the app
 * graph through a viewModel factory, so it outlives recomposition. While state.busy is true, both
 * fields are disabled and the button shows a spinner instead of its label. A non-null state.error
 * adds a banner above the fields.
 */
package dev.nortetra.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Sign-in screen: server URL and password. This screen doesn't navigate.
 */
@Composable
fun LoginScreen(
  model: LoginViewModel = appGraph().let { graph ->
    viewModel(factory = viewModelFactory { initializer { LoginViewModel(graph) } })
  },
  modifier: Modifier = Modifier,
) {
  // collectAsState recomposes the screen each time the view model emits a new state, so every
  // widget below reflects the latest server, password, busy and error values.
  val state by model.state.collectAsState()
  val colors = NortetraTheme.colors
  val type = NortetraTheme.type
  // The focus manager lets the server field's Next key move focus down to the password field.
  val focus = LocalFocusManager.current

  // imePadding keeps the content above the soft keyboard, and verticalScroll lets the centered
  // column still be reached when the keyboard leaves too little height.
  Column(
    modifier
      .fillMaxSize()
      .imePadding()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = Space.L),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.Start,
  ) {
    Text("NORTETRA", style = type.display, color = colors.textPrimary)
    Spacer(Modifier.height(Space.Xs))
    Text(
      "Realtime spike alerts across every US stock, from your own server.",
      style = type.body, color = colors.textSecondary,
    )
    Spacer(Modifier.height(Space.Xl))

    // The banner and its spacer are composed only while state.error is non-null, so clearing the
    // error removes both and closes the gap.
    state.error?.let {
      InlineBanner(text = it, tone = "down", modifier = Modifier.fillMaxWidth())
      Spacer(Modifier.height(Space.L))
    }

    OutlinedTextField(
      value = state.server,
      onValueChange = model::setServer,
      label = { Text("Server", style = type.body) },
      singleLine = true,
      enabled = !state.busy,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
      keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
      modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(Space.M))
    // PasswordVisualTransformation only masks what is drawn. The Done key calls signIn directly.
    OutlinedTextField(
      value = state.password,
      onValueChange = model::setPassword,
      label = { Text("Password", style = type.body) },
      singleLine = true,
      enabled = !state.busy,
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = { model.signIn() }),
      modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(Space.L))

    // Whether the button is enabled depends on LoginLogic.canSubmit, which receives the server
    // text, the password text and the busy flag.
    Button(
      onClick = model::signIn,
      enabled = LoginLogic.canSubmit(state.server, state.password, state.busy),
      modifier = Modifier.fillMaxWidth(),
    ) {
      // While busy, an 18dp spinner tinted onAccent replaces the label. The button keeps its full
      // width either way.
      if (state.busy) {
        CircularProgressIndicator(
          modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = colors.onAccent,
        )
      } else {
        Text("Sign in", style = type.label)
      }
    }
  }
}
