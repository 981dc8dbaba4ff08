package com.dradatia.realtimeprobability.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The one HTTP client of the app. Every call goes to baseUrl; a run points it at another server
 * (such as the stand-in backend on this machine) by setting it before the first request.
 */
object ApiClient {
    var baseUrl = "https://odds.example"

    /** Unknown keys are skipped, so newer server fields do not break older clients. */
    val json = Json { ignoreUnknownKeys = true }
    val http = OkHttpClient()

    suspend fun get(path: String, token: String? = null): String = call(path, token, "GET", null)

    suspend fun post(path: String, body: JsonObject, token: String? = null): String =
        call(path, token, "POST", body.toString().toRequestBody(JSON_TYPE))

    suspend fun put(path: String, body: JsonObject, token: String? = null): String =
        call(path, token, "PUT", body.toString().toRequestBody(JSON_TYPE))

    /** A non-2xx answer throws ApiException with the status and the body as the server sent it. */
    private suspend fun call(path: String, token: String?, method: String, body: RequestBody?): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(baseUrl + path).method(method, body)
            token?.let { request.header("Authorization", "Bearer $it") }
            http.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(response.code, text)
                text
            }
        }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
}

class ApiException(val statusCode: Int, val responseBody: String) : Exception("http_$statusCode")
