package jp.gartador.uesugishika.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.gartador.uesugishika.shop.AppSession;

/**
 * Loads server images for the screens: GET &lt;server&gt;image/&lt;params as path&gt;, for example
 * the params "id=5" load &lt;server&gt;image/id/5. The bitmap (null when the image cannot be had)
 * goes to the listener with the key it was asked for under.
 */
public class ImageLoader {

    /** Receives a loaded image with the key (url or id) it was asked for under. */
    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String key);
    }

    private final Context context;
    private ImageLoadListener listener;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /** Loads the image that params ("name=value&..." pairs) names, in the background. */
    public void load(Context context, String params, final String key) {
        final String url = AppSession.getInstance().getBaseUrl() + AppSession.getInstance().getApiPath()
                + params.replace('=', '/').replace('&', '/');
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... unused) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    InputStream in = connection.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    return null;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (listener != null) listener.onImageLoaded(bitmap, key);
            }
        }.execute();
    }
}
