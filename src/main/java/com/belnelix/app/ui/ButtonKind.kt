package com.belnelix.app.ui

/** Button appearance kinds. */
enum class ButtonKind { Primary, Secondary, Destructive, OnDark }
