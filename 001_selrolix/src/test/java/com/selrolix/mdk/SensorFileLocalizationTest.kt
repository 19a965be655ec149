/*
 * Checks that a localization started after behindCheck runs on the sensors file set up by
 * StandIns.localize. The first location update completes a deferred, and its latitude, longitude
 * and timestamp are compared with fixed values.
 */
package com.selrolix.mdk

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SelroLix.setSensorFile: a localization started afterwards runs on the file's samples. */
@RunWith(RobolectricTestRunner::class)
class SensorFileLocalizationTest {
    @get:Rule val tmp = TemporaryFolder()

    @After
    fun tearDown() = leave()

    @Test
    fun localizationRunsOnTheFileSamples() = runBlocking {
        behindCheck()
        val fix = CompletableDeferred<Location>()
        StandIns(tmp).localize(this, listener = object : Quiet() {
            override suspend fun onLocationUpdated(location: Location) { fix.complete(location) }
        }) {
            // Waits up to 5 s for the first fix; complete takes effect only once, so later fixes
            // are ignored.
            val location = withTimeout(5000) { fix.await() }
            assertEquals(listOf(45.0005, 9.0005, 120L), listOf(location.latitude, location.longitude, location.timestamp))
        }
    }
}
