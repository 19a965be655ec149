package com.selrolix.mdk.spatial

import com.selrolix.mdk.SpatialManager
import com.selrolix.mdk.sensor.AuxFileInfo

/**
 * Represents a handle to an auxiliary file.
 * Provides methods to request its status and its auxiliary files.
 */
public class AuxiliaryFileHandle internal constructor(
    private val auxInfo: AuxFileInfo
) {
    /**
     * The status of an auxiliary file handle.
     */
    public class Status public constructor(
        public val localSize: Long,
        public val localVersion: UInt,
        public val remoteSize: Long,
        public val remoteVersion: UInt,
    ) {

        /**
         * Checks if the local file is updated to the remote version.
         *
         * This is `true` if the local version matches the remote version,
         * `false` if it does not, or `null` if the remote version is 0.
         */
        public val isUpdated: Boolean?
            get() = if (remoteVersion == 0u) null else localVersion == remoteVersion

        /**
         * Checks if the file is available locally, that is if its local version is not 0.
         */
        public val isAvailable: Boolean
            get() = localVersion != 0u
    }

    /**
     * Represents a group of auxiliary file handles.
     */
    public class Group public constructor(
        private val handles: List<AuxiliaryFileHandle>
    ) : Collection<AuxiliaryFileHandle> by handles {

        /**
         * A summary of the status of the grouped files.
         */
        public class Summary public constructor(
            public val areAllAvailable: Boolean,
            public val totalLocalSize: Long,
            public val areAllUpdated: Boolean?,
            public val totalUpdateSize: Long?,
        )

        /**
         * The most recent summary of the auxiliary files, updated by [requestSummary].
         */
        public var summary: Summary? = null
            /**
             * Outside the module this can only be read; it is replaced only by requestSummary.
             */
            internal set

        /**
         * Requests and returns an aggregated summary of the auxiliary files in the group.
         *
         * This method iterates through each handle in the group, requests its status,
         * and updates the individual [AuxiliaryFileHandle.status].
         * The results are aggregated into the returned [Summary].
         *
         * @param fallback Passed on to each status request.
         */
        public suspend fun requestSummary(fallback: Boolean = true): Summary {
            var areAllAvailable = true
            var totalLocalSize = 0L
            var totalUpdateSize = 0L
            // These starting values are what an empty group returns: all available, all updated,
            // and both sizes 0.
            var areAllUpdated: Boolean? = true

            handles.forEach { handle ->
                val status = SpatialManager.requestAuxiliaryFileStatus(handle.auxInfo, fallback)
                // Each handle's status is set as soon as its request returns, so if a later
                // request throws, earlier handles keep their new status while the group summary is
                // not replaced.
                handle.status = status
                totalLocalSize += status.localSize
                if (!status.isAvailable) {
                    areAllAvailable = false
                }

                val isUpdated = status.isUpdated
                if (isUpdated == null) {
                    // Once any file has an unknown state the whole group is unknown, and the `==
                    // true` check below keeps this null from being turned back into false by a
                    // later outdated file.
                    areAllUpdated = null
                } else if (!isUpdated) {
                    // Sums the remote size of outdated files only. It keeps adding after an
                    // unknown file, but the total is dropped in that case.
                    totalUpdateSize += status.remoteSize
                    // Only moves true to false; a null already set by an earlier handle stays
                    // null.
                    if (areAllUpdated == true) {
                        areAllUpdated = false
                    }
                }
            }

            // Example: files with remote sizes 300 and 500, the first outdated and the second
            // updated, give false and 300. If a third file has remote version 0, the result is
            // null and null.
            val totalUpdateSizeResult: Long? = when (areAllUpdated) {
                true -> 0L
                false -> totalUpdateSize
                null -> null
            }

            return Summary(areAllAvailable, totalLocalSize, areAllUpdated, totalUpdateSizeResult).also {
                // Stored only after every handle has been queried.
                summary = it
            }
        }

        /**
         * Requests the auxiliary file of every handle in the group and collects the matching auxiliary files.
         *
         * @param pattern An optional [Regex] the files are matched against.
         * @param depth The depth of the search.
         * @param fallback Passed on to each request.
         * @return A list of [AuxiliaryFile] objects representing all the auxiliary files in the group.
         */
        public suspend fun requestAuxiliaryFiles(
            pattern: Regex? = null,
            depth: Int = 1,
            fallback: Boolean = true
        ): List<AuxiliaryFile> {
            val auxFiles: MutableList<AuxiliaryFile> = mutableListOf()
            handles.forEach { auxHandle ->
                SpatialManager.requestAuxiliaryFile(auxHandle.auxInfo, fallback)
                // Matches from all handles go into one list in handle order, and duplicates are
                // not removed.
                SpatialManager.appendAuxiliaryFiles(auxFiles, auxHandle.auxInfo, pattern, depth)
            }
            return auxFiles
        }

        /**
         * Finds the auxiliary files of every handle in the group, without initiating a new request.
         *
         * @param pattern An optional [Regex] the files are matched against.
         * @param depth The depth of the search.
         * @return A list of [AuxiliaryFile] objects representing all the found auxiliary files in the group.
         */
        public fun findAuxiliaryFiles(
            pattern: Regex? = null,
            depth: Int = 1
        ): List<AuxiliaryFile> {
            val auxFiles: MutableList<AuxiliaryFile> = mutableListOf()
            handles.forEach { auxHandle ->
                SpatialManager.appendAuxiliaryFiles(auxFiles, auxHandle.auxInfo, pattern, depth)
            }
            return auxFiles
        }
    }

    /**
     * The purpose of this auxiliary file.
     */
    public val purpose: AuxiliaryFile.Purpose
        get() = AuxiliaryFile.Purpose.fromInt(auxInfo.type)

    /**
     * The name of this auxiliary file.
     */
    public val name: String
        get() = auxInfo.name

    /**
     * The [Status] of the auxiliary file, updated by [requestStatus].
     */
    public var status: Status? = null
        /**
         * Outside the module this can only be read; it changes through requestStatus or
         * Group.requestSummary.
         */
        internal set

    /**
     * Requests the status of the auxiliary file.
     *
     * This method updates the [status] property of the [AuxiliaryFileHandle] and also returns the same [Status] object.
     *
     * @param fallback Passed on to the status request.
     * @return The status of the auxiliary file.
     */
    public suspend fun requestStatus(fallback: Boolean = true): Status? {
        val auxStatus = SpatialManager.requestAuxiliaryFileStatus(auxInfo, fallback)
        status = auxStatus
        return auxStatus
    }

    /**
     * Requests the auxiliary file and returns the matching auxiliary files found for it.
     *
     * @param pattern An optional [Regex] the files are matched against.
     * @param depth The depth of the search.
     * @param fallback Passed on to the request.
     * @return A list of [AuxiliaryFile] objects representing the individual auxiliary files.
     */
    public suspend fun requestAuxiliaryFiles(
        pattern: Regex? = null,
        depth: Int = 1,
        fallback: Boolean = true
    ): List<AuxiliaryFile> {
        // Completes before the search below, so the search runs after the request.
        SpatialManager.requestAuxiliaryFile(auxInfo, fallback)
        return mutableListOf<AuxiliaryFile>().also {
            SpatialManager.appendAuxiliaryFiles(it, auxInfo, pattern, depth)
        }
    }

    /**
     * Finds the auxiliary files related to this handle.
     *
     * It does not initiate a new request for the file.
     *
     * @param pattern An optional [Regex] the files are matched against.
     * @param depth The depth of the search.
     * @return A list of [AuxiliaryFile] objects representing the found auxiliary files.
     */
    public fun findAuxiliaryFiles(
        pattern: Regex? = null,
        depth: Int = 1
    ): List<AuxiliaryFile> {
        return mutableListOf<AuxiliaryFile>().also {
            SpatialManager.appendAuxiliaryFiles(it, auxInfo, pattern, depth)
        }
    }
}
