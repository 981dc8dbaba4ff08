/*
 * Fetches bootstrap and snapshot data with ApiClient.get and decodes each body with ApiClient.json
 * into its response type; snapshot builds its query string first.
 */
package com.dradatia.realtimeprobability.data

object OddsApi {
    suspend fun bootstrap(): BootstrapResponse =
        ApiClient.json.decodeFromString(BootstrapResponse.serializer(), ApiClient.get("/v1/bootstrap"))

    suspend fun snapshot(projectId: String, matchSlug: String? = null): SnapshotResponse {
        val params = buildList {
            add("competition=${projectId.urlEncode()}")
            // A null or blank slug is left out, so the query is only competition=<encoded id>.
            matchSlug?.takeIf { it.isNotBlank() }?.let { add("matchSlug=${it.urlEncode()}") }
        }.joinToString("&")
        return ApiClient.json.decodeFromString(
            SnapshotResponse.serializer(),
            ApiClient.get("/v1/snapshot?$params"),
        )
    }
}
