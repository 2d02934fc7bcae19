/*
 * Parsed count: the box total, the per-group counts and the model's one-line note.
 */
package com.selvalix.smartaistock.ai

data class BoxCountResult(val total: Int, val groups: List<BoxGroup>, val note: String)
