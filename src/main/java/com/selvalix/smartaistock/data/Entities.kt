/*
 * Generates random UUID strings, used as default text primary keys.
 */
package com.selvalix.smartaistock.data

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
