package images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import ui.UiUtils;

/**
 * Loads images into ImageViews with Glide.
 */
public class ImageLoader {

    public static void load(ImageView view, String url) {
        Glide.with(view).load(url).into(view);
    }

    /**
     * Loads the image cropped to the view with rounded corners of radiusDp.
     */
    public static void load(ImageView view, String url, int radiusDp) {
        Glide.with(view).load(url).transform(new CenterCrop(), new RoundedCorners(Math.max(1, UiUtils.dpToPx(radiusDp)))).into(view);
    }

    /**
     * placeholder is a Drawable or a drawable resource id (Integer), or null. circleCrop crops to a
     * circle; skipMemoryCache keeps the result out of the memory cache. key, when not null, is the
     * cache signature, so the same url under another key loads again.
     */
    public static void loadImage(ImageView view, String url, Object placeholder, boolean skipMemoryCache, boolean circleCrop, RequestListener<Drawable> listener, Drawable error, String key) {
        RequestBuilder<Drawable> request = Glide.with(view).load(url);
        if (placeholder instanceof Drawable) {
            request = request.placeholder((Drawable) placeholder);
        } else if (placeholder instanceof Integer) {
            request = request.placeholder((Integer) placeholder);
        }
        if (circleCrop) {
            request = request.circleCrop();
        }
        if (key != null) {
            request = request.signature(new ObjectKey(key));
        }
        request.skipMemoryCache(skipMemoryCache).error(error).listener(listener).into(view);
    }

    /**
     * Loads a local file. The file's length and time are part of the cache key, so a file that
     * grows while downloading is read again.
     */
    public static void loadFile(ImageView view, File file, RequestListener<Drawable> listener, boolean circleCrop) {
        RequestBuilder<Drawable> request = Glide.with(view).load(file).signature(new ObjectKey(file.length() + ":" + file.lastModified()));
        if (circleCrop) {
            request = request.circleCrop();
        }
        request.listener(listener).into(view);
    }
}
