package io.dalvimex.snappy.client.model.menu;

import java.util.Collection;

/**
 * An item whose attributes and relations the customer configures: a menu item or a catalog item.
 */
public interface MenuConfigurableItem {

    MenuAttributeGroup getAttributes();

    /**
     * Raw on purpose: MenuItem narrows it to Collection&lt;? extends ConfigurableRelation&gt;, while
     * callers read it as Collection&lt;ConfigurableRelation&gt;.
     */
    @SuppressWarnings("rawtypes")
    Collection getRelations();
}
