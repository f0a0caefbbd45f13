/*
 * Private value type that pairs an Int icon with a title and text.
 */
package com.belnelix.app.feature

private data class Point(
    val icon: Int,
    val title: String,
    val text: String
)
