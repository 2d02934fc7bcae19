/*
 * One box group from the reply, with its label and count.
 */
package com.selvalix.smartaistock.ai

data class BoxGroup(val label: String, val count: Int)
