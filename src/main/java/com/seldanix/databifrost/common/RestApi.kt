/*
 * Retrofit interface for a single GET update check. Its path is resolved against BASE_URL, the
 * device and app details are sent as query parameters, and the JSON reply is decoded into
 * UpdateResponse.
 */
package com.seldanix.databifrost.common

import retrofit2.http.GET
import retrofit2.http.Query

interface RestApi {

    /**
     * Because the function is suspend, it must be called from a coroutine.
     */
    @GET("wp-json/custom/v1/check-for-update")
    suspend fun checkUpdate(
        @Query("id") id: String,
        @Query("uuid") uuid: String,
        @Query("current_version") currentVersion: String,
        @Query("device_type") deviceType: String,
        @Query("platform") platform: String,
        @Query("platform_version") platformVersion: String,
        @Query("brand") brand: String,
        @Query("model") model: String,
    ): UpdateResponse

    companion object {
        const val BASE_URL = "https://www.update-service.example/"
    }

}
