/*
 * Models an authentication outcome: Ok, or Fail with a message.
 */
package com.selvalix.smartaistock.data

/** 인증 결과. */
sealed class AuthResult {
    data object Ok : AuthResult()
    data class Fail(val message: String) : AuthResult()
}
