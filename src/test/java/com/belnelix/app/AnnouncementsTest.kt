/*
 * The announcements list (GET /announcements), opening one marks it read
 * (POST /announcements/{id}/read) and lowers the Home tab's unread badge, mark all read
 * (POST /announcements/read-all) clears it.
 */
package com.belnelix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import com.belnelix.app.core.AnnouncementList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AnnouncementsTest : AyseSignedInTest() {
    /** Waits until the Home tab's badge reads [count] (none when 0). */
    private fun waitForBadge(count: Int) = compose.waitUntil(10_000) {
        val tab = compose.onAllNodes(hasClickAction() and hasContentDescription("Ana Sayfa")).fetchSemanticsNodes().single()
        tab.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } ==
            listOfNotNull("$count".takeIf { count > 0 }, "Ana Sayfa")
    }

    private fun serverUnread() = runBlocking { graph.api.get<AnnouncementList>("/announcements") }.items.count { !it.isRead }

    @Test
    fun openingMarksReadAndMarkAllClearsTheBadge() {
        launchSignedIn()
        waitForBadge(2)
        tap("Tümü")
        waitFor("Aylık mağaza toplantısı")
        tap("Cumartesi stok sayımı", substring = true)
        waitFor("yönetimi tarafından paylaşıldı")
        waitForBadge(1)
        assertEquals(1, serverUnread())
        tap("Kapat")
        compose.waitUntil(5_000) { !shows("yönetimi tarafından paylaşıldı") }
        tap("Tümünü Oku")
        waitForBadge(0)
        compose.waitUntil(5_000) { serverUnread() == 0 }
    }
}
