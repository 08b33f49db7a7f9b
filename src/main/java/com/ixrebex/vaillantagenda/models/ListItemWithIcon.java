/*
 * Plain value holder that pairs a description text with an icon id and an integer type.
 */
package com.ixrebex.vaillantagenda.models;

public class ListItemWithIcon {

    public String desc;
    public int iconId;
    public int type;

    public ListItemWithIcon(String desc, int iconId, int type) {
        this.desc = desc;
        this.iconId = iconId;
        this.type = type;
    }
}
