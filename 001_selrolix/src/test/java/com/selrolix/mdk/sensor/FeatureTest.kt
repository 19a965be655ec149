/*
 * Exercises the Feature lock directly, using two plain objects as owners. Feature.current and
 * Feature.owner are global state, so tearDown clears them along with SelroLix.isInitialized to
 * keep a held feature from leaking into other tests.
 */
package com.selrolix.mdk.sensor

import com.selrolix.SelroLixException
import com.selrolix.mdk.MdkException
import com.selrolix.mdk.SelroLix
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The running-feature lock: one feature at a time, released only by its owner, held when the stop fails, released when the start fails. */
class FeatureTest {
    @After
    fun tearDown() {
        SelroLix.isInitialized = false
        Feature.current = Feature.NONE
        Feature.owner = null
    }

    @Test
    fun oneFeatureAtATimeReleasedByItsOwner() = runBlocking {
        assertFailsWith<SelroLixException.NotInitialized> { Feature.start(Feature.CALIBRATION, this) { } }
        SelroLix.isInitialized = true
        val a = Any()
        val b = Any()
        // start hands back the block's result, 5 here.
        assertEquals(5, Feature.start(Feature.LOCALIZATION, a) { 5 })
        assertFailsWith<MdkException.Busy> { Feature.start(Feature.CALIBRATION, b) { } }
        assertFailsWith<MdkException.Busy> { Feature.assertIdle() }
        // Stopping needs both the same feature and the same owner; the wrong owner or the wrong
        // feature gets NotRunning.
        assertFailsWith<MdkException.NotRunning> { Feature.stop(Feature.LOCALIZATION, b) { } }
        assertFailsWith<MdkException.NotRunning> { Feature.stop(Feature.CALIBRATION, a) { } }
        // The block's exception reaches the caller, and current and owner stay as they were.
        assertFailsWith<IllegalStateException> { Feature.stop(Feature.LOCALIZATION, a) { error("stop failed") } }
        assertEquals(listOf(Feature.LOCALIZATION, a), listOf(Feature.current, Feature.owner))
        Feature.stop(Feature.LOCALIZATION, a) { }
        Feature.assertIdle()
        assertEquals(null, Feature.owner)
        // A failing start block leaves nothing held, so assertIdle passes afterwards.
        assertFailsWith<IllegalStateException> { Feature.start(Feature.CALIBRATION, b) { error("start failed") } }
        Feature.assertIdle()
    }
}
