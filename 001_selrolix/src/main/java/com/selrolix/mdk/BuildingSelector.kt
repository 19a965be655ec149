/*
 * Keeps the current building id and tells a linked Module about building changes through its port.
 * enter and exit fill a reused 30-byte buffer as one little-endian message and write it with type
 * MDK_TYPE_INFERRED_BUILDING. If no module is linked, the message is not sent, but
 * currentBuildingId is still updated. link and unlink first check the module through a read on its
 * port, then write a control message. Only one module can be linked at a time.
 */
package com.selrolix.mdk

import com.selrolix.SelroLixException
import com.selrolix.Module
import com.selrolix.util.readLongLE
import com.selrolix.util.toByteArrayLE
import com.selrolix.util.writeIntLE
import com.selrolix.util.writeLongLE
import com.selrolix.util.writeShortLE

import java.util.Locale

import okio.ByteString.Companion.encodeUtf8

class BuildingSelector {
    companion object {
        @Deprecated("")
        const val MODULE_ID = 0x10004L
        @Deprecated("")
        const val METHOD_USER = 1
        @Deprecated("")
        const val METHOD_PERIMETER = 2
        @Deprecated("")
        const val MDK_TYPE_INFERRED_BUILDING = 5

        @Deprecated("")
        const val BUILDING_ID_LENGTH = 16
    }

    var currentBuildingId: String? = null
        internal set

    private var linkedModule: Module? = null

    /**
     * The layout is an 8-byte long at offset 0, a 4-byte method at 8, a 2-byte length at 12 and
     * the id bytes from 14; a 16-byte id ends at byte 29.
     */
    private val message = ByteArray(30)

    fun enter(buildingId: String) {
        // The length is checked in characters, not in encoded bytes.
        if (buildingId.length != BUILDING_ID_LENGTH) {
            throw IllegalArgumentException("Building ID must be equal to $BUILDING_ID_LENGTH characters")
        }

        currentBuildingId = buildingId

        // Locale.ROOT keeps the uppercasing the same on every device locale.
        val buildingIdBytes = buildingId
            .uppercase(Locale.ROOT)
            .encodeUtf8()

        message.writeLongLE(0, 0L)
        message.writeIntLE(8, METHOD_USER)
        // For a 16-character ASCII id, the length field is 16 and bytes 14 to 29 hold the id.
        message.writeShortLE(12, buildingIdBytes.size.toShort())

        buildingIdBytes.copyInto(
            offset = 0,
            target = message,
            targetOffset = 14,
            byteCount = buildingIdBytes.size
        )

        linkedModule?.port?.write(this, MODULE_ID, MDK_TYPE_INFERRED_BUILDING, message)
    }

    fun exit() {
        currentBuildingId = null

        // The length field is set to zero, which marks no building; bytes 14 to 29 keep the
        // previous id because the buffer is never cleared.
        message.writeLongLE(0, 0L)
        message.writeIntLE(8, METHOD_USER)
        message.writeShortLE(12, 0)

        linkedModule?.port?.write(this, MODULE_ID, MDK_TYPE_INFERRED_BUILDING, message)
    }

    fun link(module: Module) {
        // The module id check runs before the link-state check, so an unsupported module throws
        // NotAllowed even if it is already linked.
        val moduleId = module.port.read(this, MODULE_ID, 0)

        // Only the low 16 bits of the first little-endian long are compared, so a value of 0x30001
        // passes and 0x30002 fails.
        if ((moduleId.readLongLE(0) and 0xFFFF) != 1L) {
            throw SelroLixException.Module.NotAllowed()
        }

        if (this.linkedModule == null) {
            // Linking writes type -1 and unlinking writes type -2, each with the same 8-byte
            // payload.
            module.port.write(this, MODULE_ID, -1, 0xDEADBEEFuL.toByteArrayLE())

            this.linkedModule = module
        } else {
            throw SelroLixException.Module.AlreadyLinked()
        }
    }

    fun unlink(module: Module) {
        val moduleId = module.port.read(this, MODULE_ID, 0)

        if ((moduleId.readLongLE(0) and 0xFFFF) != 1L) {
            throw SelroLixException.Module.NotAllowed()
        }

        // Only the module that is currently linked can be unlinked; any other module throws
        // NotLinked.
        if (this.linkedModule == module) {
            module.port.write(this, MODULE_ID, -2, 0xDEADBEEFuL.toByteArrayLE())

            this.linkedModule = null
        } else {
            throw SelroLixException.Module.NotLinked()
        }
    }

    /**
     * Does nothing when no module is linked. Because unlink re-checks the module id, it can still
     * throw.
     */
    fun unlinkAll() {
        linkedModule?.let { unlink(it) }
    }
}
