/*
 * Outcome of one photo analysis: either a parsed count or a failure message.
 */
package com.selvalix.smartaistock.ai

sealed class AiResult {
    data class Ok(val result: BoxCountResult) : AiResult()
    data class Fail(val message: String) : AiResult()
}
