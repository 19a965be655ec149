/*
 * Holds the state of a test session and applies commands to the SDK. startSession records the
 * active options in config and runs their newline-separated boot commands. It may also start a TCP
 * listener whose clients send one command per line, then blocks on a gate or sleeps. handleCommand
 * parses "name:arg1,arg2" strings: some commands only store values in the object's fields for
 * other code to read, others call SelroLix or CoreEventListener at once. haltServer clears config,
 * after which isEnabled returns false and applySensorLocation does nothing.
 */
package com.selrolix.mdk.sensor

import com.selrolix.SelroLixException
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.Location
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.internal.CoreEventListener
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * Testing harness that takes commands from a [TestingOptions], from a stored
 * configuration file or from clients of a TCP server, and uses them to set
 * sensor files, fake locations and requested exceptions, or to dispatch
 * test events into the SDK.
 */
object TestHarness {
    /**
     * SupervisorJob keeps a failing client coroutine from cancelling the listener or sibling
     * clients; the scope is built on first use.
     */
    internal val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    internal val selectorManager: SelectorManager by lazy { SelectorManager(Dispatchers.Default) }
    /**
     * Assigned inside the listener coroutine only after bind succeeds, and reset to null by
     * haltServer.
     */
    internal var server: ServerSocket? = null
    /**
     * Non-null while a session is active; isEnabled, applySensorLocation and haltServer all check
     * it.
     */
    internal var config: TestingOptions? = null
    // Set at once, so a go or abort that no session waits for opens a gate nobody waits on.
    internal var gate = FlagWaiter()
    /**
     * Loop condition of the accept loop, cleared by haltServer before the listener is closed.
     */
    internal var serverRunning: Boolean = false
    internal var sensorLocationSpec: String? = null
    internal var calibrationFile: String? = null
    internal var calibrationRequest: Int = 0
    internal var initException: String? = null
    internal var localizationException: String? = null
    /**
     * A holder whose location is null comes from "setFakeLocationFromOS:null", which is distinct
     * from a null field, set by an empty argument.
     */
    internal var fakeLocation: LocationHolder? = null

    /**
     * Only a non-null code makes the JSON file in the work directory count; unreadable or
     * unparsable files are logged and treated as absent.
     */
    internal suspend fun applyConfig(c: TestingOptions): Unit {
        if (c.code != null) {
            val path = "${SdkEnvironment.getWorkDirPath()}/${c.fileName}".toPath()
            val stored: TestingOptions? = if (FileSystem.SYSTEM.exists(path)) {
                try {
                    FileSystem.SYSTEM.read(path) { Json.Default.decodeFromString(TestingOptions.serializer(), readUtf8()) }
                } catch (e: Throwable) {
                    Logger.logError("[TESTING] Error reading file: $path", e, c.logToConsole)
                    null
                }
            } else {
                null
            }
            // A matching stored file decides the session even if c.enabled is false: with code "A"
            // on both sides and stored.enabled true, c starts whenever either side forbids
            // override.
            if (stored != null && stored.enabled && c.code == stored.code) {
                // Both the caller and the stored options must allow override before the stored
                // copy wins.
                if (c.allowOverride && stored.allowOverride) {
                    startSession(stored)
                } else {
                    startSession(c)
                }
                return
            }
        }
        // Reached when there is no code, no usable stored file or a code mismatch.
        if (c.enabled) {
            startSession(c)
        }
    }

    /**
     * Does nothing at all when no session is active.
     */
    internal fun haltServer() {
        val cfg = config ?: return
        server?.let {
            // Cleared before close so the accept loop treats its resulting failure as shutdown and
            // does not log it.
            serverRunning = false
            try {
                it.close()
            } catch (e: Throwable) {
                // errors while closing the server are ignored
            }
            server = null
            Logger.writeLog('T', 128, "[TESTING] Server halted", cfg.logToConsole)
        }
        // Config is cleared even when no listener was bound.
        config = null
    }

    /**
     * Returns true only during a session and when the command is not listed in entries.
     */
    internal fun isEnabled(command: BootCommand): Boolean {
        return config?.let {
            !it.entries.contains(command)
        } ?: false
    }

    /**
     * The spec is "resource" or "resource, lat, lon"; for example "f.bin, 1.5, 2.5" calls
     * setSensorFile("f.bin", Location(1.5, 2.5)).
     */
    internal fun applySensorLocation(): Unit {
        sensorLocationSpec?.let {
            if (config != null) {
                val parts = it.split(",").map { p -> p.trim() }
                val resource = parts[0]
                val location = if (parts.size > 1) {
                    Location(parts[1].toDouble(), parts[2].toDouble())
                } else {
                    null
                }
                SelroLix.setSensorFile(resource, location)
            }
        }
    }

    internal suspend fun startSession(c: TestingOptions) {
        // Set before the boot commands run, so a boot "abort" can find it in haltServer.
        config = c
        // Each line is one command; an empty line yields command "" and only logs a warning.
        c.bootCommands?.split("\n")?.forEach { command: String -> handleCommand(c, command) }
        // A port of zero or less disables the listener, and an existing listener is kept rather
        // than replaced.
        if (c.port > 0 && server == null) {
            serverRunning = true
            // The listener runs in the harness scope, so startSession continues without waiting
            // for clients.
            scope.launch {
                val listener = aSocket(selectorManager).tcp().bind(c.host, c.port)
                server = listener
                while (serverRunning) {
                    // A halt closes the listener and accept then fails; only a failure while running is logged.
                    val socket = try { listener.accept() } catch (e: Throwable) {
                        if (serverRunning) Logger.logError("[TESTING] Socket error", e, c.logToConsole)
                        break
                    }
                    // Each client gets its own child coroutine, so several clients can send
                    // commands at once.
                    launch { handleClient(c, socket) }
                }
            }
        }
        if (c.waitForGo) {
            // A fresh waiter means a "go" sent before this point does not release this session.
            gate = FlagWaiter()
            gate.awaitTrue()
        } else if (c.timeout > 0L) {
            // Without waitForGo, the caller is held for timeout milliseconds instead.
            delay(c.timeout)
        }
    }

    internal fun handleCommand(c: TestingOptions, s: String): Unit {
        Logger.writeLog('T', 128, "[TESTING] Received: $s", c.logToConsole)
        // For "onLevelChanged: 3", command is "onLevelChanged", arg is " 3" and args is ["3"];
        // without a colon, arg is "" and args is [""].
        val index = s.indexOf(':')
        val command = s.substringBefore(':').trim()
        // Arg is kept untrimmed, so values stored with ifEmpty keep leading spaces.
        val arg = if (index < 0) "" else s.substring(index + 1)
        val args = arg.split(",").map { p -> p.trim() }
        when (command) {
            "requestCalibration" ->
                calibrationRequest = args[0].toInt()
            "setSensorFileForLocation" ->
                sensorLocationSpec = arg.ifEmpty { null }
            "setSensorFileForCalibration" ->
                calibrationFile = arg.ifEmpty { null }
            "setSensorFile" -> {
                // An empty argument restores the default sensor file.
                if (arg.isEmpty()) {
                    SelroLix.resetSensorFile()
                } else {
                    val loc = if (args.size > 1) {
                        Location(args[1].toDouble(), args[2].toDouble())
                    } else {
                        null
                    }
                    SelroLix.setSensorFile(args[0], loc)
                }
            }
            "setOfflineMode" ->
                SelroLix.setOfflineMode(args[0].toBoolean())
            "setFakeLocationFromOS" ->
                fakeLocation = if (arg.isEmpty()) null else {
                    LocationHolder(
                        if (args[0] ==
                            "null"
                        ) {
                            null
                        } else {
                            Location(args[0].toDouble(), args[1].toDouble())
                        },
                    )
                }
            "requestExceptionOnStartLocalization" ->
                localizationException = arg.ifEmpty { null }
            "requestExceptionOnInit" ->
                initException = arg.ifEmpty { null }
            "onGeofenceEnter" ->
                CoreEventListener.testGeofenceEnter(c.settings, args[0], args[1].toFloat())
            "onGeofenceExit" ->
                CoreEventListener.testGeofenceExit(c.settings, args[0], args[1].toFloat())
            "onLevelChanged" ->
                CoreEventListener.testLevelChanged(c.settings, args[0].toInt())
            "onBuildingChanged" ->
                CoreEventListener.testBuildingChanged(c.settings, args[0])
            "onLocationUpdated" ->
                CoreEventListener.testLocationUpdated(c.settings, args[0].toInt(), args[1].toDouble(), args[2].toDouble(), args[3].toInt(), args[4].toFloat(), args[5].toFloat(), args[6].toFloat(), args[7].toInt(), args[8].toInt())
            "onException" ->
                CoreEventListener.testException(c.settings, parseException(arg))
            "beta" ->
                SelroLix.options.beta = true
            "go" ->
                gate.flag.value = true
            "abort" -> {
                // Halts the listener and releases any session waiting on the gate.
                haltServer()
                gate.flag.value = true
            }
            else ->
                Logger.warn("[TESTING] Unknown command: $command", c.logToConsole)
        }
    }

    /**
     * The first comma-separated field picks the type. For example, "Core,1,2,msg" gives
     * toCoreException(1, 2, "msg"). A message cannot contain commas, since only its first segment
     * is passed, and unknown names yield Impossible.
     */
    internal fun parseException(s: String): SelroLixException {
        val parts = s.split(",").map { p -> p.trim() }
        return when (parts[0]) {
            "ActivationDenied" ->
                SelroLixException.ActivationDenied()
            "ActivationFailed" ->
                SelroLixException.ActivationFailed()
            "ActivationRequired" ->
                SelroLixException.ActivationRequired()
            "UpgradeRequired" ->
                SelroLixException.UpgradeRequired()
            "Untrusted" ->
                MdkException.Network.Untrusted(parts.getOrNull(1) ?: "", MdkException.Testing())
            "OfflineMode" ->
                MdkException.Network.OfflineMode()
            "NoInternet" ->
                MdkException.Network.NoInternet()
            "InvalidResponse" ->
                MdkException.Network.InvalidResponse()
            "ServerUnreachable" ->
                MdkException.Network.ServerUnreachable(MdkException.Testing())
            "BadResponse" ->
                MdkException.toNetworkException(ErrorCode.valueOf(parts[1]), parts[2])
            "ServerError" ->
                SelroLixException.ServerError(parts[1], parts[2])
            "Core" ->
                MdkException.toCoreException(parts[1].toInt(), parts[2].toInt(), parts[3])
            "FetchFailed" ->
                MdkException.Sensor.FetchFailed(parts[1], parts.getOrElse(2) { "" })
            "InvalidData" ->
                MdkException.Sensor.InvalidData(0, parts[1], parts.getOrElse(2) { "" })
            "NotAvailable" ->
                MdkException.Sensor.NotAvailable(parts[1])
            "NotAuthorized" ->
                MdkException.Sensor.NotAuthorized(parts[1])
            else ->
                SelroLixException.Impossible()
        }
    }

    /**
     * Reads until the peer closes the stream. A parse failure in any command, such as a
     * non-numeric argument, ends this client with a logged error, and the socket is closed in
     * every case.
     */
    internal suspend fun handleClient(c: TestingOptions, socket: Socket): Unit {
        Logger.writeLog('T', 128, "[TESTING] Client connected: ${socket.remoteAddress}", c.logToConsole)
        val input = socket.openReadChannel()
        try {
            while (!input.isClosedForRead) {
                // A null line means end of input.
                val line = input.readUTF8Line() ?: break
                handleCommand(c, line)
            }
        } catch (e: Throwable) {
            Logger.logError("[TESTING] Client error", e, c.logToConsole)
        } finally {
            socket.close()
        }
    }
}
