package config

/** What this build of the app contains. */
object Build {

    /** Whether the Amazon publisher ad SDK (TAM) is part of the build. */
    @JvmStatic
    fun hasAmazon(): Boolean = try {
        Class.forName("com.amazon.device.ads.DTBAdRequest")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
