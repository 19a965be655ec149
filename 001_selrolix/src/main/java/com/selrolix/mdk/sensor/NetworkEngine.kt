/*
 * NetworkEngine gets a bearer token from the server and uses it on file and OData requests.
 * authenticate reuses the cached token until it is within 60 seconds of expiry. Otherwise it posts
 * the core's authentication key, the licence key and any stored credentials, and reads the expiry
 * and device id from the token payload. While activation is pending, it passes the returned key to
 * the native core. downloadFile, uploadFile and fetchResource call authenticate before each
 * request, and a status 555 response is turned into a WebApiError-based exception. licenseKey and
 * server live in the companion and must be set before the first authenticate.
 */
package com.selrolix.mdk.sensor

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.MdkException
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okio.Path

/**
 * testMode seeds pendingActivation, so a test-mode engine asks for activation on its first
 * authenticate without reading the core's activation time.
 */
internal class NetworkEngine(val testMode: Boolean) {
	var pendingActivation = testMode
	var username: String? = null
	var password: String? = null

	var deviceId: String? = null

	var accessToken: String? = null
	/**
	 * Epoch seconds taken from the token's exp claim; 0 until the first successful authenticate,
	 * so the cached token is never reused before then.
	 */
	var tokenExpiry: Long = 0
	val httpClient = HttpClient {
		configureClient()
	}

	@OptIn(ExperimentalEncodingApi::class, ExperimentalTime::class)
	@Throws(IOException::class)
	suspend fun authenticate(): String {
		val token = accessToken
		// Reuse only with more than 60 seconds left: at now=1000 a token with exp=1061 is reused,
		// while exp=1060 triggers a new request.
		if (token != null && Clock.System.now().epochSeconds + 60 < tokenExpiry) {
			return token
		}

		val appId = "1341#${SelroLixCore.gipsGetBuildNumber()}#$protocolVersion"
		val akey = ByteArray(64)
		val result: Int = SelroLixCore.gipsGetAuthenticationKey(akey)
		// A nonzero core result packs two codes, split into its high and low 16 bits; for example,
		// 0x00020005 yields 2 and 5.
		if (result != 0) {
			throw MdkException.toCoreException(result shr 16, result and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
		}

		val endpoint = "Authentication/Authenticate"
		NetworkChecks.checkConnectivity(true)

		val user = username
		val password = this.password
		// Credentials are sent only when both username and password are set; otherwise user is
		// null.
		val userInfo = if (user != null && password != null) {
			UserInfo(
				username = user,
				password = password,
			)
		} else {
			null
		}
		// A zero activation time from the core means the device was never activated, so this
		// request also asks for an activation key.
		if (!pendingActivation) {
			val v = longArrayOf(0)
			val r: Int = SelroLixCore.gipsGetActivationTime(v)
			if (r != 0) {
				throw MdkException.toCoreException(r shr 16, r and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
			}
			if (v[0] == 0L) {
				pendingActivation = true
			}
		}
		// The companion licenseKey must be assigned before authenticate, or the call stops here
		// before any network traffic.
		val devKey = licenseKey ?: throw SelroLixException.NotInitialized()

		// Only a failure of the request itself counts as a network error (ServerUnreachable
		// leads to the offline fallback); core errors and a missing dev key are reported as such.
		val response = try {
			httpClient.post(
				urlString = "${server}api/$endpoint",
				argument = AuthenticationRequest(
					ver = appId,
					app = SdkEnvironment.packageName,
					device = SdkEnvironment.deviceId,
					devKey = devKey,
					authKey = Base64.encode(akey),
					requestActivation = pendingActivation,
					user = userInfo,
				),
			)
		} catch (ex: Exception) {
			throw SdkEnvironment.toNetworkException(ex)
		}

		if (!response.status.isSuccess()) {
			// the server reports application errors with status 555 and a WebApiError body
			if (response.status.value == 555) {
				val error = response.body<WebApiError>()
				throw MdkException.toNetworkException(error.code, error.message)
			}
			// A 402 status also calls SelroLix.kill before reporting the denial, unlike 401 and
			// 403.
			if (response.status == HttpStatusCode.Forbidden || response.status == HttpStatusCode.Unauthorized) {
				throw SelroLixException.ActivationDenied()
			}
			if (response.status == HttpStatusCode.PaymentRequired) {
				SelroLix.kill()
				throw SelroLixException.ActivationDenied()
			}
			if (response.status == HttpStatusCode.UpgradeRequired) {
				throw SelroLixException.UpgradeRequired()
			}
			throw SelroLixException.ServerError(endpoint, response.status.toString())
		}

		// Every exception in this block, including the core error below, is rethrown wrapped as
		// ActivationFailed.
		try {
			val apiToken = response.body<AuthenticationResult>()
			val token = apiToken.token
			// The token must have exactly three dot-separated segments; the middle one is URL-safe
			// base64 JSON that must hold a numeric exp.
			val parts = token.split(".")

			if (parts.size != 3) {
				throw SelroLixException.ActivationFailed()
			}

			val payloadJson = urlBase64.decode(parts[1]).decodeToString()
			val payload = Json.parseToJsonElement(payloadJson).jsonObject
			val encodedTime = payload["exp"]?.jsonPrimitive?.longOrNull ?: throw SelroLixException.ActivationFailed()

			// The token is cached before the activation key is applied, so if the core rejects the
			// key, the token stays cached and pendingActivation stays true.
			tokenExpiry = encodedTime
			deviceId = payload["dev"]?.jsonPrimitive?.content
			accessToken = token

			if (pendingActivation) {
				val lock = apiToken.key
				val key = Base64.decode(lock)
				val code: Int = SelroLixCore.gipsSetActivationKey(key)
				if (code == 0) {
					// all done, ready to go
					pendingActivation = false
				} else {
					throw MdkException.toCoreException(code shr 16, code and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
				}
			}
			return token
		} catch (ex: Exception) {
			throw SelroLixException.ActivationFailed(ex)
		}
	}

	/**
	 * The reified T lets the ContentNegotiation JSON serializer installed in configureClient
	 * encode argument as the request body.
	 */
	private suspend inline fun <reified T> HttpClient.post(urlString: String, argument: T): HttpResponse {
		return post {
			method = HttpMethod.Post
			url(urlString)
			contentType(ContentType.Application.Json)
			setBody(argument)
		}
	}

	/**
	 * Streams a 200 body into temporaryFile; returns the status and the X-Metadata header.
	 */
	suspend fun downloadFile(baseUrl: String, requestPath: String, temporaryFile: Path, block: (URLBuilder, URLBuilder) -> Unit): HttpStatusResult {
		NetworkChecks.checkConnectivity(true)
		val token: String = authenticate()
		val url = "$baseUrl/$requestPath"

		val statement: HttpStatement = httpClient.prepareGet(url) {
			bearerAuth(token)
			// block receives URL builders and can add path segments or query parameters to the
			// base URL.
			url(block)
		}

		try {
			return statement.execute { response ->
				DownloadToFile(requestPath, temporaryFile).download(response)
			}
		} catch (e: SelroLixException) {
			throw e
		} catch (e: IOException) {
			throw e
		} catch (e: Exception) {
			throw SdkEnvironment.toNetworkException(e)
		}
	}

	/**
	 * A non-success status is only logged and the call returns normally; request exceptions reach
	 * the caller without mapping.
	 */
	suspend fun uploadFile(fileName: String, data: ByteArray) {
		val token: String = authenticate()
		val response = httpClient.submitFormWithBinaryData(
			url = "${server}api/Mobile/Store",
			formData = formData {
				append("file", data,
					Headers.build {
						append(HttpHeaders.ContentDisposition, """form-data; name="file"; filename="$fileName"""")
					},
				)
			}
		) {
			bearerAuth(token)
		}
		if (!response.status.isSuccess()) {
			Logger.error("Failed to send file $fileName: ${response.status}")
		}
	}

	/**
	 * The default block leaves the URL untouched, and the base becomes the server address followed
	 * by odata.
	 */
	suspend fun fetchOData(requestPath: String, block: (URLBuilder, URLBuilder) -> Unit = { _, _ -> }): HttpResponse {
		return fetchResource("${server}odata", requestPath, block)
	}

	suspend fun fetchResource(baseUrl: String, requestPath: String, block: (URLBuilder, URLBuilder) -> Unit): HttpResponse {
		NetworkChecks.checkConnectivity(true)
		val token: String = authenticate()
		val response = try {
			val url = "$baseUrl/$requestPath"
			val statement: HttpStatement = httpClient.prepareGet(url) {
				bearerAuth(token)
				url(block)
			}
			statement.execute()
		} catch (e: Exception) {
			throw SdkEnvironment.toNetworkException(e)
		}

		// Only a 2xx response is returned, with its body still unread, for the caller to consume.
		if (!response.status.isSuccess()) {
			// the server reports application errors with status 555 and a WebApiError body
			if (response.status.value == 555) {
				val error = response.body<WebApiError>()
				throw MdkException.toNetworkException(error.code, error.message)
			}
			throw SelroLixException.ServerError(requestPath, response.status.toString())
		}
		return response
	}

	companion object {
		@OptIn(ExperimentalEncodingApi::class)
		val urlBase64: Base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
		/**
		 * The shared instance is built in test mode, so its first authenticate requests
		 * activation.
		 */
		val defaultInstance: NetworkEngine = NetworkEngine(true)
		var lastResult = false
		var licenseKey: String? = null
		var protocolVersion: Int = 1
		var sequence = 0
		@JvmField var offlineMode = false

		/** Base address of every server call, ending in '/'; a run can point it elsewhere. */
		const val defaultServer = "https://locapi.service.example/"
		var server = defaultServer

		private fun JsonBuilder.configureJson() {
			// Unknown keys are ignored, so extra fields in server responses do not make decoding
			// fail.
			ignoreUnknownKeys = true
		}

		private fun HttpClientConfig<*>.configureClient() {
			install(ContentNegotiation) {
				json(Json { configureJson() })
			}
			// The client advertises deflate and gzip and decompresses response bodies sent with
			// either encoding.
			install(ContentEncoding) {
				deflate()
				gzip()
			}
		}
	}
}
