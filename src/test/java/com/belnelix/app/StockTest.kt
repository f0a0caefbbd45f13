/*
 * The Stock tab: search with its result count and the recent lookups (GET
 * /stock/search, GET /logs/queries); the product page from a barcode (GET /stock/lookup) with its
 * stands, variants, going back through opened variants and the not-found card; the typed barcode
 * on the numpad, looked up with method manual.
 */
package com.belnelix.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.belnelix.app.core.Prefs
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ProductSeed

class StockTest : AyseSignedInTest() {
    /** More cases than one search page (40) holds. */
    override fun seed() = super.seed().let { s ->
        s.copy(products = s.products + (1..45).map { ProductSeed("20000000000%02d".format(it), "Kılıf Model $it", brand = "Genel") })
    }

    /**
     * Tells a tappable row from mere text: it is true only when some node both has a click action
     * and matches the whole text, and false when none does.
     */
    private fun clickable(text: String) =
        compose.onAllNodes(hasClickAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun searchShowsResultsAndRecentLookupsShow() {
        openStockTab()
        // Recent barcode lookups from the panel's log; the name search is left out.
        waitFor("Xiaomi Redmi Note 13 256 GB Gri")
        waitFor("Anker 20W USB-C Şarj Adaptörü")
        compose.onNode(hasSetTextAction()).performTextInput("kılıf")
        compose.onNode(hasSetTextAction()).performImeAction()
        // 46 is the 45 seeded cases plus the one seed product whose name holds "kılıf"; the
        // server's page limit defaults to 40, so only that many rows come back.
        waitFor("46 sonuçtan ilk 40 tanesi")
        waitFor("Şeffaf Silikon Kılıf iPhone 13")
        // PanelServer records a search only when the app sends log=1 with a non-blank q, so this
        // shows that the typed search asked to be logged.
        assertEquals("kılıf", serverLog().first().query)
    }

    @Test
    fun productPageGoesThroughVariantsAndBack() {
        openStockTab()
        waitFor("Samsung Galaxy A15 128 GB Siyah")
        tap("Samsung Galaxy A15 128 GB Siyah", substring = true)
        waitFor("ÇARŞI STANDI")
        // The server counts the 3 products sharing the base name and the 2 whose stock summed over
        // all stands is above zero.
        waitFor("Toplam 3 · Stokta 2")
        val hint = "Senin standında yok. Rıhtım Standı: 2 adet mevcut."
        tap("Samsung Galaxy A15 128 GB Mavi", substring = true)
        waitFor(hint)
        tap("Samsung Galaxy A15 256 GB Sarı", substring = true)
        // On the 256 GB page the hint is gone and Mavi is offered as a variant to open.
        compose.waitUntil(10_000) { !shows(hint) && clickable("Samsung Galaxy A15 128 GB Mavi") }
        tap("Ürün")
        waitFor(hint)
        tap("Ürün")
        // Back on the first product there is no earlier page, so "Ürün" is no longer tappable.
        compose.waitUntil(10_000) { !shows(hint) && !clickable("Ürün") && clickable("Samsung Galaxy A15 128 GB Mavi") }
        // Three pages were fetched; going back reused them.
        assertEquals(8, serverLog().size)
    }

    @Test
    fun unknownBarcodeShowsTheNotFoundCard() {
        openStockTab()
        waitFor("Stokta kayıtlı değil")
        tap("Stokta kayıtlı değil", substring = true)
        waitFor("Bu barkod güncel stok listesinde yok")
    }

    @Test
    fun productPageRetriesAfterThePanelWasUnreachable() {
        openStockTab()
        waitFor("Anker 20W USB-C Şarj Adaptörü")
        // The port is kept so the restarted server answers at the same address the app was pointed
        // at.
        val port = URI(Prefs.serverUrl).port
        server.stop()
        tap("Anker 20W USB-C Şarj Adaptörü", substring = true)
        waitFor("Sunucuya ulaşılamadı")
        server.start(port)
        tap("Tekrar Dene")
        waitFor("ÇARŞI STANDI")
    }

    @Test
    fun sixTypedDigitsLookUpWithMethodManual() {
        openStockTab()
        tap("Barkod Yaz")
        waitFor("Barkodun son 6 hanesini yazın")
        "300002".forEach { key(it) }
        // Six digits are enough to start the lookup, and the app sends the full barcode
        // 1000000300002 with method manual.
        waitFor("Şeffaf Silikon Kılıf iPhone 13")
        val log = serverLog().first()
        assertEquals("1000000300002" to "manual", log.barcode to log.method)
        // Closing the sheet reloads the recent lookups.
        tap("Kapat")
        // The product name also shows on the sheet, so the sheet must be gone before the next wait
        // can only pass on the refreshed recent lookups.
        compose.waitUntil(5_000) { !shows("Barkodun son 6 hanesini yazın") }
        waitFor("Şeffaf Silikon Kılıf iPhone 13")
    }

    @Test
    fun numpadDeleteClearsTheResultAndASeventhDigitStartsAgain() {
        openStockTab()
        tap("Barkod Yaz")
        "100001".forEach { key(it) }
        waitFor("2 varyant")
        key("Son haneyi sil")
        // Deleting the last digit of 100001 leaves 10000 and clears the result; typing 2 then
        // looks up 100002.
        compose.waitUntil(5_000) { entry("10000") && !shows("2 varyant") }
        key('2')
        waitFor("Samsung Galaxy A15 128 GB Mavi")
        key('3')
        // A seventh digit starts a new entry of just "3" and drops the shown product.
        compose.waitUntil(5_000) { entry("3") && !shows("Samsung Galaxy A15 128 GB Mavi") }
    }

    /**
     * Digit keys carry the digit itself as their content description.
     */
    private fun key(d: Char) = key("$d")
    /**
     * onNode needs exactly one clickable node with this description, so performClick fails when
     * there is none or more than one.
     */
    private fun key(description: String) =
        compose.onNode(hasClickAction() and hasContentDescription(description)).performClick()

    /**
     * The numpad reports what has been typed through this content description, so matching it
     * checks the typed digits without reading the key labels.
     */
    private fun entry(digits: String) =
        compose.onAllNodes(hasContentDescription("Girilen haneler: $digits")).fetchSemanticsNodes().isNotEmpty()
}
