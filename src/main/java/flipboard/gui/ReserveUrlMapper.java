/*
 * Turns the storage permission result into a reserved upload slot. A denial throws
 * SecurityException, which selectMagazine shows as a settings dialog; a grant requests a
 * reservation on the io scheduler and maps the reply through ReservedUrlResultMapper.
 */
package flipboard.gui;

import upload.ReservedUrl;

import io.reactivex.functions.Function;

import flipboard.service.FlipboardManager;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

class ReserveUrlMapper implements Function<Boolean, Observable<ReservedUrl>> {

    final MagazinePicker magazinePicker;
    final String url;

    ReserveUrlMapper(MagazinePicker magazinePicker, String url) {
        this.magazinePicker = magazinePicker;
        this.url = url;
    }

    @Override
    public Observable<ReservedUrl> apply(Boolean aBoolean) {
        if (!aBoolean) {
            throw new SecurityException();
        }
        return FlipboardManager.getInstance().getFlapClient().getClient().reserveUrl()
                .subscribeOn(Schedulers.io())
                .map(new ReservedUrlResultMapper(this));
    }
}
