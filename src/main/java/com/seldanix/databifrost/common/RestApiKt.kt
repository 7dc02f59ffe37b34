/*
 * Builds one shared RestApi client when the file is first loaded, pointing at BASE_URL and
 * decoding replies with Gson.
 */
@file:JvmName("RestApiKt")

package com.seldanix.databifrost.common

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val ApiInstance: RestApi = Retrofit.Builder()
    .baseUrl(RestApi.BASE_URL)
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(RestApi::class.java)
