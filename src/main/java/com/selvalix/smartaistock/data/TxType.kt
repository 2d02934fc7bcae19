/*
 * Two kinds a record can take: IN or OUT.
 */
package com.selvalix.smartaistock.data

enum class TxType { IN, OUT }
