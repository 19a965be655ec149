/*
 * Keeps building maps, zoom-14 tiles, floor images and versioned auxiliary files in the SDK work
 * directory, fetching them from the server or reading the local copies, and builds Building, Tile
 * and Region objects from them. The native core parses map and tile files through SelroLixCore,
 * using loader callbacks that fill Ref holders; a nonzero status is split into a category and a
 * code and thrown. Every network path checks ThrottlingStore: when a config exists, per-item sync
 * times decide whether the server is asked at all, and they are saved after each answered request.
 * The auxiliaryPurposes set, seeded by init and emptied by shutdown, decides which auxiliary files
 * named by a building or tile must be present locally or be downloaded. requestTile pulls a tile,
 * then its auxiliary files, then its buildings, and every path that returns a tile ends by
 * offering it to the core through lateAddTileFile.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException
import com.selrolix.geo.Coord2D
import com.selrolix.geo.LocalTangentPlane
import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.sensor.AuxFileInfo
import com.selrolix.mdk.sensor.BootCommand
import com.selrolix.mdk.sensor.BuildingLoader
import com.selrolix.mdk.sensor.BuildingRequestCollector
import com.selrolix.mdk.sensor.ChannelState
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.LocationHolder
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.NetworkEngine
import com.selrolix.mdk.sensor.OdataResponse
import com.selrolix.mdk.sensor.SafeFiles
import com.selrolix.mdk.sensor.SdkEnvironment
import com.selrolix.mdk.sensor.ThrottlingStore
import com.selrolix.mdk.sensor.TestHarness
import com.selrolix.mdk.spatial.AuxiliaryFile
import com.selrolix.mdk.spatial.AuxiliaryFileHandle
import com.selrolix.mdk.spatial.Building
import com.selrolix.mdk.spatial.BuildingInfo
import com.selrolix.mdk.spatial.Floor
import com.selrolix.mdk.spatial.Region
import com.selrolix.mdk.spatial.Tile
import com.selrolix.mdk.util.ZipFile
import io.ktor.client.call.body
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import kotlin.random.Random
import kotlin.time.Clock

object SpatialManager {
    /**
     * Names a file in the work directory together with the version number that findVersionedFile
     * parsed from the middle of its name. Both path properties are rebuilt from
     * SdkEnvironment.getWorkDirPath() on every access, so they follow that directory if it
     * changes.
     */
    data class VersionedFile(val name: String, val version: UInt) {
        val path: Path get() = "${SdkEnvironment.getWorkDirPath()}/$name".toPath()
        val pathAsString: String get() = "${SdkEnvironment.getWorkDirPath()}/$name"
    }

    /**
     * Starts at all zeros and is published read-only through downloadProgress; other code in the
     * module updates it through mutableDownloadProgress, and nothing in this object writes to it.
     */
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()
    internal val mutableDownloadProgress: MutableStateFlow<DownloadProgress>
        get() = _downloadProgress

    /**
     * Holds the integer values of auxiliary purposes. An AuxFileInfo whose type is in this set
     * must exist locally when a building or tile is loaded from disk (registerAuxiliaryFiles
     * throws otherwise), and it is downloaded when one is requested online
     * (requestAuxiliaryFiles).
     */
    private val auxiliaryPurposes = mutableSetOf<Int>()

    @Throws(Throwable::class, MdkException::class)
    fun addAuxPurpose(purpose: AuxiliaryFile.Purpose) {
        // The set is only meaningful after init has seeded it, so the SDK must be initialised
        // first.
        SelroLix.assertInit()

        // Internal is added by init and only shutdown can clear it, so the public add and remove
        // both refuse it; adding a value twice or removing one that is absent has no effect on the
        // set.
        if (purpose != AuxiliaryFile.Purpose.Internal)
            auxiliaryPurposes += purpose.value
        else
            throw SelroLixException.InvalidArgument("INTERNAL is a reserved purpose")
    }

    @Throws(Throwable::class, MdkException::class)
    fun removeAuxPurpose(purpose: AuxiliaryFile.Purpose) {
        // Removing a purpose only affects later loads; channels already registered in an existing
        // map are not touched.
        SelroLix.assertInit()

        if (purpose != AuxiliaryFile.Purpose.Internal)
            auxiliaryPurposes -= purpose.value
        else
            throw SelroLixException.InvalidArgument("INTERNAL is a reserved purpose")
    }

    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun queryBuildingsNearby(
        coordinates: Coord2D,
        radius: Double,
        includeFloors: Boolean = true,
    ): List<BuildingInfo> {
        // Unpacks the coordinate and forwards to the overload that validates the input and builds
        // the bounding box.
        return queryBuildingsNearby(
            longitude = coordinates.longitude,
            latitude = coordinates.latitude,
            radius = radius,
            includeFloors = includeFloors,
        )
    }

    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun queryBuildingsNearby(
        longitude: Double,
        latitude: Double,
        radius: Double,
        includeFloors: Boolean = true,
    ): List<BuildingInfo> {
        // Initialisation is not checked here; queryBuildingsByBounds does that check after the box
        // has been computed.
        assertLatitude(latitude, "latitude")
        assertLongitude(longitude, "longitude")

        // Zero is rejected along with negatives, because it would give a box with equal corners
        // and the strict filter below could match nothing.
        if (radius <= 0)
            throw SelroLixException.InvalidArgument("radius must be positive")

        // Builds a square around the point by passing offsets of -radius and +radius on both plane
        // axes to toWGS84, which gives the south-west and north-east corners. The result is
        // therefore a box, not a circle, so buildings in the corners of the square lie farther
        // away than radius.
        val plane = LocalTangentPlane(longitude, latitude)
        val swCoords = plane.toWGS84(-radius, -radius)
        val neCoords = plane.toWGS84(radius, radius)

        return queryBuildingsByBounds(
            swLongitude = swCoords.longitude,
            swLatitude = swCoords.latitude,
            neLongitude = neCoords.longitude,
            neLatitude = neCoords.latitude,
            includeFloors = includeFloors,
        )
    }

    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun queryBuildingsByBounds(
        southWest: Coord2D,
        northEast: Coord2D,
        includeFloors: Boolean = true,
    ): List<BuildingInfo> {
        return queryBuildingsByBounds(
            swLongitude = southWest.longitude,
            swLatitude = southWest.latitude,
            neLongitude = northEast.longitude,
            neLatitude = northEast.latitude,
            includeFloors = includeFloors,
        )
    }

    /**
     * Only validates the corners. A south-west corner lying north or east of the north-east corner
     * is sent as is, and the strict filter then matches nothing.
     */
    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun queryBuildingsByBounds(
        swLongitude: Double,
        swLatitude: Double,
        neLongitude: Double,
        neLatitude: Double,
        includeFloors: Boolean = true,
    ): List<BuildingInfo> {
        SelroLix.assertInit()

        assertLatitude(swLatitude, "swLatitude")
        assertLatitude(neLatitude, "neLatitude")
        assertLongitude(swLongitude, "swLongitude")
        assertLongitude(neLongitude, "neLongitude")

        // With no config there is no throttling. A negative queryIntervalSeconds turns online
        // queries off completely. Otherwise a call made too soon returns an empty list without
        // touching the network. For example, with an interval of 60, a last query at epoch 1000
        // and now at 1030, 30 < 60 gives an empty list.
        val config = ThrottlingStore.config
        if (config != null) {
            // Check if request conditions are satisfied
            if (config.queryIntervalSeconds < 0 ||
                Clock.System.now().epochSeconds - ThrottlingStore.state.lastQueryEpoch < config.queryIntervalSeconds
            )
                return emptyList()
        }

        // The backslash keeps Kotlin from reading $expand and $filter as string templates;
        // $expand=floors asks the service to embed each building's floors.
        var requestPath = if (includeFloors) "Buildings?\$expand=floors&" else "Buildings?"
        // The gt and lt comparisons are strict, so a building that lies exactly on an edge of the
        // box is left out; Double.toString supplies the number text.
        requestPath += "\$filter=latitude gt $swLatitude and latitude lt $neLatitude and longitude gt $swLongitude and longitude lt $neLongitude".replace(" ", "%20") // a space may not stand in a request line

        val response = NetworkEngine.defaultInstance.fetchOData(
            requestPath = requestPath,
        )

        // The body is decoded as an OData envelope, and the building list is its value member.
        val bodyData = response.body<OdataResponse<List<BuildingInfo>>>()

        // Update last query epoch
        if (ThrottlingStore.config != null) {
            ThrottlingStore.state.lastQueryEpoch = Clock.System.now().epochSeconds
            ThrottlingStore.save()
        }

        return bodyData.value
    }

    /**
     * Same square as queryBuildingsNearby, but it reads only the .map files already in the work
     * directory and never contacts the server.
     */
    @Throws(Throwable::class, MdkException::class)
    fun loadCachedBuildingsNearby(
        longitude: Double,
        latitude: Double,
        radius: Double,
    ): List<Building> {
        SelroLix.assertInit()

        assertLatitude(latitude, "latitude")
        assertLongitude(longitude, "longitude")

        if (radius <= 0)
            throw SelroLixException.InvalidArgument("radius must be positive")

        val plane = LocalTangentPlane(longitude, latitude)
        val swCoords = plane.toWGS84(-radius, -radius)
        val neCoords = plane.toWGS84(radius, radius)

        return loadCachedBuildingsByBounds(
            swLongitude = swCoords.longitude,
            swLatitude = swCoords.latitude,
            neLongitude = neCoords.longitude,
            neLatitude = neCoords.latitude,
        )
    }

    @Throws(Throwable::class, MdkException::class)
    fun loadCachedBuildingsByBounds(
        southWest: Coord2D,
        northEast: Coord2D,
    ): List<Building> {
        return loadCachedBuildingsByBounds(
            swLongitude = southWest.longitude,
            swLatitude = southWest.latitude,
            neLongitude = northEast.longitude,
            neLatitude = northEast.latitude,
        )
    }

    @Throws(Throwable::class, MdkException::class)
    fun loadCachedBuildingsByBounds(
        swLongitude: Double,
        swLatitude: Double,
        neLongitude: Double,
        neLatitude: Double,
    ): List<Building> {
        SelroLix.assertInit()

        assertLatitude(swLatitude, "swLatitude")
        assertLatitude(neLatitude, "neLatitude")
        assertLongitude(swLongitude, "swLongitude")
        assertLongitude(neLongitude, "neLongitude")

        // The map is local to this call, so its only effect is that the required-file check in
        // registerAuxiliaryFiles runs once per pattern during this scan; the channels are
        // discarded afterwards.
        val aux = mutableMapOf<String, ChannelState>()
        val buildings = mutableListOf<Building>()

        // We scan all map files
        for (path in FileSystem.SYSTEM.list(SdkEnvironment.getWorkDirPath().toPath())) {
            val pathString = path.toString()
            if (!pathString.endsWith(".map"))
                continue

            try {
                // The native loader fills these holders and lists through BuildingLoader callbacks
                // while it parses the file.
                val idRef = Ref.ObjectRef<String?>()
                val nameRef = Ref.ObjectRef<String?>()
                val addressRef = Ref.ObjectRef<String?>()
                val regionRef = Ref.ObjectRef<String?>()
                val versionRef = Ref.IntRef()
                val floors = ArrayList<Floor>()
                val auxiliaryFiles = ArrayList<AuxFileInfo>()

                val loader = BuildingLoader(idRef, nameRef, versionRef, addressRef, regionRef, floors, auxiliaryFiles)
                // A result of 0 means the file parsed; any other value is a packed error status.
                val result = SelroLixCore.gipsLoadBuilding(pathString, loader)

                if (result != 0) {
                    // ERROR
                    val category = result shr 16
                    val code = result and 0xffff
                    val message = SelroLixCore.gipsGetLastErrorMessage()
                    throw MdkException.toCoreException(category, code, message)
                }

                // The !! requires the loader to have set an id and a name; if either is missing,
                // the NullPointerException is caught below and the file is skipped.
                val building = Building(
                    idRef.element!!,
                    nameRef.element!!,
                    versionRef.element,
                    floors.toTypedArray(),
                    addressRef.element,
                    regionRef.element,
                    auxiliaryFiles,
                    pathString,
                )

                // A building without floors has no position, so it is skipped; the first floor's
                // origin serves as the building's location for the bounds test.
                if (building.floors.isEmpty()) continue
                val baseFloor = building.floors[0]

                // The strict comparisons match the gt/lt filter of the online query, so a building
                // exactly on an edge is excluded here too.
                if (baseFloor.origin.longitude <= swLongitude
                    || baseFloor.origin.longitude >= neLongitude
                    || baseFloor.origin.latitude <= swLatitude
                    || baseFloor.origin.latitude >= neLatitude
                ) continue;

                // Declare indoor environment
                registerAuxiliaryFiles(aux, building.auxiliaryFiles, true)

                buildings += building
            } catch (ex: Exception) {
                Logger.error("Error loading building from cache: ${path.name}", ex)
            }
        }

        return buildings
    }

    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun requestBuilding(
        buildingId: String,
        fallback: Boolean = true,
    ): Building {
        // Uses Feature.assertIdle instead of SelroLix.assertInit.
        Feature.assertIdle()

        if (buildingId.isBlank())
            throw SelroLixException.InvalidArgument("buildingId cannot be empty")

        // A new channel map per call means each required auxiliary file of this building is
        // checked and, if needed, downloaded once, regardless of earlier requests.
        val aux = mutableMapOf<String, ChannelState>()
        return fetchBuilding(aux, buildingId, fallback)
    }

    @Throws(Throwable::class, MdkException::class)
    fun loadBuilding(
        buildingId: String
    ): Building? {
        // Reads only the local map file and returns null when there is none.
        SelroLix.assertInit()

        if (buildingId.isBlank())
            throw SelroLixException.InvalidArgument("buildingId cannot be empty")

        // Passing a null map makes registerAuxiliaryFiles only verify required files, without
        // recording any channels.
        return loadBuildingFile(null, buildingId)
    }

    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun requestRegion(
        southWest: Coord2D,
        northEast: Coord2D,
        fallback: Boolean = true,
    ): Region {
        // Forwards the unpacked corners; the work is done by Region.requestAdditionalArea.
        return requestRegion(
            swLongitude = southWest.longitude,
            swLatitude = southWest.latitude,
            neLongitude = northEast.longitude,
            neLatitude = northEast.latitude,
            fallback = fallback,
        )
    }

    @Throws(Throwable::class, MdkException::class, CancellationException::class)
    suspend fun requestRegion(
        swLongitude: Double,
        swLatitude: Double,
        neLongitude: Double,
        neLatitude: Double,
        fallback: Boolean = true,
    ): Region {
        Feature.assertIdle()

        // Builds a new Region on every call and fills it through requestAdditionalArea before
        // returning it.
        val region = Region()
        region.requestAdditionalArea(
            swLongitude = swLongitude,
            swLatitude = swLatitude,
            neLongitude = neLongitude,
            neLatitude = neLatitude,
            fallback = fallback,
        )
        return region
    }

    @Throws(Throwable::class, MdkException::class)
    fun loadRegion(
        southWest: Coord2D,
        northEast: Coord2D,
    ): Region {
        return loadRegion(
            swLongitude = southWest.longitude,
            swLatitude = southWest.latitude,
            neLongitude = northEast.longitude,
            neLatitude = northEast.latitude,
        )
    }

    @Throws(Throwable::class, MdkException::class)
    fun loadRegion(
        swLongitude: Double,
        swLatitude: Double,
        neLongitude: Double,
        neLatitude: Double,
    ): Region {
        // Checked before the Region is created, so no partial region is built when the check
        // fails.
        Feature.assertIdle()

        val region = Region()
        region.loadAdditionalArea(
            swLongitude = swLongitude,
            swLatitude = swLatitude,
            neLongitude = neLongitude,
            neLatitude = neLatitude,
        )
        return region
    }

    @Throws(Throwable::class, MdkException::class)
    fun createEmptyRegion(): Region {
        return Region()
    }

    @Throws(Throwable::class, MdkException::class)
    suspend fun getLocationFromOS(): Location? {
        // The sources are tried in a fixed order: test harness, then mock location, then the OS
        // sensor reader.
        SelroLix.assertInit()

        // With a harness config, a fake location wins. Without a fake, a harness whose entries
        // lack BootCommand.LocationFromOS yields a holder with a null location, so the call
        // returns null. A harness that lists LocationFromOS falls through to the checks below.
        TestHarness.config?.let {
            (TestHarness.fakeLocation ?: if (!it.entries.contains(BootCommand.LocationFromOS)) LocationHolder(null) else null)
        }?.let {
            return it.location
        }

        SelroLix.mockLocation?.let {
            return it.location
        }

        // Suspends until the sensor reader reports ready and returns its location.
        return SelroLix.sensorReader.awaitReady()
    }

    /**
     * data is set only when the image was just downloaded. Otherwise imageData reads the whole
     * file from disk again on every access, with no caching.
     */
    class ImageInfo(
        val filename: String,
        private val data: ByteArray? = null,
    ) {
        val imageData: ByteArray get() = data ?: FileSystem.SYSTEM.source(filename.toPath()).buffer().use { it.readByteArray() }
    }

    /**
     * After init the Internal purpose is always in the set, so auxiliary files of that type are
     * always required or downloaded.
     */
    internal fun init() {
        // Add Internal aux purpose
        auxiliaryPurposes += AuxiliaryFile.Purpose.Internal.value
    }

    internal fun shutdown() {
        // This also clears Internal, so init must run again before the set means anything.
        auxiliaryPurposes.clear()
    }

    /**
     * Keeps Floor_<id>.png together with Floor_<id>.json, whose first line holds the image's
     * version. Both files have to exist before the local copy counts, and the version is sent so
     * the server can answer 204 when nothing has changed.
     */
    suspend internal fun requestFloorImage(
        floorId: String,
        fallback: Boolean,
    ): ImageInfo {
        SelroLix.assertInit()

        // A negative floorIntervalSeconds disables floor images completely, whether or not a
        // cached copy exists.
        val config = ThrottlingStore.config
        if (config != null) {
            // Check floor image calls interval
            if (config.floorIntervalSeconds < 0)
                throw SelroLixException.NotAllowed("Cannot request floor images")
        }

        // floorId becomes part of file names, so separators are rejected before any path is built.
        assertFileNamePart(floorId, "floorId")

        var version = 0
        val jsonFile = "${SdkEnvironment.getWorkDirPath()}/Floor_${floorId}.json".toPath()
        val fileName = "${SdkEnvironment.getWorkDirPath()}/Floor_${floorId}.png"
        val imagePath = fileName.toPath()

        // If either file is missing, version stays 0 and the server is asked for the full image.
        if (FileSystem.SYSTEM.exists(jsonFile) && FileSystem.SYSTEM.exists(imagePath)) {
            // Load version from file
            val result = FileSystem.SYSTEM.source(jsonFile).buffer().use { source ->
                val versionText = source.readUtf8Line()
                // An empty file gives a null line and therefore version 0. toUInt().toInt() keeps
                // all 32 bits: "4000000000" is stored as -294967296, and version.toUInt() in the
                // request turns it back into 4000000000. Text that is not a number throws.
                version = versionText?.toUInt()?.toInt() ?: 0

                // Check if request conditions are satisfied
                val syncConfig = ThrottlingStore.config
                val lastSync = ThrottlingStore.state.floorSyncTimes[floorId]
                // The cached image is used only with a known version, a config, and a sync newer
                // than minSyncEpoch that lies within floorIntervalSeconds. For example, an
                // interval of 3600, lastSync 10000 and now 12000 give 2000 < 3600, so no request
                // is made. Without a config the server is always asked.
                if (version != 0 && syncConfig != null && lastSync != null && lastSync > syncConfig.minSyncEpoch
                    && Clock.System.now().epochSeconds - lastSync < syncConfig.floorIntervalSeconds)
                    ImageInfo(fileName)
                else
                    null
            }
            // The result of use is either an ImageInfo without data, so the PNG is read lazily, or
            // null to go on to the request.
            if (result != null) return result
        }

        val response = try {
            NetworkEngine.defaultInstance.fetchResource(
                "${NetworkEngine.server}api",
                requestPath = "Mobile/DownloadFloorImage",
            ) { urlBuilder, _ ->
                urlBuilder.parameters.append("id", floorId)
                urlBuilder.parameters.append("version", version.toUInt().toString())
            }
        } catch (ex: MdkException.Network.ServerUnreachable) {
            // A nonzero version means both local files were found, so they can stand in when the
            // server cannot be reached and fallback is allowed.
            if (fallback && version != 0) { return ImageInfo(fileName) } else { throw ex }
        }

        // 204 means the local image is current. The sync time is refreshed and the image on disk
        // is returned.
        if (response.status == HttpStatusCode.NoContent) {
            if (ThrottlingStore.config != null) {
                ThrottlingStore.state.floorSyncTimes[floorId] = Clock.System.now().epochSeconds
                ThrottlingStore.save()
            }
            return ImageInfo(fileName)
        }

        if (response.status == HttpStatusCode.OK) {
            // Get file version
            val metadataHeader = response.headers["X-Metadata"] ?: throw MdkException.Network.InvalidResponse()
            val headerJson = Json.parseToJsonElement(metadataHeader).jsonObject
            val headerText = headerJson["version"]?.jsonPrimitive?.content ?: throw MdkException.Network.InvalidResponse()
            version = headerText.toUInt().toInt()

            // Read data
            val body = response.readRawBytes()

            // Update image and version files
            SafeFiles.writeFileAtomically(imagePath, body)
            FileSystem.SYSTEM.sink(jsonFile).buffer().use {
                it.writeUtf8(version.toUInt().toString())
            }

            if (ThrottlingStore.config != null) {
                ThrottlingStore.state.floorSyncTimes[floorId] = Clock.System.now().epochSeconds
                ThrottlingStore.save()
            }

            // The downloaded bytes are kept, so the caller does not read them back from disk.
            return ImageInfo(fileName, body)
        }

        // Any response status other than 204 and 200 that reaches this point ends here.
        throw SelroLixException.Impossible()
    }

    /**
     * Projects a position onto the 2^14 = 16384 grid of zoom-14 Web Mercator tiles, with y counted
     * up from the south edge because the usual north-down value is subtracted from the grid size.
     * Example: longitude 0, latitude 45 give x = 180/360*16384 = 8192 and y = 16384 - 5893.7 =
     * 10490 after truncation. Latitudes south of about -85.05 give a negative y and are rejected;
     * only negative values are checked.
     */
    internal fun getTileIndices(
        longitude: Double,
        latitude: Double,
    ): Pair<Int, Int> {
        val worldSize = (1 shl 14).toDouble()
        val latitudeRad = latitude * PI / 180.0
        var offsetX = (longitude + 180.0) / 360.0 * worldSize
        var offsetY = worldSize - (1.0 - ln(1.0 / cos(latitudeRad) + tan(latitudeRad)) / PI) / 2.0 * worldSize
        if (offsetX < 0 || offsetY < 0)
            throw MdkException.InvalidCoordinates()
        return Pair(offsetX.toInt(), offsetY.toInt())
    }

    /**
     * Returns 0 when the main file is absent. Each auxiliary file adds the size of its newest
     * local version, with directories summed recursively, and auxiliary files that have no local
     * copy add nothing.
     */
    internal fun getMemorySize(
        fileName: String,
        auxiliaryFiles: List<AuxFileInfo>? = null,
    ): Long {
        val fileNamePath = fileName.toPath()
        if (!FileSystem.SYSTEM.exists(fileNamePath))
            return 0

        var size = FileSystem.SYSTEM.metadata(fileNamePath).size ?: 0
        if (auxiliaryFiles == null) return size

        for (aux in auxiliaryFiles) {
            val versionedFile = findVersionedFile(aux)
            if (versionedFile != null) size += sizeOf(FileSystem.SYSTEM, versionedFile.path)
        }

        return size
    }

    /**
     * Adds to files the local copies of one auxiliary entry. A .pkg entry is an unpacked directory
     * (see requestAuxiliaryFile), so it is walked only while depth > 0, and its files are tested
     * against pattern. A single file is tested by its name. Regex.matches needs the whole name to
     * match, and a null pattern accepts everything.
     */
    internal fun appendAuxiliaryFiles(
        files: MutableList<AuxiliaryFile>,
        auxInfo: AuxFileInfo,
        pattern: Regex?,
        depth: Int,
    ) {
        // Types listed in deniedAuxTypes are skipped before any file lookup.
        val config = ThrottlingStore.config

        // Check if event is allowed
        if (config != null && auxInfo.type in config.deniedAuxTypes.orEmpty())
            return

        if (auxInfo.extension == ".pkg") {
            // Auxiliary package
            if (depth > 0) {
                val versionedFile = findVersionedFile(auxInfo)
                if (versionedFile != null) {
                    collectAuxiliaryFiles(files, auxInfo.type, versionedFile.version, versionedFile.path, pattern, depth - 1)
                }
            }
        } else {
            // Single auxiliary file
            if (pattern == null || pattern.matches(auxInfo.name)) {
                val versionedFile = findVersionedFile(auxInfo)
                if (versionedFile != null) {
                    files.add(AuxiliaryFile(
                        auxInfo.type,
                        auxInfo.name,
                        versionedFile.pathAsString,
                        versionedFile.version,
                    ))
                }
            }
        }
    }

    /**
     * Uses the entry's prefix and extension, not its name, to locate the file.
     */
    internal fun findVersionedFile(auxInfo: AuxFileInfo): VersionedFile? {
        return findVersionedFile(auxInfo.prefix, auxInfo.extension)
    }

    /**
     * Looks for files named base + decimal version + ext in the work directory and returns the
     * highest version. With base "a_" and ext ".bin", "a_12.bin" gives 12 and beats "a_3.bin".
     * Because bestVersion starts at 0 and must be exceeded, a version-0 file is never returned.
     */
    internal fun findVersionedFile(
        base: String,
        ext: String,
    ): VersionedFile? {
        var bestVersion: UInt = 0u
        var bestName: String? = null

        for (path in FileSystem.SYSTEM.list(SdkEnvironment.getWorkDirPath().toPath())) {
            if (path.name.startsWith(base) && path.name.endsWith(ext)) {
                // A middle part that is not a version number is not one of these files.
                val fileVersion = path.name.substring(base.length, path.name.length - ext.length).toUIntOrNull() ?: continue
                if (fileVersion > bestVersion) {
                    bestVersion = fileVersion
                    bestName = path.name
                }
            }
        }

        return if (bestName != null) VersionedFile(bestName, bestVersion) else null
    }

    /**
     * Downloads the newest version of one auxiliary file into the work directory and names it
     * prefix + version + extension, so that findVersionedFile picks it up. It returns early when a
     * local copy exists and the file is throttled.
     */
    internal suspend fun requestAuxiliaryFile(
        aux: AuxFileInfo,
        fallback: Boolean,
    ) {
        // All three values become part of file names.
        assertFileNamePart(aux.name, "aux name")
        assertFileNamePart(aux.prefix, "aux prefix")
        assertFileNamePart(aux.extension, "aux extension")

        // Init current version tracking
        val versionedFile = findVersionedFile(aux)
        // With a local copy, throttling may end the call with nothing done. Without one, version 0
        // asks for the full file, and throttling is ignored.
        val version = versionedFile?.let {
            if (ThrottlingStore.isAuxThrottled(aux))
                return
            it.version
        } ?: 0u

        // Init temp file
        val tempName = "${SdkEnvironment.getWorkDirPath()}/tmp_{aux~${aux.type}}_${Random.nextLong().toULong()}_${aux.name}.download"
        val tempFile = tempName.toPath()

        val response = try {
            NetworkEngine.defaultInstance.downloadFile(
                "${NetworkEngine.server}api",
                requestPath = "Mobile/DownloadAuxiliaryFile",
                temporaryFile = tempFile,
            ) { urlBuilder: URLBuilder, _ ->
                urlBuilder.parameters.append("type", aux.type.toString())
                urlBuilder.parameters.append("name", aux.name)
                urlBuilder.parameters.append("version", version.toString())
                if (SelroLix.options.beta) urlBuilder.parameters.append("beta", "true")
            }
        } catch (ex: MdkException.Network.ServerUnreachable) {
            // Without a local version there is nothing to fall back to, so the unreachable error
            // is thrown even when fallback is set.
            if (fallback && version != 0u) { return } else { throw ex }
        }

        // Only 200 replaces the file. Any other status leaves the local copy, and the sync time
        // below is still recorded.
        if (response.status == HttpStatusCode.OK) {
            // Get updated file information
            val bodyText = response.body ?: throw MdkException.Network.InvalidResponse()
            val bodyJson = Json.parseToJsonElement(bodyText).jsonObject
            val bodyTextVersion = bodyJson["version"]?.jsonPrimitive?.content ?: throw MdkException.Network.InvalidResponse()
            val bodyVersion = bodyTextVersion.toUInt()

            // Move downloaded file to final location
            val fileName = "${SdkEnvironment.getWorkDirPath()}/${aux.prefix}${bodyVersion}${aux.extension}"
            val targetPath = fileName.toPath()
            // A package is unzipped into a directory of that name and the archive is deleted; a
            // single file is moved into place in one atomic step.
            if (aux.extension == ".pkg") {
                FileSystem.SYSTEM.createDirectory(targetPath)
                // Unzip package
                ZipFile.unzip(tempName, fileName)
                FileSystem.SYSTEM.delete(tempFile)
            } else {
                FileSystem.SYSTEM.atomicMove(tempFile, targetPath)
            }

            // Schedule the previous version for removal
            if (versionedFile != null) {
                FileSystem.SYSTEM.appendingSink("${SdkEnvironment.getWorkDirPath()}/toremove".toPath()).buffer().use {
                    it.writeUtf8(versionedFile.name + "\n")
                }
            }
        }

        // Update next sync
        if (ThrottlingStore.config != null) {
            // Sync times are keyed by aux.pattern and are recorded for every outcome that gets
            // this far, including statuses other than 200.
            ThrottlingStore.state.auxSyncTimes[aux.pattern] = Clock.System.now().epochSeconds
            ThrottlingStore.save()
        }
    }

    /**
     * Reports the local size and version next to the server's length and version; the remote
     * fields are 0 when the server was not asked or could not be reached.
     */
    internal suspend fun requestAuxiliaryFileStatus(
        aux: AuxFileInfo,
        fallback: Boolean,
    ): AuxiliaryFileHandle.Status {
        val versionedFile = findVersionedFile(aux)
        var localVersion = 0
        var localSize = 0L
        if (versionedFile != null) {
            // sizeOf counts a package directory recursively.
            localSize = sizeOf(FileSystem.SYSTEM, versionedFile.path)
            localVersion = versionedFile.version.toInt()
            if (ThrottlingStore.isAuxThrottled(aux))
                // A throttled file returns local figures only, without contacting the server.
                return AuxiliaryFileHandle.Status(localSize, versionedFile.version, 0, 0u)
        }

        val response = try {
            NetworkEngine.defaultInstance.fetchResource(
                "${NetworkEngine.server}api",
                requestPath = "Mobile/GetAuxiliaryFileInfo",
            ) { urlBuilder: URLBuilder, _: URLBuilder ->
                urlBuilder.parameters.append("type", aux.type.toString())
                urlBuilder.parameters.append("name", aux.name)
                urlBuilder.parameters.append("version", localVersion.toUInt().toString())
                if (SelroLix.options.beta) urlBuilder.parameters.append("beta", "true")
            }
        } catch (ex: MdkException.Network.ServerUnreachable) {
            if (fallback) {
                // With fallback, an unreachable server is answered with local figures, even when
                // there is no local copy (size 0, version 0).
                return AuxiliaryFileHandle.Status(localSize, localVersion.toUInt(), 0, 0u)
            }
            throw ex
        }

        // The server's answer is decoded into its length and version.
        val fileInfo = response.body<SpatialManagerRequestAuxiliaryFileStatusRemoteFileInfo>()
        return AuxiliaryFileHandle.Status(localSize, localVersion.toUInt(), fileInfo.length, fileInfo.version)
    }

    /**
     * A file's size comes from its metadata. A directory adds the sizes of all its descendants,
     * and a missing size counts as 0.
     */
    private fun sizeOf(
        system: FileSystem,
        path: Path,
    ): Long {
        val metadata = system.metadata(path)
        var size = metadata.size ?: 0

        if (metadata.isDirectory) {
            for (child in system.list(path))
                size += sizeOf(system, child)
        }

        return size
    }

    /**
     * Walks an unpacked package. Subdirectories are entered while depth > 0, and each file whose
     * name matches pattern is added with the package's type and version. The path is built from
     * dirPath and the name.
     */
    private fun collectAuxiliaryFiles(
        files: MutableList<AuxiliaryFile>,
        type: Int,
        version: UInt,
        dirPath: Path,
        pattern: Regex?,
        depth: Int,
    ) {
        val system = FileSystem.SYSTEM

        for (path in system.list(dirPath)) {
            val metadata = system.metadata(path)

            if (metadata.isDirectory) {
                if (depth > 0) {
                    collectAuxiliaryFiles(files, type, version, path, pattern, depth - 1)
                }
            } else {
                // Check pattern
                if (pattern == null || pattern.matches(path.name)) {
                    val pathString = "$dirPath/${path.name}"
                    files.add(AuxiliaryFile(
                        type,
                        path.name,
                        pathString,
                        version,
                    ))
                }
            }
        }
    }

    /**
     * Returns null when the map file does not exist. A null aux only verifies required auxiliary
     * files, while a map also records channels for them.
     */
    private fun loadBuildingFile(
        aux: MutableMap<String, ChannelState>?,
        buildingId: String,
    ): Building? {
        assertFileNamePart(buildingId, "buildingId")
        // The building id is the file name, so two ids never share a file.
        val fileName = "${SdkEnvironment.getWorkDirPath()}/${buildingId}.map"

        // Check if file exists
        if (FileSystem.SYSTEM.exists(fileName.toPath())) {
            // Load existing file
            val idRef = Ref.ObjectRef<String?>()
            val nameRef = Ref.ObjectRef<String?>()
            val addressRef = Ref.ObjectRef<String?>()
            val regionRef = Ref.ObjectRef<String?>()
            val versionRef = Ref.IntRef()
            val data = ArrayList<Floor>()
            val auxiliaryFiles = ArrayList<AuxFileInfo>()

            // Read file
            val loader = BuildingLoader(idRef, nameRef, versionRef, addressRef, regionRef, data, auxiliaryFiles)
            val result = SelroLixCore.gipsLoadBuilding(fileName, loader)
            if (result != 0) {
                // ERROR
                val category = result shr 16
                val code = result and 0xffff
                val message = SelroLixCore.gipsGetLastErrorMessage()
                throw MdkException.toCoreException(category, code, message)
            }

            val building = Building(
                idRef.element!!,
                nameRef.element!!,
                versionRef.element,
                data.toTypedArray(),
                addressRef.element,
                regionRef.element,
                auxiliaryFiles,
                fileName,
            )

            // Declare indoor environment
            registerAuxiliaryFiles(aux, building.auxiliaryFiles, true)

            return building
        }

        return null
    }

    /**
     * Handles each auxiliary entry that ThrottlingStore allows. The first time a pattern is seen
     * in a map, a required purpose must already have a local file, or MissingAuxiliary is thrown;
     * then a ChannelState is recorded. Seeing the pattern again from a tile (isIndoor false)
     * enables the existing channel, while another indoor sighting changes nothing.
     */
    private fun registerAuxiliaryFiles(
        aux: MutableMap<String, ChannelState>?,
        auxiliaryInfo: List<AuxFileInfo>,
        isIndoor: Boolean,
    ) {
        for (auxInfo in auxiliaryInfo) {
            // Check if event is allowed
            if (!ThrottlingStore.isAuxAllowed(auxInfo))
                continue

            // Without a map there is nothing to record, so only the required-file check runs.
            if (aux == null) {
                // Files of a registered purpose must be available locally
                if (auxInfo.type in auxiliaryPurposes && findVersionedFile(auxInfo) == null) {
                    throw MdkException.MissingAuxiliary()
                }
            } else {
                val channel = aux[auxInfo.pattern]
                if (channel == null) {
                    // Files of a registered purpose must be available locally
                    if (auxInfo.type in auxiliaryPurposes) {
                        if (findVersionedFile(auxInfo) == null) {
                            throw MdkException.MissingAuxiliary()
                        }
                    }
                    aux[auxInfo.pattern] = ChannelState(auxInfo, isIndoor)
                } else if (!isIndoor) {
                    channel.enabled = true
                }
            }
        }
    }

    /**
     * Works like registerAuxiliaryFiles, but a required purpose is downloaded instead of being
     * checked. The download runs only the first time a pattern enters the map, and its errors
     * propagate to the caller.
     */
    private suspend fun requestAuxiliaryFiles(
        aux: MutableMap<String, ChannelState>,
        auxiliaryFiles: Collection<AuxFileInfo>,
        isIndoor: Boolean,
        fallback: Boolean,
    ) {
        for (auxInfo in auxiliaryFiles) {
            // Check if event is allowed
            if (!ThrottlingStore.isAuxAllowed(auxInfo))
                continue

            val channel = aux[auxInfo.pattern]
            if (channel == null) {
                if (auxInfo.type in auxiliaryPurposes) {
                    requestAuxiliaryFile(auxInfo, fallback)
                }
                aux[auxInfo.pattern] = ChannelState(auxInfo, isIndoor)
            } else if (!isIndoor) {
                channel.enabled = true
            }
        }
    }

    /**
     * Returns the building after syncing with the server. When throttled, it returns the local
     * file without a request. If the server cannot be reached and fallback is allowed, it returns
     * the local file. On 200 it returns the new file, and on any other status the local one. The
     * auxiliary files are registered or requested in every case.
     */
    private suspend fun fetchBuilding(
        aux: MutableMap<String, ChannelState>,
        buildingId: String,
        fallback: Boolean,
    ): Building {
        assertFileNamePart(buildingId, "buildingId")

        // Init current version (zero means no local file)
        var version = 0U
        val fileName = "${SdkEnvironment.getWorkDirPath()}/${buildingId}.map"
        val filePath = fileName.toPath()

        var currentBuilding: Building? = null
        if (FileSystem.SYSTEM.exists(filePath)) {
            // Load existing file
            val idRef = Ref.ObjectRef<String?>()
            val nameRef = Ref.ObjectRef<String?>()
            val addressRef = Ref.ObjectRef<String?>()
            val regionRef = Ref.ObjectRef<String?>()
            val versionRef = Ref.IntRef()
            val data = ArrayList<Floor>()
            val auxiliaryFiles = ArrayList<AuxFileInfo>()

            val loader = BuildingLoader(idRef, nameRef, versionRef, addressRef, regionRef, data, auxiliaryFiles)
            val result = SelroLixCore.gipsLoadBuilding(fileName, loader)
            if (result != 0) {
                // ERROR
                val category = result shr 16
                val code = result and 0xffff
                val message = SelroLixCore.gipsGetLastErrorMessage()
                throw MdkException.toCoreException(category, code, message)
            }

            // Reconstruct current file
            val building = Building(
                idRef.element!!,
                nameRef.element!!,
                versionRef.element,
                data.toTypedArray(),
                addressRef.element,
                regionRef.element,
                auxiliaryFiles,
                fileName,
            )
            // The local version is sent, so the server can skip the download when it is current.
            version = building.version.toUInt()

            // Check if sync is not needed
            val config = ThrottlingStore.config
            if (config != null) {
                val now = Clock.System.now().epochSeconds
                val lastSync = ThrottlingStore.state.buildingSyncTimes[buildingId]
                // Same rule as for tiles: a sync newer than minSyncEpoch and within
                // buildingIntervalSeconds skips the network; the auxiliary files are only
                // registered, not downloaded.
                if (lastSync != null && lastSync > config.minSyncEpoch && now - lastSync < config.buildingIntervalSeconds) {
                    // Declare indoor environment
                    registerAuxiliaryFiles(aux, building.auxiliaryFiles, true)

                    return building
                }
            }

            // Kept for the fallback path and for replies that carry no new file.
            currentBuilding = building
        }

        // Init temp file
        val tempName = "${SdkEnvironment.getWorkDirPath()}/tmp_{map}_${Random.nextLong().toULong()}_${buildingId}.download"
        val tempFile = tempName.toPath()

        val response = try {
            NetworkEngine.defaultInstance.downloadFile(
                "${NetworkEngine.server}api",
                requestPath = "Mobile/DownloadMapFile",
                temporaryFile = tempFile,
            ) { urlBuilder: URLBuilder, _: URLBuilder ->
                urlBuilder.parameters.append("id", buildingId)
                urlBuilder.parameters.append("version", version.toString())
            }
        } catch (ex: MdkException.Network.ServerUnreachable) {
            // Fallback needs a local file to return; otherwise the error goes to the caller.
            if (fallback && currentBuilding != null) {
                // Declare indoor environment
                registerAuxiliaryFiles(aux, currentBuilding.auxiliaryFiles, true)

                return currentBuilding
            } else {
                throw ex
            }
        }

        // A reply other than 200 keeps the local building. With no local file and no 200, result
        // stays null and the call ends in Impossible.
        var result: Building? = currentBuilding
        if (response.status == HttpStatusCode.OK) {
            // Rename local file
            FileSystem.SYSTEM.atomicMove(tempFile, filePath)

            // Reconstruct current file
            val idRef = Ref.ObjectRef<String?>()
            val nameRef = Ref.ObjectRef<String?>()
            val addressRef = Ref.ObjectRef<String?>()
            val regionRef = Ref.ObjectRef<String?>()
            val versionRef = Ref.IntRef()
            val data = ArrayList<Floor>()
            val auxiliaryFiles = ArrayList<AuxFileInfo>()

            val loader = BuildingLoader(idRef, nameRef, versionRef, addressRef, regionRef, data, auxiliaryFiles)
            val localResult = SelroLixCore.gipsLoadBuilding(fileName, loader)
            if (localResult != 0) {
                // ERROR
                val category = localResult shr 16
                val code = localResult and 0xffff
                val message = SelroLixCore.gipsGetLastErrorMessage()
                throw MdkException.toCoreException(category, code, message)
            }

            val building = Building(
                idRef.element!!,
                nameRef.element!!,
                versionRef.element,
                data.toTypedArray(),
                addressRef.element,
                regionRef.element,
                auxiliaryFiles,
                fileName,
            )

            // isUpdated marks a newly downloaded file, while isSynchronized marks any building
            // whose server check got an answer.
            building.isUpdated = true
            result = building
        }

        // Save the current time
        if (result != null) {
            result.isSynchronized = true

            // Update next sync time
            if (ThrottlingStore.config != null) {
                // The sync time is saved before the auxiliary downloads, so a failure there does
                // not cause the map to be fetched again within the interval.
                ThrottlingStore.state.buildingSyncTimes[buildingId] = Clock.System.now().epochSeconds
                ThrottlingStore.save()
            }

            // These channels are marked indoor, so a later tile that names the same pattern
            // enables them.
            requestAuxiliaryFiles(aux, result.auxiliaryFiles, true, fallback)
            return result
        }

        throw SelroLixException.Impossible()
    }

    /**
     * Builds a tile from disk only, throwing MissingTile when the file is absent. A zero-length
     * file is a stored empty tile (requestTile writes one on 205). The tile's buildings come from
     * the region's cache or from their map files, and a missing one throws MissingBuilding.
     */
    internal fun loadTile(
        region: Region,
        x: Int,
        y: Int,
    ): Tile {
        val fileName = "${SdkEnvironment.getWorkDirPath()}/14_${x}_${y}.tile"
        val tilePath = fileName.toPath()
        if (!FileSystem.SYSTEM.exists(tilePath)) throw MdkException.MissingTile()

        val size = FileSystem.SYSTEM.metadataOrNull(tilePath)?.size
        val result: Tile
        // A missing or zero size means an empty tile, which has no buildings and no auxiliary
        // files.
        if (size != null && size > 0L) {
            val tileZoom = Ref.IntRef()
            val tileX = Ref.IntRef()
            val tileY = Ref.IntRef()
            val tileVersion = Ref.IntRef()
            val buildingIds = ArrayList<String>()
            val auxiliaryFiles = ArrayList<AuxFileInfo>()

            val loader = BuildingRequestCollector(tileX, tileY, tileZoom, tileVersion, buildingIds, auxiliaryFiles)
            val loadResult = SelroLixCore.gipsLoadTile(fileName, loader)
            if (loadResult != 0) {
                // ERROR
                val category = loadResult shr 16
                val code = loadResult and 0xffff
                val message = SelroLixCore.gipsGetLastErrorMessage()
                throw MdkException.toCoreException(category, code, message)
            }

            // Position and version come from the file, not from the x and y arguments.
            result = Tile(tileX.element, tileY.element, tileVersion.element, buildingIds.toTypedArray(), auxiliaryFiles, fileName)

            // Load floors and auxiliary files
            for (id in result.buildingIds) {
                // region.allBuildings is shared by all tiles of the region, so a building that
                // sits on several tiles is parsed only once.
                val building = region.allBuildings[id]
                if (building == null) {
                    val loadedBuilding = loadBuildingFile(region.allAuxiliaryFiles, id)
                    if (loadedBuilding == null) throw MdkException.MissingBuilding()
                    region.allBuildings[id] = loadedBuilding
                    result.buildingMap[id] = loadedBuilding
                } else {
                    result.buildingMap[id] = building
                }
            }

            // Tile channels are registered with isIndoor false, after the buildings, so patterns
            // the buildings already registered get enabled.
            registerAuxiliaryFiles(region.allAuxiliaryFiles, result.auxiliaryFiles, false)
        } else {
            // No tile
            result = Tile(x, y, 0, emptyArray(), emptyList(), "")
        }

        // The tile is also offered to the core when it is empty; in that case no file name is
        // passed.
        lateAddTileFile(result)

        return result
    }

    /**
     * Syncs one zoom-14 tile. Throttled and unreachable-with-fallback cases use the local tile
     * through prepareTile. A 200 reply stores the new file and a 205 reply stores an empty one.
     * The tile's auxiliary files are requested before its buildings are fetched, and the sync time
     * is saved after both.
     */
    internal suspend fun requestTile(
        region: Region,
        x: Int,
        y: Int,
        fallback: Boolean,
    ): Tile {
        // Init current version (zero means no local file)
        var version = 0U
        // Stays null only when there is no local file.
        var currentTile: Tile? = null
        val fileName = "${SdkEnvironment.getWorkDirPath()}/" + 14 + "_${x}_$y.tile"
        val filePath = fileName.toPath()

        if (FileSystem.SYSTEM.exists(filePath)) {
            val size = FileSystem.SYSTEM.metadataOrNull(filePath)?.size
            if (size != null && size > 0L) {
                // Load existing file
                val tileZoom = Ref.IntRef()
                val tileX = Ref.IntRef()
                val tileY = Ref.IntRef()
                val tileVersion = Ref.IntRef()
                val buildingIds = ArrayList<String>()
                val auxiliaryFiles = ArrayList<AuxFileInfo>()

                val loader = BuildingRequestCollector(tileX, tileY, tileZoom, tileVersion, buildingIds, auxiliaryFiles)
                val result = SelroLixCore.gipsLoadTile(fileName, loader)
                if (result != 0) {
                    // ERROR
                    val category = result shr 16
                    val code = result and 0xffff
                    val message = SelroLixCore.gipsGetLastErrorMessage()
                    throw MdkException.toCoreException(category, code, message)
                }

                currentTile = Tile(tileX.element, tileY.element, tileVersion.element, buildingIds.toTypedArray(), auxiliaryFiles, fileName)
                version = currentTile.version.toUInt()
            } else {
                // An empty local file gives version 0, so the server is asked as if the tile were
                // not stored.
                currentTile = Tile(x, y, 0, emptyArray(), emptyList(), "")
            }

            val config = ThrottlingStore.config
            if (config != null) {
                val now = Clock.System.now().epochSeconds
                // Tile sync times are keyed by "14~x-y", for example "14~8192-10490".
                val lastSync = ThrottlingStore.state.tileSyncTimes["14~$x-$y"]
                if (lastSync != null && lastSync > config.minSyncEpoch && now - lastSync < config.tileIntervalSeconds) {
                    // Load floors and auxiliary files
                    return prepareTile(currentTile, region)
                }
            }
        }

        // Init temp file
        val tempName = "${SdkEnvironment.getWorkDirPath()}/tmp_${"{tile}"}_${Random.nextLong().toULong()}_14_${x}_${y}.download"
        val tempFile = tempName.toPath()

        val response = try {
            NetworkEngine.defaultInstance.downloadFile(
                "${NetworkEngine.server}api",
                requestPath = "Mobile/DownloadTileFile",
                temporaryFile = tempFile,
            ) { urlBuilder: URLBuilder, _: URLBuilder ->
                urlBuilder.parameters.append("zoom", "14")
                urlBuilder.parameters.append("x", x.toString())
                urlBuilder.parameters.append("y", y.toString())
                urlBuilder.parameters.append("version", version.toString())
            }
        } catch (ex: MdkException.Network.ServerUnreachable) {
            // A stored empty tile counts as a local copy for fallback.
            if (fallback && currentTile != null) {
                // Load floors and auxiliary files
                return prepareTile(currentTile, region)
            } else {
                throw ex
            }
        }

        if (response.status == HttpStatusCode.OK) {
            // Rename local file
            FileSystem.SYSTEM.atomicMove(tempFile, filePath)

            // Reconstruct current file
            val tileZoom = Ref.IntRef()
            val tileX = Ref.IntRef()
            val tileY = Ref.IntRef()
            val tileVersion = Ref.IntRef()
            val buildingIds = ArrayList<String>()
            val auxiliaryFiles = ArrayList<AuxFileInfo>()

            val loader = BuildingRequestCollector(tileX, tileY, tileZoom, tileVersion, buildingIds, auxiliaryFiles)
            val result = SelroLixCore.gipsLoadTile(fileName, loader)
            if (result != 0) {
                // ERROR
                val category = result shr 16
                val code = result and 0xffff
                val message = SelroLixCore.gipsGetLastErrorMessage()
                throw MdkException.toCoreException(category, code, message)
            }

            currentTile = Tile(tileX.element, tileY.element, tileVersion.element, buildingIds.toTypedArray(), auxiliaryFiles, fileName)
            currentTile.isUpdated = true
        } else if (response.status == HttpStatusCode.ResetContent) {
            // Check if tile was not empty
            if (currentTile == null || !currentTile.isEmpty) {
                // Create empty file
                FileSystem.SYSTEM.sink(filePath).buffer().use { }
                currentTile = Tile(x, y, 0, emptyArray(), emptyList(), "")
                currentTile.isUpdated = true
            }
        }

        // Save the current time
        if (currentTile != null) {
            currentTile.isSynchronized = true

            // Don't load references to files for empty tiles
            if (!currentTile.isEmpty) {
                // Tile auxiliary files enter the region's channel map first, as non-indoor; the
                // buildings fetched below then find those patterns already present and leave them
                // unchanged.
                requestAuxiliaryFiles(region.allAuxiliaryFiles, currentTile.auxiliaryFiles, false, fallback)

                for (id in currentTile.buildingIds) {
                    var building = region.allBuildings[id]
                    if (building == null) {
                        // Each building is fetched with the region's shared channel map and the
                        // same fallback flag. A building that fails makes the whole tile request
                        // fail before the tile's sync time is saved.
                        building = fetchBuilding(region.allAuxiliaryFiles, id, fallback)
                        region.allBuildings[id] = building
                    }

                    currentTile.buildingMap[id] = building
                }
            }

            // Update next sync time
            if (ThrottlingStore.config != null) {
                ThrottlingStore.state.tileSyncTimes["14~$x-$y"] = Clock.System.now().epochSeconds
                ThrottlingStore.save()
            }

            // Request tile file
            lateAddTileFile(currentTile)

            return currentTile
        }

        throw SelroLixException.Impossible()
    }

    /**
     * Runs once the sensor reader is ready and hands the tile to the core only when the core has
     * requested it. Removing the key from requestedTiles makes sure each request is served once.
     */
    private fun lateAddTileFile(tile: Tile) {
        // Hand the tile to the core from the sensor reader
        SelroLix.sensorReader.runWhenReady {
            // x fills the high 32 bits and y the low 32 bits; tile (8192, 10490) becomes 8192 *
            // 2^32 + 10490.
            val combined = (tile.x.toLong() shl Int.SIZE_BITS) or (tile.y.toLong())
            if (CoreEventListener.requestedTiles.remove(combined)) {
                val result = SelroLixCore.gipsLateAddTileFile(
                    if (!tile.isEmpty) tile.tileFileName else null,
                    14,
                    tile.x,
                    tile.y,
                )
                if (result != 0) {
                    // ERROR
                    val category = result shr 16
                    val code = result and 0xffff
                    val message = SelroLixCore.gipsGetLastErrorMessage()
                    throw MdkException.toCoreException(category, code, message)
                }
            }
        }
    }

    internal fun assertLatitude(
        latitude: Double,
        name: String,
    ) {
        // The bounds are inclusive, so exactly -90 and 90 are accepted.
        if (latitude < -90.0 || latitude > 90.0)
            throw SelroLixException.InvalidArgument("$name must be between -90 and 90 degrees")
    }

    internal fun assertLongitude(
        longitude: Double,
        name: String,
    ) {
        // The bounds are inclusive, so exactly -180 and 180 are accepted.
        if (longitude < -180.0 || longitude > 180.0)
            throw SelroLixException.InvalidArgument("$name must be between -180 and 180 degrees")
    }

    private fun assertFileNamePart(
        value: String,
        name: String,
    ) {
        // These values become file names inside the work directory, so a separator or NUL
        // character would point the path somewhere else.
        if (value.contains('/') || value.contains('\\') || value.contains('\u0000'))
            throw SelroLixException.InvalidArgument("$name cannot contain path separators")
    }

    /**
     * Fills in a tile that came from disk for requestTile, the same way loadTile does: cached or
     * locally loaded buildings, then the tile's auxiliary files as non-indoor. Empty tiles skip
     * both steps but are still offered to the core.
     */
    private fun prepareTile(tile: Tile, region: Region): Tile {
        // Load floors and auxiliary files
        if (!tile.isEmpty) {
            for (id in tile.buildingIds) {
                val building = region.allBuildings[id]
                if (building == null) {
                    val loadedBuilding = loadBuildingFile(region.allAuxiliaryFiles, id)
                    if (loadedBuilding == null) throw MdkException.MissingBuilding()
                    region.allBuildings[id] = loadedBuilding
                    tile.buildingMap[id] = loadedBuilding
                } else {
                    tile.buildingMap[id] = building
                }
            }

            registerAuxiliaryFiles(region.allAuxiliaryFiles, tile.auxiliaryFiles, false)
        }

        lateAddTileFile(tile)

        return tile
    }

}
