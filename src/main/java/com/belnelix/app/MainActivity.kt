/*
 * Builds the shared AppGraph, gives its push component a suspending notification-permission
 * requester, forwards notification taps to it and shows RootScreen. The requester launches the
 * system dialog, then waits on a deferred that the result callback completes.
 */
package com.belnelix.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.belnelix.app.core.AppGraph
import com.belnelix.app.feature.RootScreen
import kotlinx.coroutines.CompletableDeferred

/**
 * Amorce le [AppGraph] et fournit au push la demande de permission de notification
 * (Android 13+), faite a la volee quand elle est requise.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * At most one request is pending. The result callback completes it and then clears it. It
         * is shared so that a result delivered to a recreated activity still completes it.
         */
        private var permissionResult: CompletableDeferred<Boolean>? = null
    }

    /**
     * This is registered as a field initializer so that it is in place before the activity starts,
     * as the result API requires.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionResult?.complete(granted)
            permissionResult = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val graph = AppGraph.ensure(this)
        graph.push.permissionRequester = { requestNotificationPermission() }
        handleIntent(intent)
        setContent { RootScreen(graph) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        val graph = AppGraph.ensure(this)
        // On a recreation such as a rotation, the requester stays installed until the new
        // instance's onCreate replaces it.
        if (isFinishing) graph.push.permissionRequester = null
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        val value = intent?.getStringExtra("announcementId")
            ?: return
        // Removing the extra stops a recreated activity from handling the same tap again.
        intent.removeExtra("announcementId")
        // A non-numeric value reaches handleTap as null.
        val id = value.toIntOrNull()
        AppGraph.ensure(this).push.handleTap(id)
    }

    private suspend fun requestNotificationPermission(): Boolean {
        // Before Android 13 there is no runtime permission for notifications, so this counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val deferred = CompletableDeferred<Boolean>()
        // Une demande precedente encore en attente est resolue comme refusee.
        permissionResult?.complete(false)
        permissionResult = deferred
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return deferred.await()
    }
}
