package app.experiments

import java.security.MessageDigest

/** Splits devices into stable buckets per experiment, from the device id. */
object ExperimentBuckets {
    /**
     * Whether the device [udid] falls in buckets [lower]..[upper] (both included) of experiment
     * [experimentId] when devices are spread over [bucketCount] buckets numbered from 1. The same
     * device always gets the same bucket for one experiment, and different experiments spread
     * devices independently. A missing device id is in no bucket.
     */
    @JvmStatic
    fun inRange(experimentId: Any?, udid: String?, bucketCount: Int, lower: Int, upper: Int): Boolean {
        if (udid.isNullOrEmpty() || bucketCount <= 0) return false
        val bucket = bucketOf("$experimentId:$udid", bucketCount)
        return bucket in lower..upper
    }

    private fun bucketOf(key: String, bucketCount: Int): Int {
        val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray(Charsets.UTF_8))
        val value = ((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)
        return (value % bucketCount).toInt() + 1
    }
}
