package upload

/**
 * A URL the server reserved for an upload, with the local file to upload there.
 *
 * @param url the reserved URL, where the uploaded content will be found
 * @param targetUrl the file:// URL of the local copy to upload (see [UrlBuilder])
 */
class ReservedUrl(val url: String?, val targetUrl: String?)
