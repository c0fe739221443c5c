package com.brasavex.app.model

/** 服务端的反馈条目：评分 wire 值 + 用于 CAS 的版本。 */
data class FeedbackEntry(val rating: String, val version: String)
