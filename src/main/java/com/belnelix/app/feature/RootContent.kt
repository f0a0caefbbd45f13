/*
 * Internal enum of the top-level content states to choose among.
 */
package com.belnelix.app.feature

internal enum class RootContent { Empty, Login, ForcePassword, Consent, UpdateRequired, Main }
