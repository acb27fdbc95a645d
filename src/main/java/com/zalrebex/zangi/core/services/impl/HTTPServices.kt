/*
 * Builds one retrofit interface on first use and sends every request through it. The caller's
 * values become form fields with nulls left out, an interceptor puts the current identity headers
 * on each call, and replies are parsed by Jackson and handed to the caller's callback on the main
 * looper. The base folder is cut from the location address only once, when the interface is built,
 * so the relative endpoint names resolve against that folder for the rest of the process.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The server requests made through retrofit: sign-in by code or password, e-mail validation,
 * location and virtual networks. They go to the folder of the engine's server addresses
 * (getUrlByType) as form posts, with the same x-access headers as ZangiHttpService's requests, and
 * answer on the given retrofit callback.
 */
object HTTPServices {

    /**
     * Keeps the generic types in these signatures free of the wildcards Kotlin can add, so
     * Retrofit sees the exact field-map and reply types it checks.
     */
    @JvmSuppressWildcards
    internal interface Api {
        /**
         * Each map entry is sent as one form field, and the relative name resolves against the
         * base folder: if the location path is a/b/loc, the base is a/b/ and this posts to
         * a/b/sign_in.
         */
        @FormUrlEncoded
        @POST("sign_in")
        fun signIn(@FieldMap fields: Map<String, String>): Call<ServiceResult<SignInResponse>>

        @FormUrlEncoded
        @POST("sign_in_by_password")
        fun signInByPassword(@FieldMap fields: Map<String, String>): Call<ServiceResult<SignInResponse>>

        @FormUrlEncoded
        @POST("validate_by_email")
        fun validateByEmail(@FieldMap fields: Map<String, String>): Call<ServiceResult<String?>?>

        @FormUrlEncoded
        @POST
        fun location(@Url url: String, @FieldMap fields: Map<String, String>): Call<ServiceResult<Map<String, String>>>

        /**
         * The network calls reply in a RequestResponse wrapper, not the ServiceResult wrapper used
         * by the sign-in calls.
         */
        @FormUrlEncoded
        @POST("virtual_network_get")
        fun getVirtualNetwork(@FieldMap fields: Map<String, String>): Call<RequestResponse<VirtualNetwork>>

        @FormUrlEncoded
        @POST("virtual_network_join")
        fun joinVirtualNetwork(@FieldMap fields: Map<String, String>): Call<RequestResponse<VirtualNetwork>>

        @FormUrlEncoded
        @POST("virtual_network_leave")
        fun leaveVirtualNetwork(@FieldMap fields: Map<String, String>): Call<RequestResponse<LeaveVirtualNetwork>>
    }

    /**
     * Kotlin's lazy builds this once, even if two threads reach it together, and the engine's
     * addresses must be readable by the first request.
     */
    private val api: Api by lazy {
        val location = ZangiWrapper.getUrlByType(UrlType.LOCATION.ordinal)
        // The interceptor reads the stored token and prefix again for every request, so a token
        // saved after sign-in applies without rebuilding the client. Null values go out as empty
        // headers, and header() replaces any header of the same name.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = Engine.getInstance().getServicesH().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
            chain.proceed(chain.request().newBuilder()
                    .header("x-access-number", PhoneUtils.getDisplayName() ?: "")
                    .header("x-access-prefix", ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal) ?: "")
                    .header("x-access-token", token ?: "")
                    .build())
        }.build()
        // Reply fields that the model classes lack are ignored instead of failing the parse.
        val mapper = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        // The base keeps everything up to and including the last '/', and Retrofit requires that
        // trailing slash. An address with no '/' gives an empty base, which baseUrl rejects.
        Retrofit.Builder()
                .baseUrl(location.substring(0, location.lastIndexOf('/') + 1))
                .client(client)
                // Replies reach the screens on the main thread, as Retrofit's Android platform delivers them.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build()
                .create(Api::class.java)
    }

    /** The named values that are present, as form fields. */
    private fun fields(vararg pairs: Pair<String, String?>): Map<String, String> {
        // A LinkedHashMap keeps the fields in the order they were passed, so the form body follows
        // that order.
        val map = LinkedHashMap<String, String>()
        for ((key, value) in pairs) {
            // A null value leaves the field out entirely, for example a null email sends no email
            // field rather than an empty one.
            if (value != null) map[key] = value
        }
        return map
    }

    /** Signs in with the code sent to the number or e-mail (token). Always over HTTP. */
    fun requestSignIn(phone: String?, countryPhoneCode: String?, sub: String?, spredId: String?, platform: String?, email: String?,
                      osVer: String?, timezone: String?, deviceId: String?, pushToken: String?, token: String?, signature: String?,
                      useRTMP: Boolean, callback: Callback<ServiceResult<SignInResponse>>) {
        // enqueue returns at once, and the reply or failure comes later through the callback
        // executor on the main thread.
        api.signIn(fields("phone" to phone, "countryPhoneCode" to countryPhoneCode, "sub" to sub, "spredId" to spredId,
                "platform" to platform, "email" to email, "osVer" to osVer, "timezone" to timezone, "deviceId" to deviceId,
                "pushToken" to pushToken, "token" to token, "signature" to signature)).enqueue(callback)
    }

    /** Signs in with the number (or e-mail) and password. Always over HTTP. */
    fun requestSignInByPassword(phone: String?, email: String?, password: String?, deviceId: String?, brand: String?, os: String?,
                                osVersion: String?, appVersion: String?, language: String?, platform: String?, pushToken: String?,
                                useRTMP: Boolean, callback: Callback<ServiceResult<SignInResponse>>) {
        api.signInByPassword(fields("phone" to phone, "email" to email, "password" to password, "deviceId" to deviceId,
                "brand" to brand, "os" to os, "osVersion" to osVersion, "appVersion" to appVersion, "language" to language,
                "platform" to platform, "pushToken" to pushToken)).enqueue(callback)
    }

    /** Sends a code to the e-mail address. */
    fun requestValidateByEmail(email: String, countryCode: String, callback: Callback<ServiceResult<String?>?>) {
        // Both arguments are non-null, so both fields are always sent.
        api.validateByEmail(fields("email" to email, "countryCode" to countryCode)).enqueue(callback)
    }

    /** The country the server places the device in (countryCode). */
    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        // fields() with no pairs gives an empty form, posted to the full location address.
        api.location(ZangiWrapper.getUrlByType(UrlType.LOCATION.ordinal), fields()).enqueue(callback)
    }

    fun requestGetVirtualNetwork(networkId: String?, callback: Callback<RequestResponse<VirtualNetwork>>) {
        // A null networkId sends the request with no networkId field.
        api.getVirtualNetwork(fields("networkId" to networkId)).enqueue(callback)
    }

    fun requestJoinVirtualNetwork(networkId: String?, callback: Callback<RequestResponse<VirtualNetwork>>) {
        api.joinVirtualNetwork(fields("networkId" to networkId)).enqueue(callback)
    }

    fun requestLeaveVirtualNetwork(networkId: Long?, callback: Callback<RequestResponse<LeaveVirtualNetwork>>) {
        // The Long is sent as its decimal text, so 42 becomes "42", and null leaves the field out.
        api.leaveVirtualNetwork(fields("networkId" to networkId?.toString())).enqueue(callback)
    }
}
