/*
 * Shows a nullable price as text and briefly tints the area behind it when the value changes. A
 * price-keyed effect compares each new price with the last remembered one, picks a tint and drives
 * an alpha animation. The draw modifier reads that tint and alpha on every frame, so the
 * remembered price, tint and alpha are state shared between the effect and the drawing.
 */
package dev.nortetra.app.ui.components

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import dev.nortetra.app.ui.Format
import dev.nortetra.app.ui.theme.NortetraTheme

/**
 * A price that flashes with the up-flash color when it ticks up and the down-flash color
 * when it ticks down. The number is formatted by [Format.price]. The flash is a translucent
 * wash drawn behind the price. Jumps straight to the new price when animations are off.
 */
@Composable
fun PriceText(
    price: Double?,
    modifier: Modifier = Modifier,
    style: TextStyle = NortetraTheme.type.num,
    color: Color = NortetraTheme.colors.textPrimary,
) {
    val colors = NortetraTheme.colors
    val context = LocalContext.current
    // Holds the last price the effect settled on; it starts equal to the first price, so the first
    // composition never flashes.
    var previous by remember { mutableStateOf(price) }
    // The color the current flash fades from, and its alpha.
    var flashBase by remember { mutableStateOf(Color.Transparent) }
    // Multiplied into the tint's own alpha when drawing, so a value of 0 hides the wash whatever
    // tint is stored.
    val flashAlpha = remember { Animatable(0f) }

    // Runs when [price] changes. Animate from the OLD value to the NEW one.
    LaunchedEffect(price) {
        val prev = previous
        if (prev == null) {
            // First price, or the quote just became available — baseline, no flash.
            previous = price
            return@LaunchedEffect
        }
        // A price that disappears or repeats is only recorded; for example null followed by 101.5
        // gives no flash, because the previous value is then null.
        if (price == null || price == prev) {
            previous = price
            return@LaunchedEffect
        }
        // Read the raw system animator duration scale; when animations are disabled,
        // jump to the new price undecorated rather than flash.
        val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        if (scale == 0f) {
            previous = price
            return@LaunchedEffect
        }
        // Up-flash for a rise; down-flash for any fall.
        flashBase = if (price > prev) colors.upFlash else colors.downFlash
        // Stored before the flash, since a newer tick cancels this effect mid-animation.
        previous = price
        // Restarting at full opacity lets a new tick replace a fade in progress; the wash then
        // fades linearly to nothing over 600 ms.
        flashAlpha.snapTo(1f)
        flashAlpha.animateTo(0f, tween(600, easing = LinearEasing))
    }

    // With no price an em dash is shown instead of a number.
    Text(
        text = price?.let { Format.price(it) } ?: "\u2014",
        modifier = modifier.drawBehind {
            // Translucent wash behind the price.
            drawRect(flashBase.copy(alpha = flashBase.alpha * flashAlpha.value))
        },
        style = style,
        color = color,
    )
}
