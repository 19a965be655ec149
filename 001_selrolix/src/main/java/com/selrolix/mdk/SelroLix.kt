package com.selrolix.mdk

import android.content.Context
import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException.ActivationDenied
import com.selrolix.SelroLixException.ActivationRequired
import com.selrolix.SelroLixException.AlreadyInitialized
import com.selrolix.SelroLixException.InvalidArgument
import com.selrolix.SelroLixException.InvalidContext
import com.selrolix.SelroLixException.InvalidLicense
import com.selrolix.SelroLixException.NotInitialized
import com.selrolix.SelroLixException.ServerError
import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.sensor.AppInfo
import com.selrolix.mdk.sensor.MetricsCache
import com.selrolix.mdk.sensor.BleTelemetryOptions
import com.selrolix.mdk.sensor.DeviceInfo
import com.selrolix.mdk.sensor.SensorFilePlayer
import com.selrolix.mdk.sensor.SafeFiles
import com.selrolix.mdk.sensor.HandshakeRequest
import com.selrolix.mdk.sensor.HandshakeResult
import com.selrolix.mdk.sensor.NetworkChecks
import com.selrolix.mdk.sensor.SensorSource
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.TestingOptions
import com.selrolix.mdk.sensor.TestHarness
import com.selrolix.mdk.sensor.ThrottlingStore
import com.selrolix.mdk.sensor.ThrottlingOptions
import com.selrolix.mdk.sensor.ThrottlingState
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.TraceOptions
import com.selrolix.mdk.sensor.UsageLogger
import com.selrolix.mdk.sensor.UploadConfig
import com.selrolix.mdk.sensor.WebApiError
import com.selrolix.mdk.util.ZipFile
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.random.Random

object SelroLix {

    /**
     * Returns the name of the library
     */
    val libName: String
        get() = "SelroLix Mobile Development Kit"

    /**
     * Returns the release version of the library
     */
    val libVersion: String
        get() = "3.7.0"

    var isInitialized: Boolean = false
        internal set

    var deviceId: String? = null
        internal set

    var defaultScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
        internal set

    @Suppress("MemberVisibilityCanBePrivate")
    const val ROOT_DIR = "gipsmdk"

    // Marker written in place of the device id when the activation has been revoked
    private const val CFG_KILLED = "_R3V0K3D_"

    internal var resources: Map<String, ResourceBundle>? = null
    internal var properties: Map<String, String>? = null
    private var sensorFile: SensorFilePlayer? = null
    internal var mockLocation: MockLocation? = null
    internal var isBackgroundModeEnabled: Boolean = false
    internal var diagnosticLogger: ((String) -> Unit)? = null

    internal var license = License()
    internal var options = Options()

    /**
     * Initializes the library with the developer key and the application context, then activates it.
     *
     * @param devKey Developer key
     * @param tag Optional tag
     * @param context Android Context
     * @throws InvalidContext
     * @throws InvalidArgument
     * @throws AlreadyInitialized
     * @throws ActivationDenied
     * @throws ActivationRequired
     */
    @Throws(MdkException::class, CancellationException::class)
    suspend fun init(devKey: String, tag: String? = null, context: Any? = null): Boolean {
        if (isInitialized) throw AlreadyInitialized()
        if (devKey.length < 4) throw InvalidArgument("devKey is not valid")

        // Each init gets a new scope.
        defaultScope = CoroutineScope(Dispatchers.Default)

        SdkEnvironment.initialize(context)

        // SdkEnvironment.initialize receives the context before this type check. No cleanup is needed
        // on failure because the core has not been initialized yet.
        if (context !is Context) {
            throw InvalidContext()
        }

        SelroLixCore.gipsInit(context, SdkEnvironment.getWorkDirPath()).chk()
        // The core is initialized from here, so a failure disposes it as the later ones do.
        try {
            SelroLixCore.gipsSetEventListener(CoreEventListener).chk()
            SpatialManager.init()
            DeferredTracker.init()
        } catch (e: Exception) {
            disposeCore()
            throw e
        }

        // The cached access token is dropped only when a different key was stored earlier. On the
        // first init NetworkEngine.licenseKey is null, the comparison yields null, and null == false is
        // false, so the token is kept.
        if (NetworkEngine.licenseKey?.let { it == devKey } == false) {
            NetworkEngine.defaultInstance.accessToken = null
        }

        NetworkEngine.licenseKey = devKey
        SensorSource.deferredMask = 0

        // From here on, any failure disposes the core and rethrows. isInitialized stays false, so
        // init can be called again.
        try {
            deleteTemporaryFiles()
            removeStaleFiles()

            val activated = renewActivation(true, tag)
            // A pending test failure is raised only while a test config is active. It is cleared
            // first, so it fires only once.
            if (TestHarness.config != null) {
                TestHarness.initException?.let {
                    TestHarness.initException = null
                    throw TestHarness.parseException(it)
                }
            }
            // Initialization succeeds even when activation returns false because the library is
            // throttled or the server is unreachable.
            isInitialized = true
            return activated
        } catch (e: Exception) {
            disposeCore()
            throw e
        }
    }

    /**
     * Releases all the resources used by the library.
     */
    @Throws(MdkException::class)
    fun shutdown() {
        // If disposeCore throws, isInitialized stays true.
        Feature.assertIdle()
        Logger.writeLog('A', 16, "SelroLix.shutdown()", false)
        disposeCore()
        isInitialized = false
    }

    /**
     * Sets the username and password used by the next [SelroLix.requestAuthentication], resetting the current access token.
     *
     * @param username
     * @param password
     * @throws InvalidArgument
     * @see SelroLix.resetUser
     * @see SelroLix.requestAuthentication
     */
    fun setUser(username: String, password: String) {
        if (username.isBlank()) throw InvalidArgument("username cannot be blank")
        if (password.isBlank()) throw InvalidArgument("password cannot be blank")
        Logger.writeLog('A', 16, "SelroLix.setUser($username, ***)", false)
        NetworkEngine.defaultInstance.let {
            it.username = username
            it.password = password
            it.accessToken = null // reset access token to force authentication
        }
    }

    /**
     * Resets the username and password values stored inside the library.
     *
     * @see SelroLix.setUser
     */
    fun resetUser() {
        Logger.writeLog('A', 16, "SelroLix.resetUser()", false)
        NetworkEngine.defaultInstance.let {
            it.username = null
            it.password = null
            it.accessToken = null // reset access token to force authentication
        }
    }

    /**
     * Renews the activation of the library on the server.
     *
     * @throws NotInitialized
     * @throws ActivationDenied
     * @throws ActivationRequired
     */
    @Throws(MdkException::class)
    suspend fun requestAuthentication(): Boolean {
        assertInit()
        Logger.writeLog('A', 16, "SelroLix.requestAuthentication()", false)
        return renewActivation(false)
    }

    /**
     * Sets the configuration profile used by the library.
     * This works only for activations allowed to change the profile.
     *
     * @param name Name of the profile to use
     * @see SelroLix.resetProfile
     */
    fun setProfile(name: String) {
        Feature.assertIdle()
        // When the license does not allow this, the call is silently ignored.
        if (license.changeProfile) {
            Logger.writeLog('A', 16, "SelroLix.setProfile($name)", false)
            // profile configuration parameter key
            SelroLixCore.gipsSetConfigParameter(-2065428995, name).chk()
        }
    }

    /**
     * Resets the configuration profile to the default one.
     *
     * @see SelroLix.setProfile
     */
    fun resetProfile() {
        Feature.assertIdle()
        if (license.changeProfile) {
            Logger.writeLog('A', 16, "SelroLix.resetProfile()", false)
            // profile configuration parameter key
            SelroLixCore.gipsSetConfigParameter(-2065428995, null).chk()
        }
    }

    @Throws(MdkException::class)
    fun setConfigParameter(key: Int, value: String?) {
        Feature.assertIdle()

        Logger.writeLog('A', 16, "SelroLix.setConfigParameter($key, $value)", false)
        SelroLixCore.gipsSetConfigParameter(key, value).chk()
    }

    /**
     * Enables or disables the offline mode of the library.
     *
     * @param enabled Enables or disables the offline mode
     */
    fun setOfflineMode(enabled: Boolean) {
        Logger.writeLog('A', 16, "SelroLix.setOfflineMode($enabled)", false)
        NetworkEngine.offlineMode = enabled
    }

    /**
     * Configures the library for using its internal services in background.
     * This will work only for activations enabled to use this feature.
     *
     * @param enabled Enables or disables the background mode
     */
    fun setBackgroundMode(enabled: Boolean) {
        Feature.assertIdle()
        // Ignored without the background-mode license, so the flag keeps its previous value.
        if (license.backgroundMode) {
            Logger.writeLog('A', 16, "SelroLix.setBackgroundMode($enabled)", false)
            isBackgroundModeEnabled = enabled
        }
    }

    /**
     * Sets a sensors file to be read in place of the sensor devices.
     *
     * @param filename The absolute filename of a sensors file
     * @param mockLocation Optional location associated with the sensors file
     * @param fastForward Enables or disables the fast forward mode
     * @throws InvalidArgument
     * @throws NotInitialized
     * @see SelroLix.resetSensorFile
     */
    @Throws(MdkException::class)
    fun setSensorFile(filename: String, mockLocation: Location? = null, fastForward: Boolean = false) {
        assertInit()
        // Ignored without the sensor-file license. The file is checked only for existence.
        if (license.sensorFile) {
            if (filename.isBlank()) throw InvalidArgument("filename cannot be blank")
            if (!FileSystem.SYSTEM.exists(filename.toPath())) throw InvalidArgument("file $filename not found")
            Logger.writeLog('A', 16, "SelroLix.setSensorFile($filename, $fastForward)", false)
            sensorFile = SensorFilePlayer(filename, mockLocation, fastForward)
        }
    }

    /**
     * Uses the sensor devices for reading the measurements.
     *
     * @throws NotInitialized
     * @see SelroLix.setSensorFile
     */
    @Throws(MdkException::class)
    fun resetSensorFile() {
        assertInit()
        if (license.sensorFile) {
            Logger.writeLog('A', 16, "SelroLix.resetSensorFile()", false)
            sensorFile = null
        }
    }

    /**
     * Sets a mock location.
     * This works only for activations allowed to use mock locations.
     *
     * @param location
     * @throws NotInitialized
     * @see SelroLix.resetMockLocation
     */
    fun setMockLocation(location: Location) {
        assertInit()
        // Ignored without the mock-location license.
        if (license.mockLocation) {
            Logger.writeLog('A', 16, "SelroLix.setMockLocation(${location.longitude}, ${location.latitude})", false)
            mockLocation = MockLocation(location)
        }
    }

    /**
     * Resets the mock location value.
     *
     * @throws NotInitialized
     * @see SelroLix.setMockLocation
     */
    fun resetMockLocation() {
        assertInit()
        if (license.mockLocation) {
            Logger.writeLog('A', 16, "SelroLix.resetMockLocation()", false)
            mockLocation = null
        }
    }

    @Throws(MdkException::class)
    fun resetThrottling(code: String? = null) {
        assertInit()
        // Without a throttling config this does nothing. A matching code, including null against
        // null, resets the state. A wrong code throws only when a code is required; otherwise it
        // is silently ignored.
        ThrottlingStore.config?.let { t ->
            if (t.resetCode == code) {
                ThrottlingStore.state = ThrottlingState()
            } else if (t.resetCodeRequired) throw InvalidArgument("Invalid reset code")
        }
    }

    fun setAppVersion(version: Int) {
        NetworkEngine.protocolVersion = version
    }

    /**
     * Returns the available resource bundles for the imported resources.
     *
     * @return The map of resource bundles
     */
    @Throws(MdkException::class)
    fun getResourceBundles(): Map<String, ResourceBundle> {
        assertInit()
        // The scan of the root directory is cached until disposeCore clears it.
        return resources ?: FileSystem.SYSTEM
            .list(SdkEnvironment.getWorkDirPath().toPath())
            .filter { it.isResourceFile() }
            .associate { it.toResourceBundleEntry() }
            .also { resources = it }
    }

    /**
     * Returns the resource bundle corresponding to the specified name, or null
     * if the resource bundle was not found.
     *
     * @param name Name of the resource bundle to be retrieved
     * @return The requested resource bundle
     */
    @Throws(MdkException::class)
    fun getResourceBundle(name: String): ResourceBundle? {
        assertInit()
        return getResourceBundles()[name]
    }

    /**
     * Returns a property of the resource files or null if the property is not found.
     *
     * @param name Property name
     * @return The value of the property or null
     */
    @Throws(MdkException::class)
    fun getResourceString(name: String): String? {
        assertInit()
        // This stays null until a "properties" setting has been applied.
        return properties?.get(name)
    }

    /**
     * Requests the beta versions of the resource files.
     */
    fun enableBetaContent() {
        options.beta = true
    }

    /**
     * Sets a listener for obtaining diagnostic logs.
     *
     * NOTE: Using this feature requires an activation with the diagnostic log enabled.
     *
     * @throws InvalidLicense
     */
    @Throws(MdkException::class)
    fun setDiagnosticLogger(logger: (String) -> Unit) {
        assertInit()
        if (!license.diagnostic) throw InvalidLicense()
        diagnosticLogger = logger
    }

    fun isNetworkConnected(): Boolean = SdkEnvironment.hasInternet()

    fun setDeferredFeatures(list: List<FeatureRequest.Type>) {
        assertInit()
        // Feature types are OR-ed into a bit mask, so [WIFI, GNSS] gives 0x40 or 0x100 = 0x140.
        // Duplicates change nothing and an empty list gives 0. Any other type throws before the
        // assignment, leaving the previous mask in place.
        SensorSource.deferredMask = list
            .fold(0) { acc, type ->
                acc or when (type) {
                    FeatureRequest.Type.BLUETOOTH_LE -> 0x80
                    FeatureRequest.Type.WIFI -> 0x40
                    FeatureRequest.Type.GNSS -> 0x100
                    else -> throw IllegalArgumentException()
                }
            }
    }

    internal fun tearDown() {
        deviceId = null
        NetworkEngine.defaultInstance.let {
            it.accessToken = null
            it.tokenExpiry = 0L
            it.username = null
            it.password = null
            it.deviceId = null
        }
        NetworkEngine.server = NetworkEngine.defaultServer
        MetricsCache.sessionPacketCount = 0
        MetricsCache.totalPacketCount = 0
        MetricsCache.cutoffMillis = 0L
        MetricsCache.keyToId.clear()
        MetricsCache.entries.clear()
    }

    internal fun assertInit() {
        if (!isInitialized) throw NotInitialized()
    }

    /**
     * Marks the activation as revoked in the library configuration file.
     */
    internal fun kill() {
        val fs = FileSystem.SYSTEM
        val cfgPath = (SdkEnvironment.getWorkDirPath() + "/gipsmdk.cfg").toPath()
        val tmpPath = (SdkEnvironment.getWorkDirPath() + "/tmp_gipsmdk.cfg").toPath()
        // The file is written to a temporary path and moved atomically, so a reader never sees a
        // half-written cfg. The layout matches what renewActivation reads.
        fs.sink(tmpPath).buffer().use {
            it.writeUtf8("1\n")
            it.writeUtf8("$CFG_KILLED\n")
            it.writeUtf8("0\n")
        }
        FileSystem.SYSTEM.atomicMove(tmpPath, cfgPath)
    }

    /**
     * Performs the handshake with the server and applies the returned configuration,
     * model calibration and settings. When the server cannot be reached, the previous
     * activation and stored settings are used.
     *
     * @param updateResources Whether the resource files must be updated
     * @param tag Optional tag sent with the handshake
     * @return true if the handshake succeeded
     * @throws ServerError
     * @throws ActivationDenied
     * @throws ActivationRequired
     */
    @OptIn(ExperimentalEncodingApi::class)
    internal suspend fun renewActivation(
        updateResources: Boolean,
        tag: String? = null
    ): Boolean {
        // While throttled, neither the network nor the cfg files are touched.
        if (ThrottlingStore.isSyncDue()) return false

        val fs = FileSystem.SYSTEM
        var settingsVersion = 0u
        var firstLaunchInfo: String? = null
        val corePath = (SdkEnvironment.getWorkDirPath() + "/gipscore.cfg").toPath()
        val mdkPath = (SdkEnvironment.getWorkDirPath() + "/gipsmdk.cfg").toPath()
        val mdkTmpPath = (SdkEnvironment.getWorkDirPath() + "/tmp_gipsmdk.cfg").toPath()

        try {
            // gipsmdk.cfg: format marker, device id, settings version, JSON settings
            if (!fs.exists(mdkPath)) {
                // First-launch info is sent only when no cfg file exists yet.
                firstLaunchInfo = SdkEnvironment.readSensorData()
            } else {
                // The file is read only when its first line is "1". Otherwise deviceId keeps its
                // current value and settingsVersion stays 0. A version line that is not numeric
                // throws NumberFormatException, which the ServerUnreachable fallback below does
                // not catch.
                fs.source(mdkPath).buffer().use { s ->
                    if (s.readUtf8Line() == "1") {
                        deviceId = s.readUtf8Line()
                        // kill() writes this marker. Once it is present, every later activation is
                        // refused before any network call.
                        if (deviceId == CFG_KILLED) throw ActivationDenied()
                        settingsVersion = s.readUtf8Line()?.toUInt() ?: 0u
                    }
                }
            }

            val versionName = "${SelroLixCore.gipsGetVersion()}#${SelroLixCore.gipsGetBuildNumber()}"
            // The core returns the version through a one-element out array.
            val cfgVersion = IntArray(1).also {
                SelroLixCore.gipsGetConfigurationVersion(it).chk()
            }[0].toUInt()
            val modelVersion = IntArray(1).also {
                SelroLixCore.gipsGetModelCalibrationVersion(it).chk()
            }[0].toUInt()

            val client = NetworkEngine.defaultInstance
            val endpoint = "Mobile/Handshake"
            val handshakeRequest = HandshakeRequest(
                AppInfo(verCore = versionName, osVersion = SdkEnvironment.sdkVersion, tag = tag),
                DeviceInfo(
                    SdkEnvironment.deviceId,
                    SdkEnvironment.deviceModel,
                    SdkEnvironment.deviceManufacturer,
                    firstLaunchInfo
                ),
                cfgVersion,
                settingsVersion,
                modelVersion
            )

            NetworkChecks.checkConnectivity(true)
            val token = client.authenticate()

            val response = try {
                client.httpClient.post("${NetworkEngine.server}api/$endpoint") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(token)
                    setBody(handshakeRequest)
                }
            } catch (e: Exception) {
                throw SdkEnvironment.toNetworkException(e)
            }

            if (!response.status.isSuccess()) {
                // Status 555 carries a WebApiError body, which is mapped by its code. Other
                // failing statuses become ServerError.
                if (response.status.value == 555) {
                    val error = response.body<WebApiError>()
                    throw MdkException.toNetworkException(error.code, error.message)
                }
                throw ServerError(endpoint, response.status.toString())
            }

            val handshakeResult = response.body<HandshakeResult>()
            // Configuration version 0 from the server means the configuration is dropped: the file
            // is deleted and reloaded only if one was loaded. A non-zero version with a null
            // payload keeps the current configuration.
            if (handshakeResult.configVersion == 0u) {
                if (cfgVersion != 0u) {
                    fs.delete(corePath)
                    SelroLixCore.gipsReloadConfiguration().chk()
                }
            } else {
                handshakeResult.configFile?.let {
                    SafeFiles.writeFileAtomically(corePath, Base64.decode(it))
                    SelroLixCore.gipsReloadConfiguration().chk()
                }
            }

            // Version 0 clears the calibration data, but only if some was loaded. A non-zero
            // version without data keeps the current calibration.
            if (handshakeResult.modelCalibrationVersion == 0u) {
                if (modelVersion != 0u) {
                    SelroLixCore.gipsSetModelCalibrationData(0, null).chk()
                }
            } else {
                handshakeResult.modelCalibrationData?.let {
                    val data = Base64.decode(it)
                    SelroLixCore.gipsSetModelCalibrationData(handshakeResult.modelCalibrationVersion.toInt(), data).chk()
                }
            }

            deviceId = client.deviceId
            // With settings version 0, the file is rewritten with version 0 and no JSON. This
            // happens when previously stored settings must be dropped, or when no device id is
            // known yet (its line is then empty).
            if (handshakeResult.settingsVersion == 0u) {
                if (settingsVersion != 0u || deviceId == null) {
                    fs.sink(mdkTmpPath).buffer().use {
                        it.writeUtf8("1\n")
                        it.writeUtf8("${client.deviceId.orEmpty()}\n")
                        it.writeUtf8("0\n")
                    }
                    FileSystem.SYSTEM.atomicMove(mdkTmpPath, mdkPath)
                }
            } else {
                val settings = handshakeResult.settings
                if (settings != null) {
                    val json = Json.encodeToString(settings)
                    // The file is written before the settings are applied, so the stored copy
                    // matches the server even if applying some keys fails.
                    fs.sink(mdkTmpPath).buffer().use {
                        it.writeUtf8("1\n")
                        it.writeUtf8("${client.deviceId.orEmpty()}\n")
                        it.writeUtf8("${handshakeResult.settingsVersion}\n")
                        it.writeUtf8(json)
                    }
                    FileSystem.SYSTEM.atomicMove(mdkTmpPath, mdkPath)
                    applySettings(settings, updateResources)
                } else if (settingsVersion != 0u) {
                    readAndApplySettings(fs, mdkPath, updateResources)
                }
            }

            // The throttling state is updated only after a completed handshake.
            ThrottlingStore.markSynced()
            return true
        } catch (e: MdkException.Network.ServerUnreachable) {
            // This is the offline fallback, reached only by ServerUnreachable. A zero activation
            // time means the core was never activated, so an activation is required. Otherwise the
            // stored settings are applied without updating resources, and false is returned.
            val activationTime = LongArray(1)
            SelroLixCore.gipsGetActivationTime(activationTime).chk()
            if (activationTime[0] == 0L) throw ActivationRequired()
            if (settingsVersion != 0u) {
                readAndApplySettings(fs, mdkPath, false)
            }
            return false
        }
    }

    /**
     * Reads the settings stored in the library configuration file and applies them.
     */
    private suspend fun readAndApplySettings(fs: FileSystem, settingsPath: Path, updateResources: Boolean) {
        // The file holds three header lines (marker, device id, version); the rest is the JSON
        // settings map.
        fs.source(settingsPath).buffer().use { source ->
            source.readUtf8Line()
            source.readUtf8Line()
            source.readUtf8Line()
            val settings = Json.decodeFromString<Map<String, String>>(source.readUtf8())
            applySettings(settings, updateResources)
        }
    }

    /**
     * Applies each setting received from the server; a setting that fails is logged and skipped.
     */
    internal suspend fun applySettings(settings: Map<String, String>, updateResources: Boolean) {
        // Each key is applied on its own: a failing key is logged and skipped, and unknown keys
        // are ignored. Within "resources", the first failing file stops the rest of that list.
        for ((key, value) in settings) {
            try {
                when (key) {
                    "resources" -> if (updateResources) {
                        Json.decodeFromString<List<ResourceFile>>(value).forEach { requestResourceFile(it) }
                    }
                    "deferred_tracking" ->
                        DeferredTracker.enableInternal(Json.decodeFromString<DeferredTracker.Options>(value))
                    "instant_tracking" ->
                        InstantTracker.enableInternal(Json.decodeFromString<InstantTracker.Options>(value))
                    "testing" -> TestHarness.applyConfig(Json.decodeFromString<TestingOptions>(value))
                    "options" -> options = Json.decodeFromString<Options>(value)
                    "tracing" -> Logger.setConfig(Json.decodeFromString<TraceOptions>(value))
                    "properties" -> properties = Json.decodeFromString<Map<String, String>?>(value)
                    "throttling" -> ThrottlingStore.setConfig(Json.decodeFromString<ThrottlingOptions>(value))
                    "usage_logger" -> UsageLogger.sendUsageLogs(Json.decodeFromString<UploadConfig>(value))
                    "license" -> license = Json.decodeFromString<License>(value)
                    "ble_telemetry" -> MetricsCache.config = Json.decodeFromString<BleTelemetryOptions>(value)
                }
            } catch (e: Exception) {
                Logger.error("Failed to apply setting $key", e)
            }
        }
    }

    /**
     * Downloads and unpacks a resource file when the installed version is older than the requested one.
     */
    internal suspend fun requestResourceFile(file: ResourceFile) {
        // Only a bare file name is accepted, so the paths built below stay inside the root
        // directory. Empty names, "." and "..", separators and NUL are rejected.
        if (!isPlainFileName(file.name)) throw MdkException.Network.InvalidResponse()
        val installed = SpatialManager.findVersionedFile(file.name + '.', ".res")
        val installedVersion = installed?.version ?: 0u
        // When the server omits a version, ResourceFile defaults to UInt.MAX_VALUE, so the file is
        // downloaded unless that version is already installed.
        if (installedVersion >= file.version) return

        // The "tmp_" prefix lets deleteTemporaryFiles remove an interrupted or abandoned download
        // at the next init. The random part keeps concurrent downloads of the same name apart.
        val downloadName =
            "${SdkEnvironment.getWorkDirPath()}/tmp_{res}_${Random.nextLong().toULong()}_${file.name}.download"
        val downloadPath = downloadName.toPath()
        val result = try {
            NetworkEngine.defaultInstance.downloadFile(
                "${NetworkEngine.server}api",
                "Mobile/DownloadResourceFile",
                downloadPath
            ) { builder, builder2 -> addDownloadParameters(file, installedVersion, builder, builder2) }
        } catch (e: MdkException.Network.ServerUnreachable) {
            // an installed version is kept when the server cannot be reached
            if (installedVersion != 0u) return
            // Without an installed version there is nothing to fall back on, so the failure
            // propagates.
            throw e
        }

        // Any status other than OK keeps the installed version. The downloaded file is left for
        // the "tmp_" sweep.
        if (result.status != HttpStatusCode.OK) return

        val fs = FileSystem.SYSTEM
        val body = result.body ?: throw MdkException.Network.InvalidResponse()
        // The installed version comes from the JSON body, not the request. For example,
        // {"version":"13"} for "maps" unpacks into "maps.13.res".
        val version = Json.parseToJsonElement(body).jsonObject["version"]?.jsonPrimitive?.content?.toUInt()
            ?: throw MdkException.Network.InvalidResponse()
        val targetDir = "${SdkEnvironment.getWorkDirPath()}/${file.name}.$version.res"
        // The new directory is filled before the old version is deleted, so some version is on
        // disk throughout.
        fs.createDirectory(targetDir.toPath())
        ZipFile.unzip(downloadName, targetDir)
        fs.delete(downloadPath)
        installed?.let { fs.deleteRecursively(it.path) }
    }

    /**
     * Returns the sensors file reader when a sensors file is set, otherwise the device sensor reader.
     *
     * @return A [SensorSource] object
     */
    internal val sensorReader: SensorSource get() = sensorFile ?: SdkEnvironment.sensorReader

    /**
     * Inline with a lambda, so the message is built only when a logger is set.
     */
    internal inline fun log(message: () -> String) {
        diagnosticLogger?.invoke(message())
    }

    /**
     * The license, options and properties are not reset here. They remain until new settings are
     * applied.
     */
    private fun disposeCore() {
        SelroLixCore.gipsDispose().chk()
        TestHarness.haltServer()
        UsageLogger.logFile = null
        MetricsCache.config = null
        InstantTracker.shutdown()
        DeferredTracker.shutdown()
        SpatialManager.shutdown()
        NetworkEngine.offlineMode = false
        sensorFile = null
        mockLocation = null
        resources = null
    }

    /**
     * Deletes the files listed in the "toremove" file, then the list itself.
     */
    private fun removeStaleFiles() {
        val fs = FileSystem.SYSTEM
        val listPath = (SdkEnvironment.getWorkDirPath() + "/toremove").toPath()
        if (fs.exists(listPath)) {
            // Each line is a path relative to the root directory and is deleted recursively.
            // Missing entries are skipped, and the list itself is removed afterwards.
            fs.source(listPath).buffer().use { source ->
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    val target = (SdkEnvironment.getWorkDirPath() + '/' + line).toPath()
                    if (fs.exists(target)) {
                        fs.deleteRecursively(target)
                    }
                }
            }
            fs.delete(listPath)
        }
    }

    private fun deleteTemporaryFiles() {
        val fs = FileSystem.SYSTEM
        // This removes every "tmp_" entry: leftover cfg temporaries and downloads.
        fs.list(SdkEnvironment.getWorkDirPath().toPath())
            .filter { it.name.startsWith("tmp_") }
            .sortedBy { it.name }
            .forEach { fs.delete(it) }
    }

    /**
     * Throws the core exception matching a non-zero core result code.
     */
    private fun Int.chk() {
        if (this != 0) {
            // The core result packs two values, and both are passed on: the high 16 bits and the
            // low 16 bits. For example, 0x00030002 gives 3 and 2. Zero means success.
            throw MdkException.toCoreException(this shr 16, this and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
        }
    }

    /**
     * These defaults apply until the server sends a "license" setting; only diagnostics is off by
     * default.
     */
    @Serializable
    class License(
        val deferredTracking: Boolean = true,
        val instantTracking: Boolean = true,
        val mockLocation: Boolean = true,
        val sensorFile: Boolean = true,
        val backgroundMode: Boolean = true,
        val changeProfile: Boolean = true,
        val diagnostic: Boolean = false
    )

    @Serializable
    class Options(var beta: Boolean = false)

    internal class MockLocation(val location: Location) {
        var diffLongitude: Double = Double.NaN
        var diffLatitude: Double = Double.NaN
    }

    @Serializable
    internal data class ResourceFile(val name: String, val version: UInt = UInt.MAX_VALUE)

    private fun Path.isResourceFile() = name.endsWith(".res")

    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || it == '\u0000' }

    private fun Path.toResourceBundleEntry(): Pair<String, ResourceBundle> {
        // For a name such as "maps.12.res" (length 11), the search for '.' starts at index 6,
        // which skips ".res" and at least one version digit. It finds the dot at index 4, giving
        // the bundle name "maps" and the version text "12".
        val versionDot = name.lastIndexOf('.', name.length - 5)
        val bundleName = name.substring(0, versionDot)
        return bundleName to ResourceBundle(
            bundleName,
            toString(),
            name.substring(versionDot + 1, name.length - 4).toUInt()
        )
    }

    private fun addDownloadParameters(
        f: ResourceFile,
        version: UInt,
        builder: URLBuilder,
        builder2: URLBuilder
    ) {
        builder.parameters.append("name", f.name)
        // This sends the installed version, which is 0 when none is installed.
        builder.parameters.append("version", version.toString())
        if (options.beta) builder.parameters.append("beta", "true")
    }
}
