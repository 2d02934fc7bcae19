package com.selvalix.smartaistock.data

/** 거래처 유형 (입고/출고/공통) */
enum class PartnerType { IN, OUT, BOTH }
