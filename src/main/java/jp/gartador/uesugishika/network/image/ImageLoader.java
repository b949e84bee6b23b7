package jp.gartador.uesugishika.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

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
 * listener gets the bitmap (null when it could not be had) and the key on the main thread.
 */
public class ImageLoader {

    /** Receives a loaded image on the main thread. */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String key);
    }

    private static OkHttpClient httpClient;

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
     * part "name/value".
     */
    public void load(Context context, String query, final String key) {
        AppSession session = AppSession.getInstance();
        String path = query.replace('=', '/').replace('&', '/');
        Request request = new Request.Builder()
                .url(session.getServerUrl() + session.getApiPath() + path)
                .header("Authorization", Credentials.basic(session.getAuthUser(), session.getAuthPassword()))
                .build();
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                deliver(null, key);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] bytes = response.body().bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (Exception e) {
                    bitmap = null;
                } finally {
                    response.close();
                }
                deliver(bitmap, key);
            }
        });
    }

    private void deliver(final Bitmap bitmap, final String key) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onImageLoaded(bitmap, key);
            }
        });
    }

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
