/*
 * Sends asynchronous POST requests through one shared OkHttp client and reports results to a
 * callback. The init block swaps in a configured client before post can run, so requests are
 * logged with the token header redacted, use TLS-only specs and 30-second timeouts, and have
 * failures rethrown as SocketException. A 200 status yields the body, and a 401 yields an
 * Exception carrying the server's message.
 */
package co.velvomex.passenger.api

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import co.velvomex.passenger.extensions.isJson
import co.velvomex.passenger.extensions.toJson
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

object ManagerHttpRequester {

    private const val LANG = "lang"

    private const val HEADER_TOKEN = "X-PI-TOKEN"

    /**
     * Placeholder until init runs configHttpClient, which reassigns it.
     */
    private var client: OkHttpClient = OkHttpClient()

    init {
        configHttpClient()
    }

    fun post(
        url: String,
        requestBody: RequestBody,
        token: String? = null,
        listener: (ResponseBody?, Exception?) -> Unit
    ) {
        // A null token leaves out both headers; lang holds the first system locale's language
        // code, such as "en".
        val request = token?.let {
            Request.Builder()
                .url(url)
                .addHeader(HEADER_TOKEN, token)
                .addHeader(
                    LANG,
                    ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0].language
                )
                .post(requestBody)
                .build()
        } ?: Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                when (response.code) {
                    // The body is passed on unread, so the listener must consume and close it.
                    200 -> listener.invoke(response.body, null)
                    401 -> {
                        listener.invoke(
                            null,
                            Exception(response.body?.string()?.let {
                                // A JSON body such as {"mssg":"expired"} yields "expired", and a
                                // non-JSON body yields an empty message; response.message is used
                                // only when there is no body.
                                if (it.isJson()) it.toJson()["mssg"].asString else ""
                            } ?: response.message)
                        )
                    }
                    else -> response.close()
                }
            }
        })
    }

    private fun configHttpClient() {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        loggingInterceptor.redactHeader(HEADER_TOKEN)

        val clientBuilder = OkHttpClient.Builder()
        // No cleartext spec is listed, so plain http URLs are refused.
        clientBuilder.connectionSpecs(arrayListOf(ConnectionSpec.COMPATIBLE_TLS))
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS)
        clientBuilder.readTimeout(30, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS)

        // Registered first, so this logger sees the SocketException thrown by the next
        // interceptor.
        clientBuilder.addInterceptor(loggingInterceptor)
        // Any failure while proceeding is reported as a SocketException
        clientBuilder.addInterceptor(
            object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    return runCatching { chain.proceed(request) }
                        .onFailure { throw SocketException() }
                        .getOrThrow()
                }
            }
        )

        client = clientBuilder.build()
    }
}
