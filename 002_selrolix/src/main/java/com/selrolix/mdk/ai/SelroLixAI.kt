package com.selrolix.mdk.ai

import com.selrolix.SelroLixCoreAI
import com.selrolix.SelroLixException.ActivationDenied
import com.selrolix.SelroLixException.ActivationRequired
import com.selrolix.SelroLixException.AlreadyInitialized
import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.mdk.ai.private_.ActivationClient
import com.selrolix.mdk.ai.private_.CoreBootstrap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import okio.use

/**
 * High-level Kotlin lifecycle manager for SelroLix AI SDK.
 *
 * Handles activation state persistence, renewal logic, and initialisation
 * of the native AI engine.
 *
 * Call [init] once before use, then [shutdown] when finished.
 */
public object SelroLixAI {
    /** `true` after a successful [init] call and before [shutdown]. */
    public var isInitialized: Boolean = false
        internal set

    /** The human-readable name of the SDK library. */
    public val libName: String get() = "SelroLix Artificial Intelligence Development Kit"

    /** The current SDK version string. */
    public val libVersion: String get() {
        return "1.1.2"
    }

    /**
     * Unknown keys in cached or server settings are ignored instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }
    private var lastRenewTime = 0L
    private var settings = Settings()

    /**
     * Initialises the AI engine and performs activation renewal if needed.
     *
     * Reads the cached configuration from the work directory and only
     * requests a new activation when the renewal window has expired.
     *
     * @param devKey The developer key (minimum 4 characters).
     * @param tag    Optional tag; currently unused.
     * @param context Optional platform context passed to the core bootstrap.
     * @return `true` if a new activation was downloaded, `false` if the cached activation was still valid.
     * @throws AlreadyInitialized  if [init] was already called.
     * @throws InvalidArgument     if [devKey] is shorter than 4 characters.
     * @throws ActivationDenied    if the device has been banned (revoked).
     * @throws ActivationRequired  if no valid activation is available.
     * @throws AIException.Core    on a native SDK failure.
     */
    @Throws(
        AlreadyInitialized::class,
        InvalidArgument::class,
        ActivationDenied::class,
        ActivationRequired::class,
        AIException.Core::class,
    )
    public suspend fun init(devKey: String, tag: String? = null, context: Any? = null): Boolean {
        if (isInitialized) throw AlreadyInitialized()
        if (devKey.length < 4) throw InvalidArgument("devKey is not valid")

        // This must run first, because renewActivation reads its work directory and calls the
        // native engine.
        CoreBootstrap.init(context)
        try {
            val re = renewActivation(devKey)
            // This is set only after renewal succeeds, so a failed init can be retried.
            isInitialized = true
            return re
        } catch (e: Exception) {
            // Any failure after bootstrap disposes the native engine. If the dispose succeeds, the
            // original error is rethrown. If the dispose fails, its error replaces the original
            // one.
            val ret = SelroLixCoreAI.gipsAiDispose()
            if (ret == 0) throw e
            // The status packs two codes into one value: the high 16 bits and the low 16 bits. For
            // example, 0x00020005 gives 2 and 5.
            throw AIException.Core(
                ret shr 16,
                ret and 0xFFFF,
                SelroLixCoreAI.gipsAiGetLastErrorMessage(),
            )
        }
    }

    /** Disposes the native AI engine and resets initialisation state. */
    @Throws(AIException.Core::class)
    public fun shutdown() {
        assertInit()
        val ret = SelroLixCoreAI.gipsAiDispose()
        if (ret != 0) {
            throw AIException.Core(
                ret shr 16,
                ret and 0xFFFF,
                SelroLixCoreAI.gipsAiGetLastErrorMessage(),
            )
        }
        // This is reached only when dispose returns 0, so a failed dispose leaves the SDK marked
        // initialized.
        isInitialized = false
    }

    /** Sets the host app version used by the activation client. */
    public fun setAppVersion(version: Int) {
        ActivationClient.sequence = version
    }

    private suspend fun renewActivation(key: String): Boolean {
        val fs = FileSystem.SYSTEM
        val workDir = CoreBootstrap.workDir

        val sdkCfgPath = "${workDir.path}/$CFG_FILENAME".toPath()
        if (fs.exists(sdkCfgPath)) {
            fs.source(sdkCfgPath).buffer().use { src ->
                val header = src.readUtf8Line()
                // The file layout is the header "1", then either the revoked mark or the last
                // renew time in epoch seconds, then the settings JSON. Any other header leaves
                // lastRenewTime and settings as they already are in memory.
                if (header == "1") {
                    val line = src.readUtf8Line()
                    if (line == BANNED_MARK) throw ActivationDenied()
                    // A missing line gives 0, which forces renewal. A non-numeric line throws
                    // NumberFormatException.
                    lastRenewTime = line?.toLong() ?: 0
                    settings = json.decodeFromString<Settings>(src.readUtf8())
                }
            }
        }

        val now = Clock.System.now()
        // With the default renew of 5 days (432000 s), a renew time of 0 or one older than that
        // triggers a new activation.
        if ((now.epochSeconds - lastRenewTime) >= settings.renew) {
            val clientIdBytes = ByteArray(64)
            var ret = SelroLixCoreAI.gipsAiGetAuthenticationKey(clientIdBytes)
            if (ret != 0) {
                throw AIException.Core(
                    ret shr 16,
                    ret and 0xFFFF,
                    SelroLixCoreAI.gipsAiGetLastErrorMessage(),
                )
            }

            // 64 raw bytes encode to 88 Base64 characters.
            val clientId = Base64.encode(clientIdBytes)
            // A null result skips saving and falls back to whatever activation the native engine
            // already holds.
            val activation = ActivationClient().activate(key, clientId)?.let { r ->
                lastRenewTime = Clock.System.now().epochSeconds
                // A response without settings resets them to the defaults rather than keeping the
                // cached ones.
                settings = r.settings?.let { json.decodeFromString<Settings>(it) } ?: Settings()

                val itmCfgPath = "${workDir.path}/$CFG_TMP_FILENAME".toPath()
                val settingsStr = json.encodeToString(settings)
                // The config is written to a temp file and then moved, so a partial write never
                // replaces the existing config.
                fs.sink(itmCfgPath).buffer().use { sink ->
                    sink.writeUtf8("1\n")
                    sink.writeUtf8("${lastRenewTime}\n")
                    sink.writeUtf8(settingsStr)
                }
                FileSystem.SYSTEM.atomicMove(itmCfgPath, sdkCfgPath)
                Base64.decode(r.activationKey)
            }

            if (activation != null) {
                ret = SelroLixCoreAI.gipsAiSetActivationKey(activation)
                if (ret != 0) throw AIException.Core(
                    ret shr 16,
                    ret and 0xFFFF,
                    SelroLixCoreAI.gipsAiGetLastErrorMessage(),
                )

                return true
            }
        }

        // A stored activation time of 0 means no activation exists.
        val actTime = longArrayOf(0L)
        val ret = SelroLixCoreAI.gipsAiGetActivationTime(actTime)
        if (ret == 0) {
            if (actTime[0] != 0L) return false
            throw ActivationRequired()
        }

        throw AIException.Core(
            ret shr 16,
            ret and 0xFFFF,
            SelroLixCoreAI.gipsAiGetLastErrorMessage(),
        )
    }

    @Throws(NotInitialized::class)
    internal fun assertInit() {
        if (!isInitialized) throw NotInitialized()
    }

    /** Marks the cached activation as revoked. */
    internal fun kill() {
        val fs = FileSystem.SYSTEM
        val workDir = CoreBootstrap.workDir
        val sdkCfgPath = "${workDir.path}/$CFG_FILENAME".toPath()
        val itmCfgPath = "${workDir.path}/$CFG_TMP_FILENAME".toPath()
        fs.sink(itmCfgPath).buffer().use { sink ->
            sink.writeUtf8("1\n")
            sink.writeUtf8("$BANNED_MARK\n")
        }

        // This overwrites the whole file and drops the renew time and settings, so the next
        // renewal throws ActivationDenied.
        FileSystem.SYSTEM.atomicMove(itmCfgPath, sdkCfgPath)
    }

    public const val ROOT_DIR = "gipsmdk"
    private const val CFG_FILENAME = "gipsai.cfg"
    private const val CFG_TMP_FILENAME = "tmp_gipsai.cfg"
    private const val BANNED_MARK = "_R3V0K3D_"

    @Serializable
    public data class Settings(
        val renew: Long = 5.days.inWholeSeconds,
    )
}
