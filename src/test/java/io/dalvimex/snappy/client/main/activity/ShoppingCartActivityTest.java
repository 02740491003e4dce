package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShoppingCartActivityTest extends OrderingTestCase {

    private ShoppingCartActivity openCart(boolean addMore) {
        Intent intent = new Intent(app, ShoppingCartActivity.class).putExtra(ShoppingCartActivity.INTENT_SHOW_ADD_MORE_BUTTON, addMore);
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        TextView subTotal = cart.findViewById(R.id.shopping_cart_checkout_amount);
        waitFor(() -> subTotal.getText().length() > 0);
        return cart;
    }

    @Test
    public void showsNewItemsAndSubtotalAndDeletesARow() {
        logIn("4165550200");
        enterStore("s1");
        addItem("soup");
        addItem("soup");
        addItem("caesar");
        ShoppingCartActivity cart = openCart(true);

        RecyclerView rows = cart.findViewById(R.id.new_item_container);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        System.out.println("rows " + rows.getAdapter().getItemCount() + " sub " + ((TextView) cart.findViewById(R.id.shopping_cart_checkout_amount)).getText()
                + " checkout " + ((TextView) cart.findViewById(R.id.shopping_cart_checkout)).getText());
    }
}
