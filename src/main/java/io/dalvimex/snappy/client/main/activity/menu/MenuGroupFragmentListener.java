package io.dalvimex.snappy.client.main.activity.menu;

import io.dalvimex.snappy.client.model.menu.MenuItem;

/**
 * Told when a menu page adds an item to the order.
 */
public interface MenuGroupFragmentListener {

    void onAddMenuItem(MenuItem menuItem);
}
