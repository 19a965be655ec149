/*
 * Runs the SDK lifecycle and its license activation. init checks its arguments, starts
 * ArSessionManager, then calls renewActivation. renewActivation reads a cached activation file
 * from the work directory and contacts the activation server once the cached time is older than
 * the renew interval. It then writes the new cache atomically and passes the decoded key to the
 * native core. shutdown disposes the native core, and kill overwrites the cache with a marker that
 * makes the next renewal throw ActivationDenied; the Settings held in memory drive hasFlag.
 */
package com.selrolix.mdk.ar

import com.selrolix.SelroLixCoreAR
import com.selrolix.SelroLixException
import com.selrolix.mdk.ar.private_.ActivationClient
import com.selrolix.mdk.ar.private_.ArSessionManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.ExperimentalTime
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import okio.use

object SelroLixAR {
    const val ROOT_DIR: String = "gipsmdk"

    private val json = Json {
        ignoreUnknownKeys = true
    }

    var isInitialized = false
        internal set


    /**
     * Epoch seconds of the last activation, taken from the cache file or the server; the starting
     * value of 0 makes the first renewal check always due.
     */
    private var activationTime = 0L

    /**
     * Replaced from the cache file or the server response; its renew interval steers
     * renewActivation and its flags answer hasFlag.
     */
    private var settings = Settings()

    val libName: String
        get() = "SelroLix Augmented Reality Development Kit"

    val libVersion: String
        get() = "1.5.6"


    /**
     * ID of "Camera FRAME"
     */
    const val FLAGS_CAMERA_FRAME = (1 shl 0).toLong()

    /**
     * Writes the marker to a temporary file and moves it into place atomically, so a reader never
     * sees a half-written cache.
     */
    internal fun kill() {
        val cfg = "${ArSessionManager.getWorkDirPath()}/gipsar.cfg"
        val tmpCfg = "${ArSessionManager.getWorkDirPath()}/tmp_gipsar.cfg"

        FileSystem.SYSTEM.sink(tmpCfg.toPath()).buffer().use { b ->
            b.writeUtf8("1\n")
            b.writeUtf8("_R3V0K3D_\n")
        }
        FileSystem.SYSTEM.atomicMove(tmpCfg.toPath(), cfg.toPath())
    }

    @OptIn(ExperimentalTime::class, ExperimentalEncodingApi::class)
    private suspend fun renewActivation(devKey: String): Boolean {
        // read old activation
        val cfg = "${ArSessionManager.getWorkDirPath()}/gipsar.cfg".toPath()
        if (FileSystem.SYSTEM.exists(cfg)) {
            FileSystem.SYSTEM.source(cfg).buffer().use { b ->
                if (b.readUtf8Line() == "1") {
                    val tmp = b.readUtf8Line()
                    if (tmp == "_R3V0K3D_") {
                        throw SelroLixException.ActivationDenied()
                    }
                    // A missing time line becomes 0, which forces a renewal below.
                    activationTime = (tmp ?: "0").toLong()
                    settings = json.decodeFromString(b.readUtf8())
                }
            }
        }

        val now = Clock.System.now()
        // Example: with the default renew of 432000 seconds, an activation cached 5 or more days
        // ago goes to the server, and a newer one skips it.
        if ((now.epochSeconds - activationTime) >= settings.renew) {
            // get keys
            val authKey = ByteArray(64)
            ArSessionManager.checkResult(SelroLixCoreAR.gipsArGetAuthenticationKey(authKey))
            val authKey64 = Base64.encode(authKey)

            // start activation
            val response = ActivationClient().activate(devKey, authKey64)
            // A null response raises no error here; control falls through to the native activation
            // check below.
            if (response != null) {
                activationTime = Clock.System.now().epochSeconds
                val data = response.settings
                // Settings missing from the response reset to defaults, so flags from the old
                // cache are dropped.
                settings = if (data != null) json.decodeFromString(data) else Settings()

                val cfg = "${ArSessionManager.getWorkDirPath()}/gipsar.cfg".toPath()
                val tmpCfg = "${ArSessionManager.getWorkDirPath()}/tmp_gipsar.cfg".toPath()

                // write new activation
                FileSystem.SYSTEM.sink(tmpCfg).buffer().use { b ->
                    b.writeUtf8("1\n")
                    b.writeUtf8("$activationTime\n")
                    b.writeUtf8(json.encodeToString(settings))
                }
                FileSystem.SYSTEM.atomicMove(tmpCfg, cfg)

                // set new activation
                val activationKey = Base64.decode(response.activationKey)
                ArSessionManager.checkResult(SelroLixCoreAR.gipsArSetActivationKey(activationKey))

                return true
            }
        }

        // Falls back to what the native core holds: a nonzero activation time returns false (no
        // renewal), and zero means activation is required.
        val act = longArrayOf(0L)
        ArSessionManager.checkResult(SelroLixCoreAR.gipsArGetActivationTime(act))
        if (act[0] != 0L) {
            return false
        }

        throw SelroLixException.ActivationRequired()
    }


    /**
     * Set app version sequence for activation
     *
     * @param version app version sequence
     */
    fun setAppVersion(version: Int) {
        ActivationClient.sequence = version
    }

    /**
     * Initialize
     *
     * @param devKey developer production key
     * @param tag optional tag
     * @param context platform context, may be null
     * @return true if the activation was renewed, false if an existing activation is still in use
     */
    suspend fun init(devKey: String, tag: String? = null, context: Any? = null): Boolean {
        if (isInitialized) {
            throw SelroLixException.AlreadyInitialized()
        }

        // Only keys shorter than 4 characters are rejected here.
        if (devKey.length < 4) {
            throw SelroLixException.InvalidArgument("devKey is not valid")
        }

        ArSessionManager.initialize(context)
        try {
            val ret = renewActivation(devKey)
            isInitialized = true
            return ret
        } catch (ex: Exception) {
            ArSessionManager.checkResult(SelroLixCoreAR.gipsArDispose())
            throw ex
        }
    }

    /**
     * Shutdown
     */
    fun shutdown() {
        assertInit()

        // Needs a prior successful init; the native core is disposed before the flag is cleared.
        ArSessionManager.checkResult(SelroLixCoreAR.gipsArDispose())
        isInitialized = false
    }

    /**
     * Check if the device is compatible with AR
     */

    suspend fun checkAvailability(context: Any? = null): Availability {
        // Does not call assertInit, so it works before init.
        return ArSessionManager.checkAvailability(context)
    }


    // assert init
    internal fun assertInit() {
        if (!isInitialized) {
            throw SelroLixException.NotInitialized()
        }
    }

    internal fun hasFlag(flag: Long): Boolean {
        // Tests bits of the current settings, e.g. flags 1 with FLAGS_CAMERA_FRAME (1) gives true,
        // flags 0 gives false.
        return (settings.flags and flag) != 0L
    }

    /**
     * Stored as JSON in the cache file; renew is in seconds (default 5 days, 432000) and flags is
     * a bitmask.
     */
    @Serializable
    data class Settings(
        val renew: Long = 5.days.inWholeSeconds,
        val flags: Long = 0L
    )
}
