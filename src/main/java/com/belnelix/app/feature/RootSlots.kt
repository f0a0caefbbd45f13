/*
 * Maps each RootContent value to the composable that fills the screen for that state, so a caller
 * can render whichever root screen the current state selects by passing it to this lambda.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val rootContentLambda: @Composable (RootContent) -> Unit =
    { target ->
        when (target) {
            // Empty draws only a full-size Box, so the screen stays filled but shows nothing.
            RootContent.Empty -> Box(modifier = Modifier.fillMaxSize())
            RootContent.Login -> {
                LoginScreen()
                }
            RootContent.ForcePassword -> {
                ForcePasswordScreen()
                }
            RootContent.Consent -> {
                ConsentScreen()
                }
            RootContent.UpdateRequired -> {
                UpdateRequiredScreen()
                }
            RootContent.Main -> {
                MainScaffold()
                }
        }
    }
