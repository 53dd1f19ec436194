// Stand-in for Firebase common (com.google.firebase): the Firebase entry object for the
// `Firebase.auth` extension, and Timestamp as Firestore stores dates.
package com.google.firebase

import java.util.Date

object Firebase

/** A point in time, as Firestore keeps it: seconds and nanoseconds since the epoch. */
data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000).toInt())

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)
}
