/*
 * The History tab: the panel's query log (GET /logs/queries) grouped by day, paged
 * when the end of the list is reached (a reload that overtakes a page's load drops that page),
 * filtered to found or not-found lookups, and a row opening its product page. The seed puts ayse's
 * queries on fixed days: two today, one yesterday, one three days ago, and more older ones than the
 * first page of 40 holds.
 */
package com.belnelix.app

import androidx.compose.ui.test.hasText
import com.belnelix.app.core.QueryLogPage
import com.belnelix.app.core.SearchResponse
import com.belnelix.app.feature.HistoryModel
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PanelSeed
import stubs.QuerySeed

class HistoryTest : AyseUiTest() {
    private val zone = ZoneId.of("Europe/Istanbul")
    private val now = ZonedDateTime.now(zone)
    private fun day(daysAgo: Long) = now.toLocalDate().minusDays(daysAgo)
    /** Minutes from noon [daysAgo] days back until now. */
    private fun noon(daysAgo: Long) = Duration.between(day(daysAgo).atTime(12, 0).atZone(zone), now).toMinutes()

    override fun seed(): PanelSeed = super.seed().copy(
        queries = listOf(
            QuerySeed(1, 0, "camera", barcode = "1000000100001"),
            QuerySeed(1, 0, "search", query = "kılıf"),
            QuerySeed(1, noon(1), "manual", barcode = "1000000999999"),
            QuerySeed(1, noon(3), "camera", barcode = "1000000200001"),
            QuerySeed(1, noon(60), "camera", barcode = "1000000400001"),
        ) + (5L..40L).map { QuerySeed(1, noon(it), "manual", barcode = "1000000300002") },
    )

    @Test
    fun logGroupedByDayAndPagedAtTheEnd() {
        signIn()
        tab("Geçmiş")
        waitFor("“kılıf”")
        fun count(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
        assertEquals(1, count("41"))
        // "Bugün" heads today's group and the summary's count.
        assertEquals(2, count("Bugün"))
        assertTrue(shows("Dün") && shows(DateTimeFormatter.ofPattern("d MMMM EEEE", Locale.forLanguageTag("tr-TR")).format(day(3))))
        assertFalse(shows("Apple iPhone 13"))
        val end = "day-${day(40)}"
        scrollTo(end)
        waitFor("Apple iPhone 13 128 GB Gece Yarısı") { tab("Profil"); tab("Geçmiş"); scrollTo(end) }
    }

    @Test
    fun reloadDropsTheOlderPageStillOnTheWay() {
        // Signed in without the screens, as in ShiftTest's case of the same fault.
        runBlocking { graph.session.login("ayse", "mesai123") }
        val model = HistoryModel()
        fun reload() {
            var done = false
            graph.scope.launch { model.reload(graph.api); done = true }
            compose.waitUntil(10_000) { compose.waitForIdle(); done }
        }
        reload()
        // The next page's request is held at the panel while a logged search and a reload go through.
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        server.beforeReply = { path, query -> if (path.endsWith("/logs/queries") && "before" in query) { asked.countDown(); answer.await() } }
        val more = thread { runBlocking { model.loadMoreIfNeeded(graph.api, model.logs.last()) } }
        asked.await()
        runBlocking { graph.api.get<SearchResponse>("/stock/search", mapOf("q" to "kılıf", "log" to "1")) }
        reload()
        answer.countDown()
        more.join()
        runBlocking { model.loadMoreIfNeeded(graph.api, model.logs.last()) }
        assertEquals(42, model.logs.map { it.id }.distinct().size)
    }

    @Test
    fun filterShowsFoundOrNotFound() {
        signIn()
        tab("Geçmiş")
        waitFor("“kılıf”")
        tap("Bulunamayan")
        compose.waitUntil(10_000) { !shows("“kılıf”") }
        assertTrue(shows("Stokta kayıtlı değil") && !shows("Samsung Galaxy"))
        tap("Bulunan")
        waitFor("Samsung Galaxy A15 128 GB Siyah")
        assertTrue(shows("“kılıf”") && !shows("Stokta kayıtlı değil"))
    }

    @Test
    fun rowOpensItsProductPage() {
        signIn()
        tab("Geçmiş")
        waitFor("Samsung Galaxy A15 128 GB Siyah")
        tap("Samsung Galaxy A15 128 GB Siyah", substring = true)
        waitFor("ÇARŞI STANDI")
        val newest = runBlocking { graph.api.get<QueryLogPage>("/logs/queries") }.items.first()
        assertEquals("1000000100001" to "history", newest.barcode to newest.method)
    }
}
