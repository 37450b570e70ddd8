package com.sydato.rest.rest

import com.sydato.persistence.BaseSessionState
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitProvider {
    /** The REST API's base URL, ending in '/'. The host app sets it before the first service is made. */
    lateinit var baseUrl: String

    /**
     * @return a service of the REST API that sends the session's token, when there is one, as
     * "Authorization: Bearer <token>"
     */
    fun <T> newBuilderApi(service: Class<T>): T {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = BaseSessionState.getInstance().data
            val request = chain.request()
            chain.proceed(if (token.isNullOrEmpty()) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(service)
    }
}
