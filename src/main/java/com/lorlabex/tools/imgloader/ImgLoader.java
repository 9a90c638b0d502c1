/*
 * Loads an asset image synchronously on the caller's thread: load(url) starts a builder,
 * skipMemoryCache, size, asBitmap and asDrawable set options, and into(view) decodes and applies
 * the result. Decoding opens the asset through KGTools' activity, so that must be set first.
 * Decoded bitmaps go into one static map shared by every loader, keyed by URL and size.
 */
package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads an image from the app's assets ("android_asset://path") into a view: as a bitmap into an
 * ImageView, or as a drawable as any view's background. Decoded images are kept in memory unless
 * skipMemoryCache is called.
 */
public final class ImgLoader {

    private static final String ASSET_SCHEME = "android_asset://";
    private static final Map<String, Bitmap> MEMORY_CACHE = new HashMap<>();

    private final String mUrl;
    private boolean mSkipMemoryCache;
    private int mSize;
    /**
     * False until asBitmap is called, so into sets a background by default; asBitmap on a view
     * that isn't an ImageView still sets a background.
     */
    private boolean mAsBitmap;

    private ImgLoader(String url) {
        mUrl = url;
    }

    public static ImgLoader load(String url) {
        return new ImgLoader(url);
    }

    public ImgLoader skipMemoryCache() {
        mSkipMemoryCache = true;
        return this;
    }

    /**
     * The square side in pixels that the image is scaled to; 0 keeps its own size.
     */
    public ImgLoader size(int size) {
        mSize = size;
        return this;
    }

    public ImgLoader asBitmap() {
        mAsBitmap = true;
        return this;
    }

    public ImgLoader asDrawable() {
        mAsBitmap = false;
        return this;
    }

    public void into(View view) {
        Bitmap bitmap = decode();
        if (bitmap == null) {
            return;
        }
        if (mAsBitmap && view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }

    private Bitmap decode() {
        String key = mUrl + "@" + mSize;
        if (!mSkipMemoryCache && MEMORY_CACHE.containsKey(key)) {
            return MEMORY_CACHE.get(key);
        }
        if (!mUrl.startsWith(ASSET_SCHEME)) {
            KGLog.w("[sdk-log-tools]", "[ImgLoader] unsupported url: " + mUrl);
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = KGTools.getActivity().getAssets().open(mUrl.substring(ASSET_SCHEME.length()))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            KGLog.w("[sdk-log-tools]", "[ImgLoader] load failed: " + mUrl, e);
            return null;
        }
        // Scaled to mSize by mSize whatever the aspect ratio; a null decode result skips this and
        // is cached as null, so later loads of that key return null without decoding.
        if (bitmap != null && mSize > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mSize, mSize, true);
        }
        if (!mSkipMemoryCache) {
            MEMORY_CACHE.put(key, bitmap);
        }
        return bitmap;
    }
}
