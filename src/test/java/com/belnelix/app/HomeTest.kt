/*
 * The Home tab from GET /home (greeting, shift summary, stock info, recent queries,
 * announcements preview, push prompt) and pull to refresh showing a change made on the panel.
 */
package com.belnelix.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.belnelix.app.core.LookupResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeTest : AyseSignedInTest() {
    private val list get() = compose.onNode(hasScrollToIndexAction())

    @Test
    fun homeShowsThePanelsData() {
        launchSignedIn()
        waitFor(", Ayşe")
        waitFor("MESAİ DIŞINDASIN")
        waitFor("Kadıköy Mağazası")
        // Preview: the first three announcements, pinned first.
        waitFor("Aksesuarlarda %20 indirim")
        waitFor("Cumartesi stok sayımı")
        assertFalse(shows("Aylık mağaza toplantısı"))
        // The push prompt shows until dismissed.
        waitFor("Duyuruları kaçırmayın")
        tap("Şimdi Değil")
        compose.waitUntil(5_000) { !shows("Duyuruları kaçırmayın") }
        list.performScrollToKey("recent")
        waitFor("Samsung Galaxy A15 128 GB Siyah")
        list.performScrollToKey("footer")
        waitFor("8 ürün kayıtlı • bugün")
        waitFor("tarihinde güncellendi")
    }

    @Test
    fun pullToRefreshShowsAChangeOnThePanel() {
        launchSignedIn()
        waitFor("Cumartesi stok sayımı")
        // Another lookup reaches the panel (as from another device) after the tab has loaded.
        runBlocking { graph.api.get<LookupResponse>("/stock/lookup", mapOf("barcode" to "1000000300002", "method" to "manual")) }
        list.performTouchInput { swipeDown() }
        list.performScrollToKey("recent")
        waitFor("Şeffaf Silikon Kılıf iPhone 13")
    }
}
