package jp.gartador.uesugishika.network.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Image loader of the screens: it tells its listener of each bitmap it has loaded.
 */
public class ImageLoader {

    /** Told of each loaded bitmap and the path or URL it came from. */
    public interface ImageLoadListener {
        void onBitmapLoaded(Bitmap bitmap, String path);
    }

    private final Context context;
    private ImageLoadListener listener;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        this.listener = listener;
    }
}
