package io.dalvimex.snappy.client.model.menu;

/**
 * The attributes of an item; the capitalized field name is the JSON key.
 */
public class MenuAttributeGroup {

    public MenuAttribute[] Configurable;
}
