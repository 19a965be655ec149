/*
 * Keeps sync throttling state in memory and persists it to gipsth.dat in the SDK work directory,
 * as a line "1" followed by JSON. setConfig must run first because it loads the saved state. Until
 * it does, the sync check reports false, and auxiliary files are allowed and never throttled.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

object ThrottlingStore {
    internal var config: ThrottlingOptions? = null
    var state = ThrottlingState()


    fun setConfig(config: ThrottlingOptions) {
        this.config = config
        val sourceFile = "${SdkEnvironment.getWorkDirPath()}/gipsth.dat".toPath()
        if (FileSystem.SYSTEM.exists(sourceFile)) {
            FileSystem.SYSTEM.source(sourceFile).buffer().use {
                // If the first line is not 1, the file is ignored and the default state is kept.
                if (it.readUtf8Line() == "1") {
                    val content = it.readUtf8()
                    state = Json.decodeFromString<ThrottlingState>(content)
                }
            }
        }
    }
    @OptIn(ExperimentalTime::class)
    fun isSyncDue(): Boolean {
        val profile = config ?: return false
        val epoch = Clock.System.now().epochSeconds
        val previous = state.startTime
        // This is true only if the last sync is after minSyncEpoch and younger than the window. For
        // example, with a window of 3600, a sync 600 s ago gives true.
        return previous > profile.minSyncEpoch && epoch - previous < profile.syncWindowSeconds
    }
    @OptIn(ExperimentalTime::class)
    fun markSynced() {
        // Without a config the time is neither recorded nor saved.
        config ?: return
        state.startTime = Clock.System.now().epochSeconds
        save()
    }

    internal fun isAuxAllowed(aux: AuxFileInfo) : Boolean{
        val current = config ?: return true
        // With no config or a null block list, every auxiliary file is allowed.
        return current.deniedAuxTypes?.contains(aux.type) != true
    }

    @OptIn(ExperimentalTime::class)
    internal fun isAuxThrottled(aux: AuxFileInfo) : Boolean{
        val profile = config ?: return false
        val epoch = Clock.System.now().epochSeconds
        // A pattern that has never been synced is not throttled.
        val previous = state.auxSyncTimes[aux.pattern] ?: return false
        // This is the same window test as isSyncDue, but per pattern and using auxIntervalSeconds.
        // markSynced does not update auxSyncTimes.
        return previous > profile.minSyncEpoch && epoch - previous < profile.auxIntervalSeconds
    }


    fun save() {
        val destFile = "${SdkEnvironment.getWorkDirPath()}/gipsth.dat".toPath()
        val serialized = Json.encodeToString(state)
        // Passing false means the sink does not append, so each save replaces the whole file.
        FileSystem.SYSTEM.sink(destFile, false).buffer().use {
            it.writeUtf8("1\n")
            it.writeUtf8(serialized)
        }
    }

}
