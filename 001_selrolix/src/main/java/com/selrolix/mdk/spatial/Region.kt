package com.selrolix.mdk.spatial

import com.selrolix.SelroLixCore
import com.selrolix.SelroLixException.Impossible
import com.selrolix.geo.Coord2D
import com.selrolix.geo.LocalTangentPlane
import com.selrolix.math.Vec2d
import com.selrolix.mdk.CalibrationManager
import com.selrolix.mdk.FeatureRequest
import com.selrolix.mdk.SelroLix
import com.selrolix.mdk.LocationListener
import com.selrolix.mdk.LocationSession
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.SpatialManager
import com.selrolix.mdk.internal.CoreEventListener
import com.selrolix.mdk.sensor.ChannelState
import com.selrolix.mdk.sensor.BootCommand
import com.selrolix.mdk.sensor.Feature
import com.selrolix.mdk.sensor.LocalFrame
import com.selrolix.mdk.sensor.ListenerHolder
import com.selrolix.mdk.sensor.SensorSource
import com.selrolix.mdk.sensor.TestHarness
import com.selrolix.mdk.sensor.Logger
import com.selrolix.mdk.sensor.SensorSubscription
import com.selrolix.mdk.sensor.SensorTimeCounter
import com.selrolix.mdk.sensor.ClockCounter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

import kotlin.text.Regex

/**
 * Representation of a region of the world.
 * Region data can be requested and added as needed.
 *
 */
class Region : Place() {
	
	/**
	 * Local tangent plane origin and last local position, used for border checks.
	 */

	private val tangentState = LocalFrame()

	/**
	 * The key packs the tile x index into the upper 32 bits and y into the lower ones. Insertion
	 * order is kept, so tiles lists tiles in load order.
	 */
	private val tileMap = LinkedHashMap<Long, Tile>()
	
	private val buildingMap = LinkedHashMap<String, Building>()
	
	private var auxiliaryFiles: MutableMap<String, ChannelState> = LinkedHashMap()

	/**
	 * Get the list of tiles which are part of this region.
	 */
	val tiles: List<Tile>
		get() = tileMap.values.toList()

	/**
	 * Get the list of buildings which are part of this region.
	 */
	val buildings: List<Building>
		get() = buildingMap.values.toList()

	/**
	 * Finds a building in this region.
	 *
	 * @param    id String denoting the building id.
	 * @return The building if found, null otherwise.
	 */
	fun findBuilding(id: String) = buildingMap[id]
	
	/**
	 * Find auxiliary files of this region.
	 *
	 * @param    purpose Filter for specific purpose.
	 * @param    pattern Optional search pattern to be applied to the name.
	 * @param    depth Search depth.
	 * @return Found auxiliary files (maybe none).
	 */
	@Throws(MdkException::class)
	override fun findAuxiliaryFiles(purpose: AuxiliaryFile.Purpose, pattern: Regex?, depth: Int): List<AuxiliaryFile> = findAuxiliaryFiles(purpose, true, pattern, depth)

	/**
	 * Find auxiliary files of this region.
	 *
	 * @param    purpose Filter for specific purpose.
	 * @param    includeIndoor Whether to include the ones specific for building subregions.
	 * @param    pattern Optional search pattern to be applied to the name.
	 * @param    depth Search depth.
	 * @return Found auxiliary files (maybe none).
	 */
	@Throws(MdkException::class)
	fun findAuxiliaryFiles(purpose: AuxiliaryFile.Purpose, includeIndoor: Boolean, pattern: Regex? = null, depth: Int = 1): List<AuxiliaryFile> {
		val list = ArrayList<AuxiliaryFile>()
		// With includeIndoor true the enabled flag is ignored. With false, only enabled entries of
		// the matching purpose are searched.
		for (aux in auxiliaryFiles.values) if (aux.channel.type == purpose.value && (aux.enabled || includeIndoor)) SpatialManager.appendAuxiliaryFiles(list, aux.channel, pattern, depth)
		return list
	}

	/**
	 * Retrieve a group of handles for the loaded auxiliary files.
	 *
	 * @param    purpose Filter for specific purpose.
	 * @return Handles for retrieved auxiliary files (maybe none).
	 */
	@Throws(MdkException::class)
	override fun getAuxiliaryFileHandles(purpose: AuxiliaryFile.Purpose): AuxiliaryFileHandle.Group = getAuxiliaryFileHandles(purpose, true)

	/**
	 * Retrieve a group of handles for the loaded auxiliary files.
	 *
	 * @param    purpose Filter for specific purpose.
	 * @param    includeIndoor Whether to include the ones specific for building subregions.
	 * @return Handles for retrieved auxiliary files (maybe none).
	 */
	@Throws(MdkException::class)
	fun getAuxiliaryFileHandles(purpose: AuxiliaryFile.Purpose, includeIndoor: Boolean): AuxiliaryFileHandle.Group {
		val list = ArrayList<AuxiliaryFileHandle>()
		for (aux in auxiliaryFiles.values) if (aux.channel.type == purpose.value && (aux.enabled || includeIndoor)) list.add(AuxiliaryFileHandle(aux.channel))
		return AuxiliaryFileHandle.Group(list)
	}

	/**
	 * Tell if the provided coordinates are inside the region but near the border.
	 *
	 * @param    coordinates The coordinates to be checked.
	 * @param    distance Margin around the point, in local plane units, that must be covered by loaded tiles.
	 * @return True if the specified coordinates are either outside the loaded region or too near to its borders.
	 *
	 */
	fun isNearOrOutsideBorder(coordinates: Coord2D, distance: Double) = isNearOrOutsideBorder(coordinates.longitude, coordinates.latitude, distance)

	/**
	 * Tell if the provided longitude and latitude are inside the region but near the border.
	 *
	 * @param    longitude The longitude to be checked.
	 * @param    latitude The latitude to be checked.
	 * @param    distance Margin around the point, in local plane units, that must be covered by loaded tiles.
	 * @return True if the specified longitude and latitude are either outside the loaded region or too near to its borders.
	 *
	 */
	fun isNearOrOutsideBorder(longitude: Double, latitude: Double, distance: Double): Boolean {
		// With no tiles loaded every point counts as outside, and the tangent state is left
		// untouched.
		if (tileMap.isEmpty()) return true
		var plane = tangentState.plane
		// The first call only anchors the local plane at the queried point and does not compute a
		// local position for it.
		if (plane == null) tangentState.plane = LocalTangentPlane(longitude, latitude)
		else {
			val pos = plane.toLocal2d(longitude, latitude)
			tangentState.origin = pos
			var dist2 = 0.0
			// The squared length is compared with 10000 squared (1e8), which avoids a square root.
			for (v in pos.values) dist2 += v * v
			// Re-centre the local plane once the point is more than 10000 units away from its origin
			if (dist2 > 10000.0 * 10000.0) {
				tangentState.plane = LocalTangentPlane(longitude, latitude)
				tangentState.origin = Vec2d.zero()
			}
		}
		plane = tangentState.plane ?: throw Impossible()
		// Corners of a square of side 2 * distance around the current local position. For example,
		// a position of (3, 4) with distance 5 gives (-2, -1) and (8, 9) before conversion to
		// WGS84.
		val sw = plane.toWGS84(tangentState.origin.values[0] - distance, tangentState.origin.values[1] - distance) ?: throw Impossible()
		val ne = plane.toWGS84(tangentState.origin.values[0] + distance, tangentState.origin.values[1] + distance) ?: throw Impossible()
		val (swX,swY) = SpatialManager.getTileIndices(sw.longitude, sw.latitude)
		val (neX,neY) = SpatialManager.getTileIndices(ne.longitude, ne.latitude)
		// Tile key: x index in the upper 32 bits, y index in the lower ones
		for (x in swX..neX) for (y in swY..neY) if (!tileMap.containsKey((x.toLong() shl 32) or y.toLong())) return true
		return false
	}

	/**
	 * Request the tiles of an additional area, extending the tiles already loaded for this region.
	 *
	 * @param    southWest WGS84 coordinates of the south-west corner of the area to be retrieved.
	 * @param    northEast WGS84 coordinates of the north-east corner of the area to be retrieved.
	 * @param    fallback Fallback flag forwarded to each tile request.
	 *
	 */
	@Throws(MdkException::class, CancellationException::class)
	suspend fun requestAdditionalArea(southWest: Coord2D, northEast: Coord2D, fallback: Boolean = true) = requestAdditionalArea(southWest.longitude, southWest.latitude, northEast.longitude, northEast.latitude, fallback)

	/**
	 * Request the tiles of an additional area, extending the tiles already loaded for this region.
	 *
	 * @param    swLongitude Longitude of the western border of the area to be retrieved.
	 * @param    swLatitude Latitude of the southern border of the area to be retrieved.
	 * @param    neLongitude Longitude of the eastern border of the area to be retrieved.
	 * @param    neLatitude Latitude of the northern border of the area to be retrieved.
	 * @param    fallback Fallback flag forwarded to each tile request.
	 *
	 */
	@Throws(MdkException::class, CancellationException::class)
	suspend fun requestAdditionalArea(swLongitude: Double, swLatitude: Double, neLongitude: Double, neLatitude: Double, fallback: Boolean = true) {
		SelroLix.assertInit()
		SpatialManager.assertLatitude(swLatitude, "swLatitude")
		SpatialManager.assertLatitude(neLatitude, "neLatitude")
		SpatialManager.assertLongitude(swLongitude, "swLongitude")
		SpatialManager.assertLongitude(neLongitude, "neLongitude")
		val (swX,swY) = SpatialManager.getTileIndices(swLongitude, swLatitude)
		val (neX,neY) = SpatialManager.getTileIndices(neLongitude, neLatitude)
		// When the western tile column lies east of the eastern one, nothing is loaded. An
		// inverted y range leaves the inner loop empty.
		if (swX > neX) return
		// Once a requested tile comes back not synchronized, the remaining tiles are loaded locally
		var loadLocally = false
		// Tiles are visited column by column. After the first requested tile comes back
		// unsynchronized, every later missing tile is loaded locally and is never requested again,
		// even if it is in another column.
		for (x in swX..neX) for (y in swY..neY) {
			val index = (x.toLong() shl 32) or y.toLong()
			// Tiles already loaded are skipped, so overlapping or repeated areas cost nothing
			// extra.
			if (!tileMap.containsKey(index)) {
				if (!loadLocally) {
					val tile = SpatialManager.requestTile(this, x, y, fallback)
					if (!tile.isSynchronized) loadLocally = true
					tileMap[index] = tile
				} else tileMap[index] = SpatialManager.loadTile(this, x, y)
			}
		}
	}
	
	/**
	 * Load the tiles of an additional area, which will be added to the tiles already loaded for this region.
	 *
	 * @param    southWest WGS84 coordinates of the south-west corner of the area to be retrieved.
	 * @param    northEast WGS84 coordinates of the north-east corner of the area to be retrieved.
	 *
	 */
	@Throws(MdkException::class)
	fun loadAdditionalArea(southWest: Coord2D, northEast: Coord2D) = loadAdditionalArea(southWest.longitude, southWest.latitude, northEast.longitude, northEast.latitude)
	
	/**
	 * Load the tiles of an additional area, which will be added to the tiles already loaded for this region.
	 *
	 * @param    swLongitude Longitude of the western edge of the area to be retrieved.
	 * @param    swLatitude Latitude of the southern edge of the area to be retrieved.
	 * @param    neLongitude Longitude of the eastern edge of the area to be retrieved.
	 * @param    neLatitude Latitude of the northern edge of the area to be retrieved.
	 *
	 */
	@Throws(MdkException::class)
	fun loadAdditionalArea(swLongitude: Double, swLatitude: Double, neLongitude: Double, neLatitude: Double) {
		SelroLix.assertInit()
		SpatialManager.assertLatitude(swLatitude, "swLatitude")
		SpatialManager.assertLatitude(neLatitude, "neLatitude")
		SpatialManager.assertLongitude(swLongitude, "swLongitude")
		SpatialManager.assertLongitude(neLongitude, "neLongitude")
		val (swX,swY) = SpatialManager.getTileIndices(swLongitude, swLatitude)
		val (neX,neY) = SpatialManager.getTileIndices(neLongitude, neLatitude)
		// Same range rule as requestAdditionalArea.
		if (swX > neX) return
		for (x in swX..neX) for (y in swY..neY) {
			val index = (x.toLong() shl 32) or y.toLong()
			if (!tileMap.containsKey(index)) tileMap[index] = SpatialManager.loadTile(this, x, y)
		}
	}

	/**
	 * Starts localization.
	 *
	 * @param    listener Completion and error handlers.
	 * @param    scope Origin scope for callbacks handled through the listener.
	 * @return Handle for this localization session.
	 *
	 * @throws MdkException An error occurred.
	 *
	 */
	@Throws(MdkException::class)
	override suspend fun startLocalization(listener: LocationListener, scope: CoroutineScope): LocationSession = Feature.start(Feature.LOCALIZATION, this) startFeature@{
		Logger.writeLog('A', 16, "Region.startLocalization()", false)
		TestHarness.applySensorLocation()
		val r = SelroLix.sensorReader
		val copy = ArrayList<FeatureRequest>()
		try {
			CoreEventListener.start(this, scope, listener)
			val flags = intArrayOf(0)
			var rc = SelroLixCore.gipsGetParameter(flags, 0)
			// The return code packs two values: the upper 16 bits and the lower 16 bits are passed
			// separately. For example, 0x00020005 gives 2 and 5.
			if (rc != 0) throw MdkException.toCoreException(rc shr 16, rc and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
			// A negative flag value turns off the calibration check below.
			r.active = (flags[0] < 0)
			// Parameter 0 is changed here. The sensors the reader starts for peer 1 are released on
			// every exit: a calibration request, an error, or a later stop.
			rc = SelroLixCore.gipsSetParameter(0, r.readValue(1, flags[0]))
			if (rc != 0) throw MdkException.toCoreException(rc shr 16, rc and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
			var calibrationRequest = 0
			if (!r.active) {
				val fl = intArrayOf(0)
				rc = SelroLixCore.gipsCheckCalibration(fl)
				if (rc != 0) throw MdkException.toCoreException(rc shr 16, rc and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
				calibrationRequest = fl[0]
			}
			// The harness config is used only in tests. An injected exception is thrown once and
			// then cleared. An injected calibration request replaces the real one. Otherwise the
			// request is dropped unless the boot entries include Calibration.
			TestHarness.config?.also {
				val e = TestHarness.localizationException
				if (e != null) {
					TestHarness.localizationException = null
					throw TestHarness.parseException(e)
				}
				val req = TestHarness.calibrationRequest
				if (req > 0) {
					TestHarness.calibrationRequest = 0
					calibrationRequest = req
				} else if (!it.entries.contains(BootCommand.Calibration)) calibrationRequest = 0
			}
			// A needed calibration is reported rather than thrown. The same state as in the error
			// path is undone, the listener is called in the given scope, and a session that is not
			// alive is returned.
			if (calibrationRequest != 0) {
				Logger.writeLog('P', 32, "onCalibrationRequest($calibrationRequest)", false)
				r.setFlags(1)
				r.queue.clear()
				CoreEventListener.stop()
				Feature.owner = null
				Feature.current = Feature.NONE
				scope.launch {
					listener.onCalibrationRequest(CalibrationManager.translate(calibrationRequest))
				}
				return@startFeature LocationSession(this).apply {
					isAlive = false
				}
			}
			// Requests queued before the start are taken out now and fulfilled with the new
			// session once it exists.
			copy.addAll(r.queue.toList())
			r.queue.clear()
			notifyStartLocalization()
			r.awaitReady {
				startUniversalLocalization(r)
			}
		} catch (e: Throwable) {
			Logger.error("Localization aborted", e)
			r.setFlags(1)
			r.queue.clear()
			CoreEventListener.stop()
			Feature.owner = null
			Feature.current = Feature.NONE
			throw e
		}
		// This is assigned only after a successful start; stopLocalization dereferences it with
		// !!.
		sensorReader = r
		return@startFeature startLocationSession().also {
			CoreEventListener.fullFillRequests(copy, it)
		}
	}

	/**
	 * Stops the localization service.
	 *
	 * @throws MdkException An error occurred.
	 *
	 */
	@Throws(MdkException::class)
	override suspend fun stopLocalization() {
		Feature.stop(Feature.LOCALIZATION, this) {
			Logger.writeLog('A', 16, "Region.stopLocalization()", false)
			// The holder returned by stop is passed on so that pending requests can still reach
			// their listeners.
			val h = CoreEventListener.stop()
			val r = sensorReader!!
			r.awaitReady {
				stopUniversalLocalization(r, this@Region, h)
			}
			notifyStopLocalization()
			stopLocationSession()
		}
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller alter this region's
	 * tiles.
	 */
	internal val allTiles: MutableMap<Long, Tile> get() = tileMap

	/**
	 * Returns the live map; the buildings property returns a snapshot instead.
	 */
	internal val allBuildings: MutableMap<String, Building> get() = buildingMap

	internal val allAuxiliaryFiles: MutableMap<String, ChannelState> get() = auxiliaryFiles

	/**
	 * Replaces the whole map instead of merging into it.
	 */
	internal fun setAllAuxiliaryFiles(files: MutableMap<String, ChannelState>) {
		auxiliaryFiles = files
	}

}

private fun startUniversalLocalization(r: SensorSource) {
	val rc = SelroLixCore.gipsStartUniversalLocalization()
	if (rc != 0) throw MdkException.toCoreException(rc shr 16, rc and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
	val c = SensorSubscription.INSTANCE
	// A time source is chosen only when no channel is registered yet. If any of the lowest 3
	// sensor flag bits is set, a sensor time counter is used; otherwise a clock counter.
	if (r.listeners.isEmpty()) r.timeSource = if ((r.sensorFlags and 7) != 0) SensorTimeCounter(0) else ClockCounter(0)
	r.listeners.add(c)
}

private fun stopUniversalLocalization(r: SensorSource, region: Region, h: ListenerHolder) {
	// The sensors of peer 1 and the subscription are released before the core stops.
	r.setFlags(1)
	r.removeListener(SensorSubscription.INSTANCE)
	val rc = SelroLixCore.gipsStopUniversalLocalization()
	if (rc != 0) throw MdkException.toCoreException(rc shr 16, rc and 0xffff, SelroLixCore.gipsGetLastErrorMessage())
	val list = r.queue.toList()
	r.queue.clear()
	// Requests still pending at stop are fulfilled with the current session, which must exist at
	// this point.
	if (list.isNotEmpty()) CoreEventListener.fullFillRequests(h, list, region.locationSession!!)
}
