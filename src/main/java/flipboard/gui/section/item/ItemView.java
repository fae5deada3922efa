/*
 * Views that show one feed item in a section, bind it to its sections, and report its item, offset
 * and dismissability.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface ItemView {
    void setActionListener(int action, View.OnClickListener onClickListener);
    boolean setOffset(int offset);
    FeedItem getItem();
    View getView();
    void bindItem(Section section, Section parentSection, FeedItem feedItem);
    boolean isDismissable();
}
