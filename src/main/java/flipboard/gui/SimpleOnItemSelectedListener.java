package flipboard.gui;

import android.view.View;
import android.widget.AdapterView;

/**
 * An OnItemSelectedListener that does nothing, for listeners that only care about a selection.
 * Written in Java so Kotlin subclasses may declare the parameters nullable or not.
 */
public class SimpleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
