/*
 * Posts an activation request to a remote server and turns the HTTP status into a result or an
 * exception. The Ktor client is built once per instance through three chained configuration
 * functions: the client installs content negotiation, which registers a JSON codec that skips
 * unknown keys. activate fills an ActivationRequest with ArSessionManager's platform, package and
 * device values plus the caller's keys. The companion's sequence and server are shared mutable
 * values read on each call, so changing them affects later requests from every instance.
 */
package com.selrolix.mdk.ar.private_

import com.selrolix.SelroLixException
import com.selrolix.mdk.ar.SelroLixAR

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

    internal class ActivationClient {
        private fun configureJson(builder: JsonBuilder) {
            // Response fields that ActivationResult does not declare are skipped instead of
            // failing decoding.
            builder.ignoreUnknownKeys = true
        }

        private fun configureContentNegotiation(config: ContentNegotiationConfig) {
            config.json(Json(builderAction = ::configureJson))
        }

        private fun configureHttpClient(config: HttpClientConfig<*>) {
            config.install(ContentNegotiation, ::configureContentNegotiation)
        }

        /**
         * Created when the instance is constructed, so each ActivationClient holds its own client.
         */
        private val client: HttpClient = HttpClient(::configureHttpClient)

        /**
         * Requires a pair of DevKey and AuthKey.
         * Returns null if the request could not be sent.
         *
         * @param devKey        DevKey token
         * @param authKey       AuthKey token
         */
        suspend fun activate(
            devKey: String,
            authKey: String
        ): ActivationResult? {
            val prefix = "1347#1347#"
            val method = "Activation/Activate"
            // Only exceptions raised while sending reach the catch and give null; status codes are
            // handled below.
            val response = try {
                client.post("${server}api/${method}") {
                    contentType(ContentType.Application.Json)
                    // The version sent is the prefix followed by the current sequence; with
                    // sequence 1 the prefix is followed by "1".
                    val versionCode = "${prefix}${sequence}"
                    setBody(
                        ActivationRequest(
                            os = ArSessionManager.platformName,
                            ver = versionCode,
                            app = ArSessionManager.packageName,
                            device = ArSessionManager.androidId,
                            devKey = devKey,
                            authKey = authKey
                        )
                    )
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
            if (response.status.isSuccess()) {
                // Any 2xx status is decoded here; a body without activationKey makes decoding
                // throw instead of returning null.
                return response.body<ActivationResult>()
            } else if (response.status == HttpStatusCode.Unauthorized) {
                // On 401 the exception is thrown without shutting down SelroLixAR.
                throw SelroLixException.ActivationDenied()
            } else if (response.status == HttpStatusCode.PaymentRequired) {
                // Unlike Unauthorized, PaymentRequired also shuts down SelroLixAR before throwing.
                SelroLixAR.kill()
                throw SelroLixException.ActivationDenied()
            } else if (response.status == HttpStatusCode.UpgradeRequired) {
                throw SelroLixException.UpgradeRequired()
            }
            // Every other status, for example 500, ends here, with the method name and status text
            // in the error.
            throw SelroLixException.ServerError(method, response.status.toString())
        }

        companion object {
            var sequence = 1

            /**
             * Base address of the activation server; requests go to `<server>api/<method>`.
             */
            var server = "https://locapi.example/"
        }
    }
