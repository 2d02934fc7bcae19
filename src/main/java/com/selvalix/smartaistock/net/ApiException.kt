package com.selvalix.smartaistock.net

/** 서버 에러 응답. 상태 코드 + 서버 메시지. */
class ApiException(val status: Int, message: String) : Exception(message)
