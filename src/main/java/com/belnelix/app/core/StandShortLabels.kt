package com.belnelix.app.core

/**
 * Standın Eski/Yeni kısa etiketleri; varsayılanlar Türkçe.
 */
data class StandShortLabels(val eski: String = "Eski", val yeni: String = "Yeni")
