package com.dradatia.realtimeprobability.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Form-style encoding: spaces become "+", other non-ASCII bytes percent-escaped as UTF-8.
 */
private fun String.urlEncode(): String {
    return URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
}
