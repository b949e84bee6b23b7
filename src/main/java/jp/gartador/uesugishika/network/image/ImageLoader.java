package jp.gartador.uesugishika.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.gartador.uesugishika.shop.AppSession;

/**
 * Loads one of the server's images by its id (base + AppSession.getApiPath() + "id/&lt;id&gt;")
 * off the main thread and hands the bitmap, or null when it could not be had, to the listener on
 * the main thread together with the key the caller gave.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, String key);
    }

    private ImageLoadListener listener;

    public ImageLoader(Context context) {
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * params names the image: its id, alone or as "id=&lt;id&gt;".
     */
    public void load(Context context, String params, final String key) {
        String id = params.startsWith("id=") ? params.substring(3) : params;
        final String url = AppSession.getInstance().getServerUrl() + AppSession.getInstance().getApiPath() + "id/" + id;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return download(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (listener != null) {
                    listener.onImageLoaded(bitmap, key);
                }
            }
        }.execute();
    }

    public void loadImage(Context context, String params, String key) {
        load(context, params, key);
    }

    private static Bitmap download(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            String auth = AppSession.getInstance().getAuthUser() + ":" + AppSession.getInstance().getAuthPassword();
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
