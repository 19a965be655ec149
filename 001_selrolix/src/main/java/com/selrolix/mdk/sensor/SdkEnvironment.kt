/*
 * Holds device and app details for the SDK. initialize must succeed with an Android Context before
 * any lateinit member is read; otherwise reading one throws UninitializedPropertyAccessException.
 * Build-derived values need no initialization. The object also answers connectivity queries and
 * maps transport exceptions to SDK network errors.
 */
package com.selrolix.mdk.sensor

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.selrolix.SelroLixException
import com.selrolix.mdk.MdkException
import java.io.File
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

object SdkEnvironment {

    private lateinit var connectivityManager: ConnectivityManager
    internal lateinit var sensorReader: SensorHub
        private set

    val sdkVersion = Build.VERSION.SDK_INT.toUInt()
    val deviceModel: String = Build.MODEL
    val deviceManufacturer: String = Build.MANUFACTURER
    lateinit var deviceId: String
        private set

    lateinit var packageName: String
        private set

    private lateinit var workDir: File
    fun getWorkDirPath(): String = workDir.path

    /**
     * Takes Any? so that null or any non-Context value raises InvalidContext; calling it again
     * reassigns every lateinit field.
     */
    fun initialize(context: Any?) {
        if (context is Context) {
            sensorReader = SensorHub(context)
            connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("HardwareIds")
            deviceId =
                android.provider.Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID,
                )
            // If getExternalFilesDir returns null, File treats "gipsmdk" alone as a relative path.
            workDir = File(context.getExternalFilesDir(null), "gipsmdk")
            packageName = context.packageName

            // mkdirs also creates any missing parent directories.
            if (!workDir.exists()) {
                workDir.mkdirs()
            }
        } else {
            throw SelroLixException.InvalidContext()
        }
    }

    fun readSensorData(): String =
        sensorReader.describeSensors()

    /** Reports connectivity as available when the active network or its capabilities are unknown. */
    fun hasInternet(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return true
        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return true
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Any other exception, for example a socket timeout, becomes ServerUnreachable with the
     * original as cause.
     */
    fun toNetworkException(e: Exception): MdkException.Network = when (e) {
        is SSLException ->
            MdkException.Network.Untrusted("Secure connection failed", e)
        is CertificateException ->
            MdkException.Network.Untrusted("Server certificate not valid", e)
        else ->
            MdkException.Network.ServerUnreachable(e)
    }
}
