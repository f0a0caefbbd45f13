/*
 * Renders stock lookup results for a barcode, and keeps a stack of product pages that the user can
 * move through. ProductLookupSheet holds the stack of barcodes and a results map shared by all
 * pages. It renders only the top barcode, through ProductPage. ProductPage fetches a
 * LookupResponse once per barcode and stores it in that map. It then shows a ProductCard, built
 * from StandCards and ChipRow, or a ProductNotFoundCard, followed by variants and a
 * StockUpdatedLabel. Opening a variant pushes its barcode onto the stack, and back pops it, so
 * returning to an earlier page reuses the stored result instead of refetching.
 */
package com.belnelix.app.feature

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelix.app.R
import com.belnelix.app.core.ApiException
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.LookupResponse
import com.belnelix.app.core.Product
import com.belnelix.app.core.StandStock
import com.belnelix.app.core.StockInfo
import com.belnelix.app.core.TR
import com.belnelix.app.core.userMessage
import com.belnelix.app.core.toInstantOrNull
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.CloseAction
import com.belnelix.app.ui.ErrorStateView
import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.InlineMessage
import com.belnelix.app.ui.MessageKind
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.StatusPill
import com.belnelix.app.ui.StockLevel
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.card
import com.belnelix.app.ui.monoStyle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

// ---------------------------------------------------------------------------
// Ürün sonuçları: ürün kartı, stand kartları ve barkod arama sayfası.
// ---------------------------------------------------------------------------

// ---- Stand Kartı ----------------------------------------------------------

/**
 * Tek bir stand'ın stok durumu: stand adı, kalan adet ve durum rozeti.
 * Tam görünümde (compact değilken) devir ve satılan da gösterilir.
 */
@Composable
fun StandCard(
    stand: StandStock,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val shape = RoundedCornerShape(18.dp)
    // The level, and so the colour, icon and label, comes from the raw kalan value, while the hero
    // number below is clamped. A stand with kalan = -2 therefore displays 0 but keeps whatever
    // level StockLevel gives -2.
    val level = StockLevel.of(stand.kalan)
    // Senin stand'ını vurgula — accent sınır + kullanıcı simgesi.
    val borderColor = if (stand.isMine) Palette.accent.copy(alpha = 0.55f) else Palette.border
    // The thicker, accent-tinted border and the user badge in the header row are the only visual
    // differences for the user's own stand.
    val borderWidth = if (stand.isMine) 1.5.dp else 1.dp

    Column(
        modifier = modifier
            .clip(shape)
            .background(Palette.surface)
            .border(borderWidth, borderColor, shape)
            .padding(if (compact) 12.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
    ) {
        // --- Stand adı (büyük harf, tek satır) + "senin" rozeti.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is uppercased with the TR locale, so Turkish dotted and dotless i map
            // correctly. For example, "i" becomes "İ" and not "I".
            Text(
                text = stand.label.uppercase(TR),
                modifier = Modifier.weight(1f),
                style = AppType.caption.copy(letterSpacing = 0.6.sp),
                color = Palette.textSecondary,
                maxLines = 1,
            )
            // The badge appears only on stands flagged isMine. It adds a content description so
            // the highlight is not conveyed by colour alone.
            if (stand.isMine) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Palette.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(
                        R.drawable.ic_user,
                        tint = Palette.accent,
                        size = 11.dp,
                        contentDescription = "Senin standın",
                    )
                }
            }
        }

        // --- HERO: Kalan sayı (durum rengine boyalı, kartın en büyük öğesi).
        Row(verticalAlignment = Alignment.Top) {
            // maxOf clamps negative stock to 0 for display, so a count below zero never appears on
            // the card.
            Text(
                text = "${maxOf(0, stand.kalan)}",
                color = level.color,
                style = appFixed(if (compact) 34f else 44f, FontWeight.ExtraBold),
                modifier = Modifier.alignByBaseline(),
                maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            // Both texts use alignByBaseline, so the small "adet" unit sits on the baseline of the
            // large number instead of at the top of the Row.
            Text(
                text = "adet",
                style = AppType.footnote,
                color = Palette.textTertiary,
                modifier = Modifier.alignByBaseline(),
            )
        }

        // --- Durum rozeti (ikon + etiket, durum renginde dolgu).
        StatusPill(level.label, icon = level.icon, tint = level.color, background = level.softColor)

        // --- İkincil istatistikler (yalnız tam görünümde): devir solda, satılan sağda.
        if (!compact) {
            HairlineDivider()
            // The Spacer with weight 1 pushes Satılan to the right edge, whatever the widths of
            // the two values.
            Row(verticalAlignment = Alignment.Top) {
                StandDetail("Devir", stand.devir)
                Spacer(Modifier.weight(1f))
                StandDetail("Satılan", stand.satilan)
            }
        }
    }
}

/** Stand kartındaki başlık + değer çifti. */
@Composable
private fun StandDetail(title: String, value: Int) {
    // Renders the value as a plain integer with no formatting or clamping, unlike the hero count.
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(title, style = AppType.caption, color = Palette.textTertiary)
        Text("$value", style = AppType.subhead, color = Palette.textPrimary)
    }
}

/**
 * Ürün başlığı (ad, fiyat, barkod), etiketler ve ürünün stand kartlarını yan yana
 * gösteren kart.
 */
@Composable
fun ProductCard(
    product: Product,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Nulls and blank strings are dropped, and duplicates are merged. If brand and model are both
    // "X" and type is "", a single chip "X" remains.
    val chips = listOfNotNull(product.brand, product.type, product.model)
        .filter { it.isNotBlank() }
        .distinct()

    // Senin standında 0 ama başka bir standda > 0 ise ipucu gösterilir.
    val mine = product.stands.firstOrNull { it.isMine }
    // Only the first other stand with stock is named in the hint, even if several have some.
    val other = product.stands.firstOrNull { !it.isMine && it.kalan > 0 }
    // The hint needs all three conditions. Suppose the user's stand has kalan 0 and another stand
    // "B" has 3. The text then ends "B: 3 adet mevcut." If the user has no stand in the list, no
    // hint is shown.
    val hint = if (mine != null && mine.kalan <= 0 && other != null)
        "Senin standında yok. ${other.label}: ${other.kalan} adet mevcut." else null

    Column(
        modifier = modifier.fillMaxWidth(),
        // compact sıkışık, tam kart daha geniş aralıklı.
        verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
    ) {
        // --- Üst: ad, fiyat ve barkod.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Ad + fiyat tek satırda; fiyat tek satır kalır.
            Row(verticalAlignment = Alignment.Top) {
                // The name takes the remaining width through weight(1f). Because it has no
                // maxLines, a long name wraps while the price pill keeps its single line.
                Text(
                    text = product.name,
                    modifier = Modifier.weight(1f),
                    style = if (compact) AppType.headline else AppType.title,
                    color = Palette.textPrimary,
                )
                // With a null price, both the spacer and the pill are skipped, so the name spans
                // the full row.
                product.price?.let {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        Fmt.price(it),
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Palette.surfaceAlt)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        style = AppType.subhead,
                        color = Palette.textPrimary,
                        maxLines = 1,
                    )
                }
            }
            // Barkod — seçilip kopyalanabilir.
            SelectionContainer {
                Text(
                    Fmt.barcode(product.barcode),
                    style = monoStyle(13, FontWeight.Medium),
                    color = Palette.textSecondary,
                )
            }
        }

        // --- Marka/tip/model etiketleri (yalnız tam görünümde).
        if (chips.isNotEmpty() && !compact) {
            // In compact mode the chips are hidden even when there are some.
            ChipRow(chips)
        }

        // --- Alt: stand kartları yan yana, eşit genişlik ve eşit yükseklikte.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every stand gets weight 1f, so the cards share the width equally. Row height
            // IntrinsicSize.Min, combined with fillMaxHeight, stretches each card to match the
            // tallest one, including when compact mode hides the details.
            product.stands.forEach { stand ->
                StandCard(
                    stand,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    compact = compact,
                )
            }
        }

        // The hint is computed before layout and appears below the stand cards.
        if (hint != null) {
            InlineMessage(hint, kind = MessageKind.Info)
        }
    }
}

// ---- Ürün arama sayfası ---------------------------------------------------

/**
 * Barkoddan barkoda gezinen ürün sayfası yığını. İlk sayfa çağıranın [method] değeriyle,
 * varyantlardan açılan sayfalar "history" ile yüklenir. Geri tuşu yığından bir sayfa düşer;
 * sayfalar yatay kayma animasyonuyla geçer.
 */
@Composable
fun ProductLookupSheet(barcode: String, method: String = "history", onClose: () -> Unit) {
    // İlk eleman açılış barkodu; her varyant açılışı yığına eklenir.
    var stack by remember { mutableStateOf(listOf(barcode)) }
    // Yüklenen sonuçlar sayfalar arasında paylaşılır; geri dönünce veri hazırdır.
    val cache = remember { mutableStateMapOf<String, LookupResponse>() }
    // İç sayfadayken sistem geri tuşu bir önceki ürüne döner.
    BackHandler(enabled = stack.size > 1) {
        // Popping here replaces the list with a shorter one. AnimatedContent sees the size drop
        // and plays the backward transition.
        stack = stack.dropLast(1)
    }

    // İlerleme soldan, geri dönüş sağdan kayar.
    AnimatedContent(
        targetState = stack,
        transitionSpec = {
            val spec = tween<IntOffset>(320, 0, FastOutSlowInEasing)
            if (targetState.size >= initialState.size)
                slideInHorizontally(spec) { it } togetherWith
                    slideOutHorizontally(spec) { -it / 3 }
            else
                slideInHorizontally(spec) { -it / 3 } togetherWith
                    slideOutHorizontally(spec) { it }
        },
        label = "product",
    ) { current ->
        val currentBarcode = current.last()
        // Only the root page uses the caller's method. With a stack of [A, B], B is fetched with
        // "history".
        val currentMethod = if (current.size == 1) method else "history"
        // At the root there is no back action, which lets ProductPage show a close action instead.
        val back: (() -> Unit)? =
            if (current.size > 1) ({ stack = stack.dropLast(1) }) else null
        // Each page gets the same shared cache, so a result loaded on one page is still there when
        // the stack returns to it.
        ProductPage(
            barcode = currentBarcode,
            method = currentMethod,
            cache = cache,
            onBack = back,
            onClose = onClose,
            onOpenVariant = { code -> stack = stack + code },
        )
    }
}

/**
 * Tek bir barkodun ürün sayfası. Sonuç [cache]'te tutulur; önbellekte yoksa sayfa
 * açılınca bir kez yüklenir. Hata durumunda yeniden deneme sunulur.
 */
@Composable
fun ProductPage(
    barcode: String,
    method: String,
    cache: SnapshotStateMap<String, LookupResponse>,
    onBack: (() -> Unit)?,
    onClose: () -> Unit,
    onOpenVariant: (String) -> Unit,
    backTitle: String? = "Ürün",
) {
    // The graph is read during composition and passed explicitly to loadProductPage, because it
    // runs inside coroutines where it cannot read composition locals.
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    // The error lives only in this page's composition state. Unlike results, errors are not cached
    // across pages.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Reading from the snapshot map subscribes this composable, so a later write to cache[barcode]
    // in loadProductPage recomposes the page from spinner to content.
    val resp = cache[barcode]

    // Önbellekte yoksa bu barkod için bir kez yükle.
    LaunchedEffect(barcode) {
        // Because the effect is keyed on barcode, it runs once per barcode while this page is
        // composed. A cached result, for example after returning from a variant, skips the request
        // entirely.
        if (cache[barcode] == null) loadProductPage(graph, barcode, method, cache, errorState)
    }

    // When onBack is null, the root page shows a close action in place of back navigation.
    ScreenScaffold(
        "Ürün",
        largeTitle = false,
        onBack = onBack,
        backLabel = backTitle,
        actions = {
            // Kök sayfada geri yerine kapatma düğmesi.
            if (onBack == null) CloseAction(onClick = onClose)
        },
        spacing = 16.dp,
    ) {
        // A cached response takes priority over any stored error, so the error view appears only
        // while no result exists.
        if (resp != null) {
            item("product") {
                val product = resp.product
                // A response without a product still renders, as the not-found card, using the
                // barcode echoed in the response.
                if (product != null) ProductCard(product)
                else ProductNotFoundCard(resp.barcode)
            }
            // A null variants list is treated as empty, and in that case no variants item is
            // added.
            val variants = resp.variants.orEmpty()
            if (variants.isNotEmpty()) {
                item("variants") {
                    // Varyanta dokununca aynı yığında yeni sayfa açılır.
                    VariantList(resp.family, variants, onOpenVariant)
                }
            }
            // This item is always added for a response. StockUpdatedLabel itself decides whether
            // anything is drawn.
            item("updated") { StockUpdatedLabel(resp.stock) }
        } else if (error != null) {
            item("error") {
                // Retry launches loadProductPage in the remembered scope, which is tied to this
                // page's composition, so the request is cancelled if the page leaves composition.
                ErrorStateView(
                    message = error ?: "",
                    onRetry = {
                        scope.launch { loadProductPage(graph, barcode, method, cache, errorState) }
                    },
                )
            }
        } else {
            // Loading is the fallback when there is neither a result nor an error, which is also
            // the state right after loadProductPage clears the error.
            item("loading") { CircularProgressIndicator(Modifier.padding(24.dp)) }
        }
    }
}

/** Lookup isteği; sonucu önbelleğe yazar, hata olursa kullanıcı mesajını saklar. */
suspend fun loadProductPage(
    graph: AppGraph,
    barcode: String,
    method: String,
    cache: SnapshotStateMap<String, LookupResponse>,
    errorMessage: MutableState<String?>
) {
    // Clearing the error first makes a retry show the loading branch, since resp is still
    // null, instead of the old message.
    errorMessage.value = null
    try {
        val api = graph.api
        // The request passes both barcode and method as parameters. Only the decoded body is
        // used, and any failure of the call is handled by the outer catch.
        val data = api.send("GET", "/stock/lookup", mapOf("barcode" to barcode, "method" to method), null)
        // Decoding errors, whether a SerializationException or an IllegalArgumentException,
        // are turned into ApiException.InvalidResponse. They then reach the generic handler
        // below as an invalid-response error rather than as raw serializer exceptions.
        val result = try {
            api.json.decodeFromString(LookupResponse.serializer(), data)
        } catch (e: SerializationException) {
            throw ApiException.InvalidResponse()
        } catch (e: IllegalArgumentException) {
            throw ApiException.InvalidResponse()
        }
        // The result is stored under the requested barcode, not under result.barcode, so later
        // lookups for the same key hit the cache.
        cache[barcode] = result
    } catch (e: CancellationException) {
        // Cancellation must be rethrown before the generic catch. Otherwise, leaving the page
        // mid-request would be recorded as a user-visible error.
        throw e
    } catch (e: Exception) {
        // Any other failure leaves the cache untouched and stores only the message, which
        // switches the page to its error state.
        errorMessage.value = e.userMessage
    }
}

/** Barkod güncel stok listesinde bulunamadığında gösterilen kart. */
@Composable
fun ProductNotFoundCard(barcode: String) {
    // The card is shown when a lookup response carries no product.
    Column(
        modifier = Modifier.card(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconTile(
            icon = R.drawable.ic_package,
            tint = Palette.bad,
            background = Palette.badSoft,
            size = 52.dp,
        )
        // The heading and guidance text are fixed. Only the formatted barcode varies between uses.
        Text("Stokta kayıtlı değil", style = AppType.headline, color = Palette.textPrimary)
        Text(
            Fmt.barcode(barcode),
            style = monoStyle(15, FontWeight.SemiBold),
            color = Palette.textSecondary,
        )
        Text(
            "Bu barkod güncel stok listesinde yok. Barkodu kontrol edin; " +
                "sorun sürerse yöneticinize bildirin.",
            style = AppType.footnote,
            color = Palette.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/** Stokun son güncellenme zamanı; zaman bilinmiyorsa hiçbir şey gösterilmez. */
@Composable
fun StockUpdatedLabel(stock: StockInfo?) {
    // A null stock, a null updatedAt or a null conversion result all return early, and the label
    // then draws nothing.
    val updated = stock?.updatedAt.toInstantOrNull() ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIcon(R.drawable.ic_refresh_cw, tint = Palette.textTertiary, size = 13.dp)
        Spacer(Modifier.width(6.dp))
        Text(
            "Stok ${Fmt.shortDateTime(updated)} tarihinde güncellendi",
            style = AppType.caption, color = Palette.textTertiary,
        )
    }
}

/** Ürün etiketleri için nötr haplar. */
@Composable
fun ChipRow(items: List<String>) {
    // Tek satır; taşarsa yatay kaydırılabilir.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips render in the given order, one line each. ProductCard has already removed blanks
        // and duplicates before passing them in.
        items.forEach { chip ->
            Text(
                chip,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Palette.surfaceAlt)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                style = AppType.caption,
                color = Palette.textSecondary,
                maxLines = 1,
            )
        }
    }
}
