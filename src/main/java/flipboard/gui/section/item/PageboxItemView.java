/*
 * Item views that can also be given a sidebar pagebox group.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxItemView extends ItemView {
    void setPagebox(SidebarGroup pagebox);
}
