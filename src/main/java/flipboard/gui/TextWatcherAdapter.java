package flipboard.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that does nothing, for listeners that only care about one of the callbacks.
 * Written in Java so Kotlin subclasses may declare the Editable parameter nullable or not.
 */
public class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
