package jp.gartador.uesugishika.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.TimeUnit;

import jp.gartador.uesugishika.shop.AppSession;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads a server image (an uploaded user image) by its id. load(context, "id=7", key) fetches
 * &lt;base&gt; + the image path + "id/7" with the app's Basic auth in the background; the
 * listener gets the bitmap and the key on the main thread. An image that could not be had is not
 * reported; a server in maintenance (HTTP 503) is reported with a null bitmap and the key
 * "maintenance".
 */
public class ImageLoader {

    /** Receives a loaded image on the main thread. */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String key);
    }

    private static final int MAINTENANCE = 503;
    /**
     * Shared by every loader and keyed by the full URL. LruCache counts entries unless sizeOf is
     * overridden, so it holds at most 32 bitmaps, whatever their size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
    private static OkHttpClient httpClient;

    /** When set, an image already loaded once is handed over again without a download. */
    public boolean useCache = false;

    /**
     * Posting through the main looper hands results to the listener on the main thread, while
     * OkHttp calls back on its own threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageLoadListener listener;

    public ImageLoader(Context context) {
        if (context != null && !AppSession.isInitialized()) {
            AppSession.init(context);
        }
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the image that the query names: each "name=value" pair of the query becomes the path
     * part "name/value"; a query that is only an id stands for "id=&lt;id&gt;".
     */
    public void load(Context context, String query, final String key) {
        // A bare id becomes a query: "7" turns into "id=7", which gives the path "id/7".
        if (query.indexOf('=') < 0) query = "id=" + query;
        AppSession session = AppSession.getInstance();
        // Every '=' and '&' becomes a separator: "id=7&w=100" gives "id/7/w/100".
        String path = query.replace('=', '/').replace('&', '/');
        final String url = session.getServerUrl() + session.getApiPath() + path;
        if (useCache) {
            Bitmap cached = cache.get(url);
            if (cached != null) {
                deliver(cached, key);
                return;
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(session.getAuthUser(), session.getAuthPassword()))
                .build();
        client().newCall(request).enqueue(new Callback() {
            // A network failure reports nothing to the listener.
            @Override
            public void onFailure(Call call, java.io.IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try {
                    // Checked before isSuccessful because a 503 is not successful and would
                    // otherwise be dropped silently. The caller's key is replaced by
                    // "maintenance".
                    if (response.code() == MAINTENANCE) {
                        deliver(null, "maintenance");
                        return;
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        // An undecodable body gives null and is dropped like a failed download.
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (Exception e) {
                    bitmap = null;
                } finally {
                    // Closing here releases the response on every path, including the maintenance
                    // return.
                    response.close();
                }
                if (bitmap == null) {
                    return;
                }
                // useCache is read again when the answer arrives, not when load was called.
                if (useCache) {
                    cache.put(url, bitmap);
                }
                deliver(bitmap, key);
            }
        });
    }

    /** Same as {@link #load}. */
    public void loadImage(Context context, String query, String key) {
        load(context, query, key);
    }

    private void deliver(final Bitmap bitmap, final String key) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, so a listener set to null before
                // then gets nothing.
                if (listener != null) listener.onImageLoaded(bitmap, key);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls build only one shared client.
     */
    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
}
