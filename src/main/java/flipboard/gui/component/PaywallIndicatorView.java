package flipboard.gui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import flipboard.app.R;

/**
 * The badge on items that sit behind a publisher's paywall. The overlay style is white on a
 * dark translucent pill, for use over images; otherwise it is dark text on a light pill. The
 * small variant shows the short label in smaller text.
 */
public class PaywallIndicatorView extends AppCompatTextView {

    private boolean overlay;
    private boolean useSmallVariant;

    public PaywallIndicatorView(Context context) {
        this(context, null);
    }

    public PaywallIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setMaxLines(1);
        float density = getResources().getDisplayMetrics().density;
        int horizontal = Math.round(6 * density);
        int vertical = Math.round(2 * density);
        setPadding(horizontal, vertical, horizontal, vertical);
        apply();
    }

    public boolean isOverlay() {
        return overlay;
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
        apply();
    }

    public boolean isUseSmallVariant() {
        return useSmallVariant;
    }

    public void setUseSmallVariant(boolean useSmallVariant) {
        this.useSmallVariant = useSmallVariant;
        apply();
    }

    /** Back to the plain, full-size style. */
    public void reset() {
        overlay = false;
        useSmallVariant = false;
        apply();
    }

    private void apply() {
        setText(useSmallVariant ? R.string.gui_paywall_label_short : R.string.gui_paywall_label);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, useSmallVariant ? 10f : 12f);
        setTextColor(overlay ? Color.WHITE : 0xFF212121);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        pill.setColor(overlay ? 0x99000000 : 0xFFEEEEEE);
        setBackground(pill);
    }
}
