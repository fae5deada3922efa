/*
 * Converts a reservation reply into a ReservedUrl that pairs the reserved value with a target URL,
 * which UrlBuilder builds from the picker's activity and the local URL. An unsuccessful reply
 * throws with the server's error message, ending the chain in onError.
 */
package flipboard.gui;

import upload.ReservedUrl;
import upload.UrlBuilder;

import io.reactivex.functions.Function;

import flipboard.model.FlapObjectResult;

class ReservedUrlResultMapper implements Function<FlapObjectResult<String>, ReservedUrl> {

    final ReserveUrlMapper mapper;

    ReservedUrlResultMapper(ReserveUrlMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public ReservedUrl apply(FlapObjectResult<String> result) {
        if (!result.success) {
            throw new RuntimeException(result.errormessage);
        }
        String targetUrl = UrlBuilder.build(mapper.magazinePicker.activity, mapper.url);
        return new ReservedUrl(result.result, targetUrl);
    }
}
