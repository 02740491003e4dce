package io.dalvimex.snappy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over plain HTTP. Server-relative paths such as "/images/store/1.png" are read from
 * AppConstants.IMAGE_BASE_URL.
 */
public class ImageLoader {

    private static final String LOG_TAG = "ImageLoader";
    private static final int TIMEOUT_MS = 30000;

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Decoded images by URL, so list rows that scroll back into view are not fetched again.
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    // The URL each view waits for; only touched on the main thread. A view that was given another
    // URL in the meantime (a recycled list row) ignores the older result.
    private static final Map<ImageView, String> pending = new WeakHashMap<>();

    /**
     * Shows placeholderRes (0 for none) at once and the image once it has loaded. Must be called
     * on the main thread. When the load fails the placeholder stays.
     */
    public static void loadImage(Context context, final ImageView imageView, String url, int placeholderRes) {
        if (imageView == null) {
            return;
        }

        final String fullUrl = getFullUrl(url);
        if (fullUrl == null) {
            pending.remove(imageView);
            showPlaceholder(imageView, placeholderRes);
            return;
        }

        Bitmap cached = cache.get(fullUrl);
        if (cached != null) {
            pending.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }

        showPlaceholder(imageView, placeholderRes);
        pending.put(imageView, fullUrl);
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = download(fullUrl);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Unable to load image " + fullUrl, e);
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (result != null) {
                    cache.put(fullUrl, result);
                }
                if (fullUrl.equals(pending.get(imageView))) {
                    pending.remove(imageView);
                    if (result != null) {
                        imageView.setImageBitmap(result);
                    }
                }
            });
        });
    }

    /**
     * Loads an image on the calling thread, which must not be the main thread.
     *
     * @return the image, or null when the path is empty or the image cannot be loaded
     */
    public static Bitmap loadImageIntoBitMap(Context context, String path) {
        String fullUrl = getFullUrl(path);
        if (fullUrl == null) {
            return null;
        }
        try {
            return download(fullUrl);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Unable to load image " + fullUrl, e);
            return null;
        }
    }

    /**
     * Loads an image on the calling thread, scales it to width x height and returns it as JPEG
     * bytes.
     */
    public static byte[] loadSyncIntoBytes(Context context, String url, int width, int height) throws IOException {
        String fullUrl = getFullUrl(url);
        if (fullUrl == null) {
            throw new IOException("No image url");
        }
        Bitmap bitmap = download(fullUrl);
        if (bitmap == null) {
            throw new IOException("Unable to decode image " + fullUrl);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Absolute URLs are kept; other paths are put under the image base. Either way the result
     * passes through SnappyRequest.serverUrl, which may point it at another backend.
     */
    private static String getFullUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String fullUrl;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            fullUrl = url;
        } else {
            fullUrl = AppConstants.IMAGE_BASE_URL + (url.startsWith("/") ? "" : "/") + url;
        }
        return SnappyRequest.serverUrl(fullUrl);
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void showPlaceholder(ImageView imageView, int placeholderRes) {
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
