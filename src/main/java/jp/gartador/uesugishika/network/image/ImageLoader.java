package jp.gartador.uesugishika.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;

import jp.gartador.uesugishika.shop.AppSession;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads the server's images. A query "id=7" is the image at &lt;server&gt;&lt;api path&gt;id/7;
 * the bitmap is handed to the listener on the main thread with the id given to load. An image
 * that could not be had is not reported; a server in maintenance (HTTP 503) is reported with a
 * null bitmap and the id "maintenance".
 */
public class ImageLoader {

    /** Receives the loaded images. */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String id);
    }

    private static final int MAINTENANCE = 503;
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
    private static OkHttpClient httpClient;

    /** When set, an image already loaded once is handed over again without a download. */
    public boolean useCache = false;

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
     * Loads the image the query names ("id=7") in the background.
     *
     * @param id handed back to the listener with the bitmap
     */
    public void load(Context context, String query, final String id) {
        AppSession session = AppSession.getInstance();
        final String url = session.getServerUrl() + session.getApiPath() + query.replace('=', '/');
        if (useCache) {
            Bitmap cached = cache.get(url);
            if (cached != null) {
                deliver(cached, id);
                return;
            }
        }
        final String auth = Credentials.basic(session.getAuthUser(), session.getAuthPassword());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    Request request = new Request.Builder().url(url).header("Authorization", auth).build();
                    Response response = client().newCall(request).execute();
                    try {
                        ResponseBody body = response.body();
                        if (response.code() == MAINTENANCE) {
                            deliver(null, "maintenance");
                            return;
                        }
                        if (response.isSuccessful() && body != null) {
                            byte[] bytes = body.bytes();
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                    } finally {
                        response.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    return;
                }
                if (useCache) {
                    cache.put(url, bitmap);
                }
                deliver(bitmap, id);
            }
        }).start();
    }

    /** Same as {@link #load}. */
    public void loadImage(Context context, String query, String id) {
        load(context, query, id);
    }

    private void deliver(final Bitmap bitmap, final String id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageLoadListener target = listener;
                if (target != null) {
                    target.onImageLoaded(bitmap, id);
                }
            }
        });
    }

    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
