/*
 * Enumerates three line source kinds: MANUAL, BARCODE and AI.
 */
package com.selvalix.smartaistock.data

enum class LineSource { MANUAL, BARCODE, AI }
