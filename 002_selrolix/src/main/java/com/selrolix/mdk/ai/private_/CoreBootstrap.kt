/*
 * Fills app identifiers and a work directory from an Android Context, then starts the native core
 * there. Arguments that are not a Context leave the lateinit fields unset.
 */
package com.selrolix.mdk.ai.private_

import android.content.Context
import android.provider.Settings

import com.selrolix.SelroLixCoreAI
import com.selrolix.mdk.ai.AIException

import java.io.File

internal object CoreBootstrap {
    lateinit var packageName: String
    lateinit var androidId: String
    lateinit var workDir: File

    fun init(context: Any?) {
        if (context is Context) {
            packageName = context.packageName
            androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // The directory is created before native init is given its path.
            workDir = File(context.getExternalFilesDir(null), "gipsmdk").apply { if (!exists()) mkdirs() }
            val code = SelroLixCoreAI.gipsAiInit(context, workDir.path)
            if (code != 0) {
                // The high 16 bits give the type and the low 16 give the sub, so 0x00020005 yields
                // type 2, sub 5.
                val type = code shr 16
                val sub = code and 0xFFFF
                val msg = SelroLixCoreAI.gipsAiGetLastErrorMessage()
                throw AIException.Core(type, sub, msg)
            }
        }
    }
}
