package ads.nativead

import flipboard.model.DfpAdSize

object NativeAdHelper {
    private val EXTRA_PARAM_FORMATTER = { it: Map.Entry<String, Any> -> "${it.key}=${it.value}" }

    /**
     * Sizes render as width x height, e.g. a 300 by 250 size gives "300x250".
     */
    private val AD_SIZE_FORMATTER = { it: DfpAdSize -> "${it.width}x${it.height}" }

    private val AD_SIZE_LIST_FORMATTER = { it: DfpAdSize -> "${it.width}x${it.height}" }

    private val HEADER_FORMATTER = { it: Map.Entry<String, List<String>> -> "${it.key}=${it.value}" }

}
