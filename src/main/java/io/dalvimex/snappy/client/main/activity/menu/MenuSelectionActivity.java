/*
 * Lists the menus of the store named by the storeId extra and opens StoreMenuActivity for the menu
 * the user picks. The store is loaded through SnappySingleton, and the list adapter is built only
 * in that callback, so row taps do nothing until loading ends. If the intent carries a menu id,
 * every matching menu is opened at once, with the category and item ids passed along. Rows fill in
 * menu details from an already loaded menu or load them on demand, and use the name view's tag to
 * avoid writing into a recycled row.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.Image;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;

public class MenuSelectionActivity extends SnappyActivity {

  /**
   * Extra keys read from this activity's intent and reused when starting StoreMenuActivity.
   */
  public static final String INTENT_STORE_ID = "storeId";
  public static final String INTENT_MENU_ID = "menuId";
  public static final String INTENT_MENU_CATEGORY_ID = "menuCategoryId";
  public static final String INTENT_MENU_ITEM_ID = "menuItemId";

  /**
   * Null until the store callback builds it; the item click listener checks for this.
   */
  ArrayAdapter<MenuReference> adapter;
  ListView listView;

  String storeId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menu_selection);

    SnappyActionBarController actionBarController = new SnappyActionBarController(this);
    actionBarController.setPreviousVisibility(View.VISIBLE);
    actionBarController.setPreviousClickListener(item -> onFinish());

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
    }

    // On Lollipop and later the layout is drawn behind a transparent status bar, matching the
    // transparent action bar set above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      View decorView = window.getDecorView();
      int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      decorView.setSystemUiVisibility(uiOptions);
      window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    listView = findViewById(R.id.menu_list);
    storeId = getIntent().getStringExtra(INTENT_STORE_ID);

    // Load the store so that we can set it
    SnappySingleton singleton = SnappySingleton.getInstance();
    // A null store or a store with no menus shows an error toast and leaves the list empty.
    singleton.getStoreFromStoreId(this, true, storeId, store -> {
      hideLoading();
      MenuReference[] menus = store == null ? null : store.getMenus();
      if (menus == null) {
        Toast.makeText(MenuSelectionActivity.this, R.string.error_loading_store, Toast.LENGTH_SHORT).show();
      } else {
        adapter = new MenuAdapter(this, R.layout.menu_card_view, store.getMenus());
        listView.setAdapter(adapter);

        // Opens the menu named in the intent straight away while keeping this list beneath it, and
        // forwards the optional category and item ids; a missing menu id skips this step.
        String menuId = getIntent().getStringExtra(INTENT_MENU_ID);
        if (!TextUtils.isEmpty(menuId)) {
          for (MenuReference ref : menus) {
            if (TextUtils.equals(ref.code, menuId)) {
              Intent intent = new Intent(MenuSelectionActivity.this, StoreMenuActivity.class);
              intent.putExtra(INTENT_STORE_ID, storeId);
              intent.putExtra(INTENT_MENU_ID, ref.code);
              intent.putExtra(INTENT_MENU_CATEGORY_ID, getIntent().getStringExtra(INTENT_MENU_CATEGORY_ID));
              intent.putExtra(INTENT_MENU_ITEM_ID, getIntent().getStringExtra(INTENT_MENU_ITEM_ID));

              startActivity(intent);
              overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
          }
        }
      }
    });

    // A normal tap passes only the store and menu ids, with no category or item ids.
    listView.setOnItemClickListener((adapterView, view, i, l) -> {
      if (adapter != null) {
        MenuReference reference = adapter.getItem(i);
        if (reference != null) {
          Intent intent = new Intent(MenuSelectionActivity.this, StoreMenuActivity.class);
          intent.putExtra(INTENT_STORE_ID, storeId);
          intent.putExtra(INTENT_MENU_ID, reference.code);
          startActivity(intent);
          overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
      }
    });
  }

  /**
   * Back goes through onFinish so it uses the same slide-out animation as the action bar's
   * previous button.
   */
  @Override public void onBackPressed() {
    onFinish();
  }

  /**
   * Plays the reverse of the slide used when opening a menu.
   */
  private void onFinish() {
    finish();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
  }

  class MenuAdapter extends ArrayAdapter<MenuReference> {

    MenuAdapter(Context context, int resource, MenuReference[] objects) {
      super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
      // Reuses a recycled row when one is given and inflates a new one only when needed.
      if (convertView == null) {
        convertView = LayoutInflater.from(MenuSelectionActivity.this).inflate(R.layout.menu_card_view, parent, false);
      }

      MenuReference ref = getItem(position);
      ImageView image = convertView.findViewById(R.id.menu_icon);
      TextView name = convertView.findViewById(R.id.menu_name);
      // The tag records which menu reference this row now shows; the load callback compares it by
      // identity before writing.
      name.setTag(ref);

      if (ref != null) {
        // A menu that is already loaded is shown at once, using its first image if it has any and
        // hiding the icon otherwise.
        if (ref.getLoadedMenu() != null) {
          // Image
          Image[] images = ref.getLoadedMenu().getImages();
          if (images != null && images.length > 0) {
            ImageLoader.loadImage(getContext(), image, images[0].url, 0);
            image.setVisibility(View.VISIBLE);
          } else {
            image.setVisibility(View.GONE);
          }
          name.setText(ref.getLoadedMenu().getName());
        } else {
          // The menu is loaded on demand for this row. The callback writes to the image and name
          // views captured now only if the row is still bound to this menu reference.
          ref.loadMenu(getContext(), storeId, (menu) -> {
            if (isInitialized && menu != null && name.getTag() == ref) {
              // Image
              Image[] images = menu.getImages();
              if (images != null && images.length > 0) {
                ImageLoader.loadImage(getContext(), image, images[0].url, 0);
                image.setVisibility(View.VISIBLE);
              } else {
                image.setVisibility(View.GONE);
              }
              name.setText(menu.getName());
            }
          }, false);
        }
      }
      return convertView;
    }
  }
}
