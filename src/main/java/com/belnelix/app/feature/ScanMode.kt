/*
 * Public two-value choice of scan mode: Barcode or Qr.
 */
package com.belnelix.app.feature

enum class ScanMode { Barcode, Qr }
