/*
 * The About screen pushed over the Profile tab: the company, developer and legal details of the
 * session's remote config, with AppConfig's built-in values until a config has been loaded. Web
 * addresses open in the in-app browser, e-mail and phone through their own apps.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.RemoteConfig
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.PuccaWordmark
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.card
import com.belnelix.app.ui.openExternal
import com.belnelix.app.ui.openWeb
import com.belnelix.app.ui.rowClickable

/** Hakkında ekranı: şirket, geliştirici ve yasal bilgiler. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val config = LocalGraph.current.session.remoteConfig
    val context = LocalContext.current
    val dark = Palette.isDark
    val company = config?.company ?: RemoteConfig.Company(
        name = AppConfig.Company.NAME,
        legalName = AppConfig.Company.LEGAL_NAME,
        address = AppConfig.Company.ADDRESS,
        website = AppConfig.Company.WEBSITE,
        email = AppConfig.Company.EMAIL,
        phone = AppConfig.Company.PHONE,
    )
    val developer = config?.developer
        ?: RemoteConfig.Developer(AppConfig.Company.DEVELOPER_NAME, AppConfig.Company.DEVELOPER_URL)
    val legal = config?.legal
        ?: RemoteConfig.Legal(AppConfig.privacyUrl, AppConfig.termsUrl, AppConfig.supportUrl)

    ScreenScaffold(title = "Hakkında", largeTitle = false, onBack = onBack, backLabel = "Profil", spacing = 18.dp) {
        item(key = "brand") {
            Column(
                Modifier.card(padding = 0.dp).background(Palette.inkGradient).padding(vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PuccaWordmark(size = 30f)
                Text(
                    "Sürüm ${AppConfig.appVersion} (${AppConfig.buildNumber})",
                    color = Palette.silver, style = AppType.caption,
                )
            }
        }

        item(key = "company") {
            ProfileSection("Şirket") {
                ProfileRow(R.drawable.ic_building_2, company.name, value = company.legalName)
                if (company.address.isNotBlank()) {
                    HairlineDivider()
                    ProfileRow(null, "Adres", value = company.address)
                }
                if (company.website.isNotBlank()) {
                    HairlineDivider()
                    ProfileRow(
                        null, "Web sitesi",
                        Modifier.rowClickable { openWeb(context, company.website, dark) },
                        value = company.website,
                    )
                }
                if (company.email.isNotBlank()) {
                    HairlineDivider()
                    ProfileRow(
                        null, "E-posta",
                        Modifier.rowClickable { openExternal(context, "mailto:${company.email}") },
                        value = company.email,
                    )
                }
                if (company.phone.isNotBlank()) {
                    HairlineDivider()
                    ProfileRow(
                        null, "Telefon",
                        Modifier.rowClickable { openExternal(context, "tel:${company.phone}") },
                        value = company.phone,
                    )
                }
            }
        }

        item(key = "developer") {
            ProfileSection("Geliştirici") {
                ProfileRow(
                    R.drawable.ic_user, developer.name,
                    Modifier.rowClickable { openWeb(context, developer.url, dark) },
                    value = developer.url,
                )
            }
        }

        item(key = "legal") {
            ProfileSection("Yasal") {
                ProfileRow(
                    R.drawable.ic_lock, "Gizlilik Politikası",
                    Modifier.rowClickable { openWeb(context, legal.privacyUrl, dark) },
                )
                HairlineDivider()
                ProfileRow(
                    R.drawable.ic_file_text, "Kullanım Koşulları",
                    Modifier.rowClickable { openWeb(context, legal.termsUrl, dark) },
                )
                HairlineDivider()
                ProfileRow(
                    R.drawable.ic_circle_help, "Destek",
                    Modifier.rowClickable { openWeb(context, legal.supportUrl, dark) },
                )
                legal.accountDeletionUrl?.let { url ->
                    HairlineDivider()
                    ProfileRow(
                        R.drawable.ic_trash_2, "Hesap silme talebi",
                        Modifier.rowClickable { openWeb(context, url, dark) },
                    )
                }
            }
        }
    }
}
