/*
 * Posts an activation request for this app and device to the configured server, then turns the
 * reply status into a decoded ActivationResult or an exception. CoreBootstrap.init must run first.
 * Otherwise reading its unset fields fails inside the try, and the call returns null.
 */
package com.selrolix.mdk.ai.private_

import com.selrolix.SelroLixException
import com.selrolix.mdk.ai.SelroLixAI

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

internal class ActivationClient {
    /**
     * Unknown fields in replies are ignored, so extra fields from the server do not break
     * decoding.
     */
    val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
            })
        }
    }

    suspend fun activate(devKey: String, authKey: String): ActivationResult? {
        val endpoint = "Activation/Activate"
        // Only failures while sending the request are swallowed; status errors propagate.
        val response = try {
            // The URL is server plus api/ plus endpoint, so server must end with a slash.
            client.post("${server}api/$endpoint") {
                contentType(ContentType.Application.Json)
                setBody(
                    ActivationRequest(
                        ver = "1235#1235#${sequence}",
                        app = CoreBootstrap.packageName,
                        device = CoreBootstrap.androidId,
                        devKey = devKey,
                        authKey = authKey
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Null means no response was obtained, while any received non-success status throws
            // instead.
            return null
        }
        return if (response.status.isSuccess()) {
            response.body<ActivationResult>()
        } else when (response.status) {
            HttpStatusCode.Unauthorized -> {
                throw SelroLixException.ActivationDenied()
            }
            HttpStatusCode.PaymentRequired -> {
                // A 402 also calls SelroLixAI.kill() before throwing the same denial as a 401.
                SelroLixAI.kill()
                throw SelroLixException.ActivationDenied()
            }
            HttpStatusCode.UpgradeRequired -> throw SelroLixException.UpgradeRequired()
            else -> throw SelroLixException.ServerError(endpoint, response.status.toString())
        }
    }
    companion object {
        /**
         * Appended after the fixed prefix of the ver field in every request.
         */
        var sequence: Int = 1
        /** Base address of the activation server, ending with a slash. */
        var server: String = "https://api.activation.example/"
    }
}
