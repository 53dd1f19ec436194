// Stand-in for Play services Location (com.google.android.gms.location): the fused location client
// reads the fix of Android's LocationManager (GPS provider), so a Robolectric run sets it through
// ShadowLocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    /** The latest known fix, or null when the device has none. */
    val lastLocation: Task<Location?>
        get() = Task.forResult(latestFix())

    /** A fix for now: the device's latest one, or null when it has none. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> = Task.forResult(latestFix())

    /**
     * Both calls return this GPS fix; priority and token are ignored, unlike Play services.
     */
    private fun latestFix(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context)
}
