/*
 * The small shared building blocks of every screen: icons and icon tiles, pills and the avatar,
 * the button and the text field, inline messages, the error, empty and loading states, section
 * headings, the card list, self-shrinking text, top bar text actions, the round camera button, the
 * row chevron and the hairline divider. Colours come from Palette, type from AppType and sizes
 * from Metrics.
 */
package com.belnelix.app.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.belnelix.app.R
import java.util.Locale

/** A drawable icon tinted with one colour. */
@Composable
fun AppIcon(
    @DrawableRes icon: Int,
    contentDescription: String? = null,
    tint: Color = Palette.textSecondary,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier,
) {
    // The size is appended after the caller's modifier, so a size the caller set there bounds this
    // one. A null contentDescription leaves the icon without an accessibility label.
    Icon(painterResource(icon), contentDescription, modifier.size(size), tint)
}

/** An icon centred on a rounded square of a soft colour. */
@Composable
fun IconTile(
    @DrawableRes icon: Int,
    tint: Color = Palette.accent,
    background: Color = Palette.accentSoft,
    size: Dp = 40.dp,
) {
    // The corner radius is 30% of the side and the icon is half of it. The default 40dp tile gets
    // 12dp corners and a 20dp icon; the 48dp tile of the state views gets 14.4dp corners and a
    // 24dp icon.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(background),
        contentAlignment = Alignment.Center,
    ) {
        // Only the tint is passed with the icon, so it has no content description of its own.
        AppIcon(icon, tint = tint, size = size * 0.5f)
    }
}

/** A small capsule with an optional icon and a one-line label. */
@Composable
fun StatusPill(
    text: String,
    @DrawableRes icon: Int? = null,
    tint: Color = Palette.textSecondary,
    background: Color = Palette.surfaceAlt,
    modifier: Modifier = Modifier,
) {
    // The shape is clipped before the colour is drawn, so the background follows the capsule. The
    // padding comes after the background, so the colour also fills the space around the label.
    Row(
        modifier.clip(CircleShape).background(background).padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 4dp gap is added only together with an icon, so a text-only pill has no leading
        // space.
        if (icon != null) {
            AppIcon(icon, tint = tint, size = 12.dp)
            Spacer(Modifier.width(4.dp))
        }
        // The label and the icon share the one tint. A long label is cut with an ellipsis rather
        // than widening the pill onto a second line.
        Text(text, color = tint, style = AppType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Round avatar showing the user's initials. */
@Composable
fun AvatarView(initials: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    Box(
        modifier.size(size).clip(CircleShape).background(Palette.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        // The font size scales with the avatar: the default 44dp gives appFixed a size of 44 ×
        // 0.36 = 15.84. The initials are shown exactly as passed, on one line.
        Text(initials, color = Palette.accent, style = appFixed(size.value * 0.36f, FontWeight.ExtraBold), maxLines = 1)
    }
}

/** Full-width button; it shows a spinner while [loading] and takes no taps while loading or [disabled]. */
@Composable
fun AppButton(
    title: String,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
    kind: ButtonKind = ButtonKind.Primary,
    loading: Boolean = false,
    disabled: Boolean = false,
    onClick: () -> Unit,
) {
    // The background and the foreground are picked from the same kind, so each kind keeps a
    // matching pair.
    val background = when (kind) {
        ButtonKind.Primary -> Palette.accent
        ButtonKind.Secondary -> Palette.accentSoft
        ButtonKind.Destructive -> Palette.bad
        ButtonKind.OnDark -> Color.White
    }
    // The foreground colours the spinner, the icon and the title alike.
    val foreground = when (kind) {
        ButtonKind.Primary -> Palette.onAccent
        ButtonKind.Secondary -> Palette.accent
        ButtonKind.Destructive -> Color.White
        ButtonKind.OnDark -> Palette.ink
    }
    // Disabled dims the whole row to 45% and blocks taps. Loading only blocks taps and keeps full
    // opacity. Because the tap handler sits outside the clip and the padding, the whole row,
    // padding included, takes the tap. tappable's own press fade applies on top of the disabled
    // alpha.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = Metrics.controlHeight)
            .graphicsLayer { alpha = if (disabled) 0.45f else 1f }
            .tappable(enabled = !disabled && !loading, onClick = onClick)
            .clip(RoundedCornerShape(Metrics.controlRadius))
            .background(background)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the spinner takes the icon's place rather than joining it, and the title
        // stays visible.
        if (loading) {
            ActivityIndicator(size = 18.dp, color = foreground)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            AppIcon(icon, tint = foreground, size = 18.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(title, color = foreground, style = AppType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Single-line text field with a leading icon; [label] shows as the placeholder while empty. */
@Composable
fun AppTextField(
    label: String,
    @DrawableRes icon: Int,
    value: String,
    onValueChange: (String) -> Unit,
    secure: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    focus: FocusRequester? = null,
    onImeAction: (() -> Unit)? = null,
) {
    // Tracks focus only to style the border: 1.5dp in the accent colour while focused, 1dp in the
    // border colour otherwise. onFocusChanged below keeps it up to date.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Metrics.controlRadius)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Metrics.controlHeight)
            .clip(shape)
            .background(Palette.surface)
            .border(if (isFocused) 1.5.dp else 1.dp, if (isFocused) Palette.accent else Palette.border, shape)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, tint = Palette.textTertiary, size = 19.dp)
        Spacer(Modifier.width(10.dp))
        // The Box stacks the placeholder under the editable text. weight(1f) gives the field the
        // width left after the icon and the spacer.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder shows only while the value is empty and vanishes on the first
            // character.
            if (value.isEmpty()) {
                Text(label, color = Palette.textTertiary, style = AppType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The label is also set as the content description, so the field still has an
            // accessible name after the placeholder is gone.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                    .onFocusChanged { isFocused = it.isFocused }
                    .semantics { contentDescription = label },
                textStyle = AppType.body.copy(color = Palette.textPrimary),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (secure) KeyboardType.Password else keyboard,
                    autoCorrectEnabled = false,
                    imeAction = imeAction,
                ),
                keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
                visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(Palette.accent),
            )
        }
    }
}

/** A tinted note with an icon, coloured by [kind]. */
@Composable
fun InlineMessage(text: String, kind: MessageKind = MessageKind.Error) {
    // Each kind yields its strong tint, soft background and icon together in one Triple.
    val (tint, soft, icon) = when (kind) {
        MessageKind.Error -> Triple(Palette.bad, Palette.badSoft, R.drawable.ic_triangle_alert)
        MessageKind.Info -> Triple(Palette.accent, Palette.accentSoft, R.drawable.ic_circle_alert)
        MessageKind.Success -> Triple(Palette.good, Palette.goodSoft, R.drawable.ic_circle_check)
    }
    // Top alignment keeps the icon beside the first line when the text wraps, since the message
    // has no line limit.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(soft).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AppIcon(icon, tint = tint, size = 18.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = tint, style = AppType.footnote)
    }
}

/** Shown in place of content that failed to load, with a retry button. */
@Composable
fun ErrorStateView(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    // The title text is fixed. Only the message changes per use.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconTile(R.drawable.ic_triangle_alert, tint = Palette.bad, background = Palette.badSoft, size = 48.dp)
        Text("Bir sorun oluştu", color = Palette.textPrimary, style = AppType.headline, textAlign = TextAlign.Center)
        Text(message, color = Palette.textSecondary, style = AppType.footnote, textAlign = TextAlign.Center)
        // The top padding comes before tappable, so the 6dp gap above the retry pill takes no
        // taps. The pill's own inner padding does.
        Row(
            Modifier
                .padding(top = 6.dp)
                .tappable(onClick = onRetry)
                .clip(CircleShape)
                .background(Palette.accentSoft)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(R.drawable.ic_refresh_cw, tint = Palette.accent, size = 15.dp)
            Spacer(Modifier.width(6.dp))
            Text("Tekrar Dene", color = Palette.accent, style = AppType.subhead)
        }
    }
}

/** Shown where a list has nothing to show yet. */
@Composable
fun EmptyStateView(@DrawableRes icon: Int, title: String, message: String, modifier: Modifier = Modifier) {
    // Laid out like ErrorStateView, in neutral colours and without an action.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconTile(icon, tint = Palette.textTertiary, background = Palette.surfaceAlt, size = 48.dp)
        Text(title, color = Palette.textPrimary, style = AppType.headline, textAlign = TextAlign.Center)
        Text(message, color = Palette.textSecondary, style = AppType.footnote, textAlign = TextAlign.Center)
    }
}

/** A centred spinner for content that is still loading. */
@Composable
fun LoadingBlock() {
    // The padding reserves 32dp above and below the 24dp spinner, 88dp in all.
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        ActivityIndicator(size = 24.dp)
    }
}

/** A section title with an optional text action on the right. */
@Composable
fun SectionHeader(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take whatever width the action leaves.
        Text(title, Modifier.weight(1f), color = Palette.textPrimary, style = AppType.headline, maxLines = 1)
        // The action appears only when both a label and a handler are given. Either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) {
            TextAction(actionLabel, style = AppType.subhead, onClick = onAction)
        }
    }
}

/** Small upper-case caption above a card. */
@Composable
fun SectionCaption(text: String, modifier: Modifier = Modifier) {
    // Upper-cases by Turkish rules, so "i" becomes "İ" and "ı" becomes "I": "bilgi" gives "BİLGİ",
    // where the root locale would give "BILGI".
    Text(
        text.uppercase(Locale.forLanguageTag("tr")),
        modifier.padding(start = 4.dp),
        color = Palette.textTertiary,
        style = AppType.footnote,
        letterSpacing = 0.5.sp,
    )
}

/** One card holding a row per item, with hairlines between the rows. */
@Composable
fun <T> CardList(items: List<T>, modifier: Modifier = Modifier, row: @Composable (T) -> Unit) {
    // The card has no padding, so each row sets its own and a pressed-row highlight reaches the
    // card's edges.
    Column(modifier.card(padding = 0.dp)) {
        // A divider goes only before the second and later rows, so n items get n − 1 dividers. An
        // empty list draws no rows.
        items.forEachIndexed { index, item ->
            if (index > 0) HairlineDivider(inset = 16.dp)
            row(item)
        }
    }
}

/** One line of text that shrinks its font, down to [minFactor] of the size, until it fits. */
@Composable
fun ShrinkingText(text: String, style: TextStyle, color: Color, minFactor: Float = 0.5f) {
    // Both states are keyed on text and style, so new text or a new style starts again at full
    // size and hidden.
    var factor by remember(text, style) { mutableFloatStateOf(1f) }
    var settled by remember(text, style) { mutableStateOf(false) }
    Text(
        text,
        Modifier.drawWithContent { if (settled) drawContent() },
        color = color,
        style = if (factor < 1f && style.fontSize.isSpecified) style.copy(fontSize = style.fontSize * factor) else style,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && factor > minFactor) factor = maxOf(minFactor, factor - 0.05f)
            else settled = true
        },
    )
}

/** Accent text button, as used in top bars and section headers. */
@Composable
fun TextAction(title: String, style: TextStyle = AppType.body, onClick: () -> Unit) {
    // tappable comes before the padding, so the 6dp above and below the text is part of the tap
    // area.
    Text(
        title,
        Modifier.tappable(onClick = onClick).padding(vertical = 6.dp),
        color = Palette.accent,
        style = style,
        maxLines = 1,
    )
}

/** Bold text action that closes or confirms a sheet. */
@Composable
fun CloseAction(title: String = "Kapat", onClick: () -> Unit) {
    // The same accent text action, in the bold body style, with a default title.
    TextAction(title, style = AppType.bodyStrong, onClick = onClick)
}

/** Round translucent icon button for use over the camera. */
@Composable
fun CircleIconButton(@DrawableRes icon: Int, contentDescription: String, onClick: () -> Unit) {
    // A fixed 44dp touch target with a 45% black disc behind a white icon.
    Box(
        Modifier
            .size(44.dp)
            .tappable(onClick = onClick)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(icon, contentDescription, tint = Color.White, size = 20.dp)
    }
}

/** Right-pointing chevron at the end of an openable row. */
@Composable
fun Chevron() {
    // The chevron is drawn in an 8 × 14dp box.
    ChevronMark(Palette.textTertiary, pointsLeft = false, modifier = Modifier.size(width = 8.dp, height = 14.dp))
}

/** The chevron stroke; pointing left it is the back arrow of [ScreenScaffold]. */
@Composable
internal fun ChevronMark(color: Color, pointsLeft: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // near is the x of the two open ends and far is the x of the tip. On the 8dp-wide
        // right-pointing chevron, near is 1.2dp and far is 6.8dp; pointing left they swap.
        val near = if (pointsLeft) size.width * 0.85f else size.width * 0.15f
        val far = if (pointsLeft) size.width * 0.15f else size.width * 0.85f
        val stroke = 2.dp.toPx()
        // The ends are inset by the stroke width, which is twice the round cap's reach, so the
        // caps stay inside the canvas. On a 14dp height the ends sit at 2dp and 12dp and the tip
        // at 7dp.
        val top = Offset(near, stroke)
        val tip = Offset(far, size.height / 2f)
        val bottom = Offset(near, size.height - stroke)
        drawLine(color, top, tip, stroke, StrokeCap.Round)
        drawLine(color, tip, bottom, stroke, StrokeCap.Round)
    }
}

/** Thin full-width separator; [inset] leaves room at the start. */
@Composable
fun HairlineDivider(inset: Dp = 0.dp) {
    // The padding comes before fillMaxWidth, so the line starts after the inset and still runs to
    // the end edge.
    Box(Modifier.padding(start = inset).fillMaxWidth().height(0.5.dp).background(Palette.separator))
}
