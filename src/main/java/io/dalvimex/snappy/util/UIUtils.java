/*
 * Static Android UI helpers: dialogs, toasts and snackbars, currency formatting, spring-driven
 * bounce animations, expand/collapse height animations, keyboard and system-bar control, bitmap
 * scaling and tag icons. The bounce path shares static state: setBounceClick wraps a click in
 * OneClickListener, which calls bounceView. bounceView registers a new spring in two static maps
 * keyed by that spring. The shared commonListener reads those maps to scale the view on each
 * update, and when the spring rests it clears the entries, destroys the spring and runs the
 * callback. In setBounceClick, that callback re-enables clicking.
 */
package io.dalvimex.snappy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.google.android.material.snackbar.Snackbar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.StoreGPSCoordinate;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;

@SuppressWarnings({
        "unused", "ResultOfMethodCallIgnored"
})
public class UIUtils {

    // One spring system is shared by every bounce, so all springs created here are stepped by the
    // same loop.
    private static SpringSystem springSystem = SpringSystem.create();
    // Links each active spring to the view it scales. onSpringAtRest removes entries explicitly;
    // the weak keys also let an entry go once its spring is no longer referenced elsewhere.
    private static WeakHashMap<Spring, View> springViewMap = new WeakHashMap<>();
    // Holds only springs whose caller passed a non-null completion callback.
    private static WeakHashMap<Spring, AsyncTaskCallback<Boolean>> springCallbackMap = new WeakHashMap<>();
    // Tag code to {drawable, tint colour, tooltip string} resource ids, read by index 0, 1 and 2
    // in getTagImageView. Keys are case-sensitive.
    private static HashMap<String, int[]> tagMap = new HashMap<String, int[]>() {{
        put("PEANUT", new int[] {R.drawable.tag_peanut, R.color.quantum_brown, R.string.peanut_tag_tooltip});
        put("SPICY", new int[] {R.drawable.tag_spicy, R.color.red, R.string.spicy_tag_tooltip});
        put("MILD", new int[] {R.drawable.tag_mild, R.color.red, R.string.mild_tag_tooltip});
        put("VEGE", new int[] {R.drawable.tag_vege, R.color.green, R.string.vege_tag_tooltip});
        put("HEALTHY", new int[] {R.drawable.tag_healthy, R.color.green, R.string.healthy_tag_tooltip});
        put("HOT", new int[] {R.drawable.tag_hot, R.color.red, R.string.hot_tag_tooltip});
        put("COLD", new int[] {R.drawable.tag_cold, R.color.blue, R.string.cold_tag_tooltip});
        put("RECOMMENDED", new int[] {R.drawable.tag_recommended, R.color.green, R.string.recommended_tag_tooltip});
    }};

    public static void showErrorMessage(Context ctx, String msg) {
        new AlertDialog.Builder(ctx)
                .setTitle("Error")
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() also dismisses the dialog, so OK simply closes it.
                        dialog.cancel();
                    }
                }).show();
    }

    // One listener instance serves every spring and finds each spring's view and callback through
    // the static maps instead of captured fields.
    private static SpringListener commonListener = new SpringListener() {
        @Override
        public void onSpringUpdate(Spring s) {
            View view = springViewMap.get(s);
            if (view != null) {
                // The spring rests at 0, so adding 1 maps rest to normal size; a current value of
                // -0.2 gives scale 0.8, shrinking the view to 80%.
                float pos = (float) s.getCurrentValue() + 1;
                view.setScaleX(pos);
                view.setScaleY(pos);
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            // Entries are removed and the spring destroyed before the callback runs, so a callback
            // that starts a new bounce works on fresh state.
            AsyncTaskCallback<Boolean> asyncTaskCallback = springCallbackMap.get(spring);
            springCallbackMap.remove(spring);
            springViewMap.remove(spring);
            spring.destroy();
            if (asyncTaskCallback != null) {
                asyncTaskCallback.onCallback(true);
            }
        }

        @Override
        public void onSpringActivate(Spring spring) {

        }

        @Override
        public void onSpringEndStateChange(Spring spring) {

        }
    };

    public static void bounceView(View view, AsyncTaskCallback<Boolean> onComplete) {
        // A fresh spring starts at value 0, matching scale 1 in the listener.
        Spring spring = springSystem.createSpring();
        // Bounciness 10 and speed 5 set how far the scale overshoots and how quickly it settles.
        SpringConfig springConfig = SpringConfig.fromBouncinessAndSpeed(10, 5);

        UIUtils.springViewMap.put(spring, view);
        if (onComplete != null) {
            UIUtils.springCallbackMap.put(spring, onComplete);
        }

        // The maps and listener are set up before the velocity, which is what sets the spring
        // moving and triggers updates.
        spring.addListener(commonListener);
        spring.setSpringConfig(springConfig);
        // The negative velocity first shrinks the view below full size before it springs back and
        // oscillates to rest.
        spring.setVelocity(-8);
    }

    /**
     * @param prices 0 is the old price and 1 is the new price
     */
    public static Spannable getFormattedPriceString(String name, Double[] prices) {
        // prices needs at least two slots, and either may be null. With name "Soup " and {5.0,
        // 4.0}, the result is "Soup $5.00 $4.00", with "$5.00" struck through and " $4.00" in red.
        String oldPrice = null;
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.CANADA);

        String newPrice;
        // Both prices present means a sale: the old price is kept for the strikethrough, and the
        // new one gets a separating space.
        if (prices[1] != null && prices[0] != null) {
            oldPrice = currencyFormatter.format(prices[0]);
            newPrice = " " + currencyFormatter.format(prices[1]); // this is the sale price, prices[0] is the MSRP
        } else if (prices[1] != null) {
            newPrice = currencyFormatter.format(prices[1]); // this is the sale price
        } else if (prices[0] != null) {
            newPrice = currencyFormatter.format(prices[0]);
        } else {
            newPrice = "";
        }

        // A null name becomes empty so the concatenation and span offsets start at 0.
        name = name != null ? name : "";

        String fullName = name + (oldPrice != null ? oldPrice : "") + newPrice;
        Spannable spannableName = new SpannableString(fullName);
        if (oldPrice != null) {
            // Both branches give name.length(), since an empty name has length 0.
            int start = TextUtils.isEmpty(name) ? 0 : name.length();
            spannableName.setSpan(new StrikethroughSpan(), start, start + oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The red span begins right after the old price, so it covers the separating space and
            // the new price to the end.
            spannableName.setSpan(new ForegroundColorSpan(0xffff0000), start + oldPrice.length(), fullName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableName;
    }

    public static String getPriceString(double price, String localeCode) {
        try {
            // Any exception from the locale lookup or formatting falls back to Canadian currency.
            return NumberFormat.getCurrencyInstance(Utils.getLocaleFromString(localeCode)).format(price);
        } catch (Exception e) {
            return NumberFormat.getCurrencyInstance(Locale.CANADA).format(price);
        }
    }

    public static String getCurrencyStringWithoutCents(double price, Locale locale) {
        String currency;

        // Whole amounts are formatted without the fraction digits
        if (price % 1 == 0) {
            NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(locale);
            // price % 1 is 0 only for whole values: in the US locale, 12.0 gives "$12" while 12.5
            // keeps cents as "$12.50".
            currencyInstance.setMaximumFractionDigits(0);
            currency = currencyInstance.format(price);
        } else {
            currency = NumberFormat.getCurrencyInstance(locale).format(price);
        }

        return currency;
    }

    public static String getPriceString(double price, Locale locale) {
        return NumberFormat.getCurrencyInstance(locale).format(price);
    }

    // Clicks are ignored from the first tap until the bounce settles and onComplete has run.
    // onComplete is called unconditionally, so it must not be null.
    public static void setBounceClick(View v, AsyncTaskCallback<Boolean> onComplete) {
        v.setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View view) {
                bounceView(view, new AsyncTaskCallback<Boolean>() {
                    @Override
                    public void onCallback(Boolean returnVal) {
                        onComplete.onCallback(returnVal);
                        // Re-enabling after the callback means a second tap can't start an
                        // overlapping bounce.
                        reset();
                    }
                });
            }
        });
    }

    public static boolean isActivityStillValid(SnappyActivity activity) {
        // Validity is read straight from the activity's isInitialized flag.
        return activity.isInitialized;
    }

    public static boolean isFragmentStillValid(SystemBaseTabFragment activity) {
        // Valid means the fragment does not report itself as detached.
        return !activity.isSnappyDetached();
    }

    public static void showMap(Context ctx, StoreGPSCoordinate store, String name) {
        // Create a geo Uri from the store coordinates, with the name as an optional query
        Uri gmmIntentUri = Uri.parse("geo:" + store.getLatitude() + "," + store.getLongitude() + (name == null ? "" : "?q=" + Uri.encode(name)));

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
            // The activity is started only if the Maps app resolves the intent; otherwise the call
            // does nothing and throws nothing.
            ctx.startActivity(mapIntent);
        }
    }

    public static void setActionBarStyles(Context ctx, ActionBar actionBar) {
        setActionBarStyles(ctx, actionBar, false);
    }

    public static void setActionBarStyles(Context ctx, ActionBar actionBar, boolean isLight) {
        if (isLight) {
            // The light and default variants differ only in which colour resource fills the
            // background.
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(ctx, R.color.action_bar_light_background)));
        } else {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(ctx, R.color.action_bar_background)));
        }
    }

    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The measured height is the end height; it also sets the duration below.
        final int targetHeight = v.getMeasuredHeight();

        // The view starts 1 px tall, so it appears collapsed the moment it becomes visible.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height switches to WRAP_CONTENT, so later content changes
                // can still resize the view instead of leaving a fixed pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // The duration equals the height in dp, in ms: 300 px at density 2 runs for 150 ms.
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // This relies on the view's last measured height, so the view must already have been laid
        // out.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is set to GONE instead of being given one more height
                // update.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // The height shrinks linearly: at 300 px and halfway, it is 300 - 150 = 150
                    // px.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        // The duration follows the same 1 dp per ms rule as expand, using the starting height.
        v.startAnimation(a);
    }

    // Each RGB channel is multiplied by fraction and clamped, and alpha is kept. 0xFF804020 at 0.5
    // gives 0xFF402010, while a fraction above 1 lightens instead.
    public static int darken (final int color, final double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = crimp((int) (red * fraction));
        green = crimp((int) (green * fraction));
        blue = crimp((int) (blue * fraction));
        final int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    // Clamps a channel into 0..255, so overflow from a large fraction saturates at white.
    private static int crimp (final int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    public static void hideKeyboard (Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // The throwaway view's token is used only to make the call.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * @param activity
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // only triggers when an EditText has focus
        View view = activity.getCurrentFocus();
        if (view instanceof EditText) {
            // This is a toggle, so if the keyboard is already showing the call hides it.
            mgr.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static boolean isPortaitMode(Context ctx) {
        Configuration config = ctx.getResources().getConfiguration();
        // Only an explicit portrait orientation returns true; landscape and undefined both give
        // false.
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void showToastError(Context ctx, ErrorREST errorREST, int defaultMessage) {
        // Resolves the string resource, then uses the String overload.
        showToastError(ctx, errorREST, ctx.getString(defaultMessage));
    }

    public static void showToastError(Context ctx, ErrorREST errorREST, String defaultMessage) {
        // The server message is shown only when an error code is present; otherwise the default
        // text is used.
        if (errorREST != null && errorREST.errorCode != null) {
            Toast.makeText(ctx, errorREST.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx, defaultMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showConfirmation(final Context ctx, final String title, final String msg, final String positiveText, final DialogInterface.OnClickListener action, final String negativeText, final DialogInterface.OnClickListener negativeAction) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveText, action)
                .setNegativeButton(negativeText, negativeAction)
                .create();
        // Tapping outside cancels the dialog without invoking either button listener.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public static void showConfirmationWithoutCancel(final Context ctx, final String title, final String msg, final String positiveText, boolean cancelable, final DialogInterface.OnClickListener action) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveText, action)
                .create();
        // With cancelable false, neither an outside tap nor back closes the dialog, so the
        // positive button is the only way out.
        alertDialog.setCanceledOnTouchOutside(cancelable);
        alertDialog.setCancelable(cancelable);
        alertDialog.show();
    }

    public static void showConfirmationWithoutCancel(final Context ctx, final String title, final String msg, final String positiveText, final DialogInterface.OnClickListener action) {
        // Defaults to cancelable, so outside taps and back still close the dialog.
        showConfirmationWithoutCancel(ctx, title, msg, positiveText, true, action);
    }

    public static Bitmap BITMAP_RESIZER(Bitmap bitmap,int newWidth,int newHeight) {
        // The target size is filled exactly, without keeping the aspect ratio.
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling is about the target's centre. For 100x50 to 200x200, the source is drawn at
        // (50,75) and scaled by 2 and 4 around (100,100), covering 0..200 on both axes.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG smooths the pixels when they are scaled.
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    public static void setImmersiveMode(Activity act) {
        // With sticky immersive mode, bars hidden here come back only briefly after a swipe from
        // the edge, then hide again.
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void setFullScreenMode(Activity activity) {
        // This replaces the whole flag set with fullscreen alone, clearing any immersive flags set
        // earlier.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static int getStatusBarHeight(Activity act) {
        int result = 0;
        int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0.
        if (resourceId > 0) {
            result = act.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static DisplayMetrics getScreenSize(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Fills new metrics from the default display, in pixels.
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    public static void showImage(Context ctx, Bitmap bt, Callback<Void> onDismiss) {
        // Shows a dialog with no title and a transparent background, so only the bitmap is
        // visible.
        final Dialog builder = new Dialog(ctx);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setOnDismissListener(dialogInterface -> {
            // The dismiss callback is optional and receives null.
            if (onDismiss != null) {
                onDismiss.onCallback(null);
            }
        });

        ImageView imageView = new ImageView(ctx);
        imageView.setImageBitmap(bt);
        builder.addContentView(imageView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        builder.show();
    }

    public static ImageView getTagImageView(Context ctx, String tag) {
        ImageView imageView = new ImageView(ctx);
        int[] detail = tagMap.get(tag);
        // For an unknown tag the caller gets null instead of a view.
        if (detail == null) {
            return null; //this tag is not recognized
        }
        imageView.setImageDrawable(ctx.getResources().getDrawable(detail[0]));
        // The icon is tinted with the tag's colour through a colour filter.
        imageView.setColorFilter(ctx.getResources().getColor(detail[1]));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Tooltips exist only from API 26, so older devices get the icon without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imageView.setTooltipText(ctx.getResources().getString(detail[2]));
        }
        return imageView;
    }

    public static int getDpDimen(Context ctx, int dpDensity) {
        float pixel = ctx.getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding: 16 dp at density 2.75 gives 44 px.
        return Math.round(pixel * dpDensity);
    }

    public static void showTapToDismissSnackbar(Context ctx, View view, String msg, @ColorRes int bgColor) {
        try {
            // An indefinite snackbar stays until Dismiss is tapped; if building or showing it
            // throws, a long toast shows the same message instead.
            Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.dismiss, view1 -> {
                        snackbar.dismiss();
                    }).setActionTextColor(ContextCompat.getColor(ctx, R.color.snack_bar_text_color));

            // color background and text
            View sView = snackbar.getView();
            sView.setBackgroundColor(ContextCompat.getColor(ctx, bgColor));
            // The text view is found by the Material id. If it is missing, the colour and line
            // limit are skipped, but the snackbar is still shown.
            TextView snackText = sView.findViewById(R.id.snackbar_text);
            if (snackText != null) {
                snackText.setTextColor(ContextCompat.getColor(ctx, R.color.snack_bar_text_color));
                snackText.setMaxLines(6);
            }
            snackbar.show();
        } catch (Exception e) {
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        }
    }

    // Lets only the first click through until reset() is called. The flag belongs to each
    // instance, so every view set up through setBounceClick is gated on its own.
    private static abstract class OneClickListener implements View.OnClickListener {

        private boolean canClick = true;

        @Override
        public void onClick(View view) {
            if (canClick) {
                canClick = false;
                onOneClick(view);
            }
        }

        public abstract void onOneClick(View view);

        public void reset() {
            this.canClick = true;
        }

    }
}
