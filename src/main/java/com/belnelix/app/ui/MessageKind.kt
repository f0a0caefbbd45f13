/*
 * The three kinds a message can be: error, info or success.
 */
package com.belnelix.app.ui

enum class MessageKind { Error, Info, Success }
