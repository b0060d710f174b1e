/*
 * One row of the balance list, either a header holding only a title or an item with an icon, title
 * and badge.
 */
package com.obnovio.at_4g_recharge;

public class ConsultationListModel {
    private String title;
    private int icon;
    private String badge;
    /**
     * Public flag that CardListAdapter reads directly to pick the row layout.
     */
    public boolean isListHeader;

    /**
     * Header rows get icon -1 and a null badge; the flag is set after delegating, since the item
     * constructor leaves it false.
     */
    public ConsultationListModel(String title) {
        this(-1, title, null);
        isListHeader = true;
    }

    public ConsultationListModel(int icon, String title, String badge) {
        this.icon = icon;
        this.title = title;
        this.badge = badge;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getBadge() {
        return badge;
    }
}
