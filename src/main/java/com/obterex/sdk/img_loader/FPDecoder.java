/*
 * Turns image files from a file descriptor, an app asset, a resource id or a content Uri into
 * Bitmaps scaled toward a requested size, pulls a single frame from a video, and wraps a Bitmap in
 * a NinePatchDrawable built from div arrays. The asset, resource and descriptor decoders all
 * follow the same two-pass pattern: a bounds-only decode fills outWidth and outHeight,
 * calInSampleSize turns those into a subsampling factor, and a second decode produces the pixels.
 * decodeFromUri opens a descriptor through the content resolver and hands it to decodeFD. Failures
 * are logged and return null instead of throwing.
 */
package com.obterex.sdk.img_loader;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * fun sdk helper program lib
 * <p>
 * Decode method util class
 * <p>
 *
 */
public final class FPDecoder {

    /**
     * decode img from fd
     *
     * @param fileDescriptor fd
     * @param pixel bitmap config
     * @param requestWidth width
     * @param requestHeight height
     * @return img object
     */
    public static Bitmap decodeFD(FileDescriptor fileDescriptor, Bitmap.Config pixel, int requestWidth, int requestHeight) {
        // The result stays null if either decode throws, so callers must handle a null Bitmap.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = pixel;
            // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
            // allocates no pixels, which is all calInSampleSize needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = calInSampleSize(options, requestWidth, requestHeight);
            options.inJustDecodeBounds = false;
            // Both decodes read from the same descriptor, so the second pass depends on where the
            // first one left the read position.
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (Exception e) {
            FunLog.w("[Decoder|decodeFD] decode failed", e);
        }

        return bitmap;
    }

    /**
     * FPDecoder decode method from assets
     * @param filename file name
     * @param pixel bitmap config
     * @param requestWidth width
     * @param requestHeight height
     * @return img object
     */
    public static Bitmap decodeFromAssets(String filename, Bitmap.Config pixel, int requestWidth, int requestHeight) {
        // Returns null for a null or empty name before any asset is opened.
        if (TextUtils.isEmpty(filename)) return null;
        Bitmap bitmap = null;
        InputStream inputStream = null;
        InputStream backupStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // ACCESS_RANDOM asks for a stream that can be repositioned, so the same stream can
            // often serve both decode passes.
            inputStream = FunSdk.getAppContext().getAssets().open(filename, AssetManager.ACCESS_RANDOM);
            if (inputStream.markSupported()) {
                // The mark limit is the byte count available() reports, so reset() can rewind
                // across the whole asset after the bounds pass.
                inputStream.mark(inputStream.available());
            } else {
                // When the stream cannot be marked, a second independent stream is opened now, and
                // the real decode reads from it from the start.
                backupStream = FunSdk.getAppContext().getAssets().open(filename);
            }
            BitmapFactory.decodeStream(inputStream, null, options);

            options.inSampleSize = calInSampleSize(options, requestWidth, requestHeight);
            options.inPreferredConfig = pixel;
            options.inJustDecodeBounds = false;

            if (inputStream.markSupported()) {
                // Rewinds to the mark so the pixel decode starts at the first byte instead of
                // where the bounds decode stopped.
                inputStream.reset();
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                bitmap = BitmapFactory.decodeStream(backupStream, null, options);
            }
        } catch (Exception e) {
            FunLog.w("[Decoder|decodeFromAssets] decode stream failed", e);
        } finally {
            // Closes both streams, and either may be null, on success and on failure alike.
            FunIOUtil.close(inputStream, backupStream);
        }

        return bitmap;
    }

    /**
     * FPDecoder decode method from res
     * @param resId res id
     * @param pixel bitmap config
     * @param requestWidth width
     * @param requestHeight height
     * @return img object
     */
    public static Bitmap decodeFromRes(int resId, Bitmap.Config pixel, int requestWidth, int requestHeight) {
        // Zero is never a valid resource id, so null is returned without touching Resources.
        if (resId == 0) return null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            final Resources resources = FunSdk.getAppContext().getResources();
            // A bounds-only pass, as in decodeFD, so the scale is known before any pixels are
            // allocated.
            BitmapFactory.decodeResource(resources, resId, options);

            options.inSampleSize = calInSampleSize(options, requestWidth, requestHeight);
            options.inPreferredConfig = pixel;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        } catch (Exception e) {
            FunLog.w("[Decoder|decodeFromRes] decode failed", e);
        }

        return bitmap;
    }

    /**
     * Opens the Uri through the app context, which also lets content Uris work, and returns one
     * frame or null on any failure.
     */
    public static Bitmap decodeVideoFromUri(Uri imageUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(FunSdk.getAppContext(), imageUri);
            // Without a time argument, getFrameAtTime lets the retriever pick a representative
            // frame rather than one at a given position.
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever is released in every path, including when setDataSource throws.
            try {
                retriever.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Same as the Uri overload, but the string goes straight to setDataSource(String) as a path or
     * URL with no context.
     */
    public static Bitmap decodeVideoFromUri(String imageUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(imageUri);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * FPDecoder decode method from uri
     * @param uri uri
     * @param pixel bitmap config
     * @param requestWidth width
     * @param requestHeight height
     * @return img object
     */
    public static Bitmap decodeFromUri(Uri uri, Bitmap.Config pixel, int requestWidth, int requestHeight) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap bitmap = null;
        try {
            // Opened read-only; openFileDescriptor may return null, which is logged and leaves the
            // result null.
            parcelFileDescriptor = FunSdk.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = decodeFD(fileDescriptor, pixel, requestWidth, requestHeight);
            } else {
                FunLog.w("F+Sdk", "[Decoder|decodeFromUri]==> pfd is null");
            }
        } catch (Exception e) {
            FunLog.w("F+Sdk", "[Decoder|decodeFromUri]==> decode failed", e);
        } finally {
            // The descriptor is closed only after decodeFD has returned, so it stays valid during
            // both decode passes.
            FunIOUtil.close(parcelFileDescriptor);
        }
        return bitmap;
    }

    public static Drawable to9Patch(Resources resources, Bitmap bitmap, int[] xDivs, int[] yDivs, Rect padding) {

        // Capacity is 4 bytes per div plus 36 for the nine trailing ints plus 32 for the header: 4
        // count bytes and seven ints. For 2 x divs and 2 y divs that is 8 + 8 + 36 + 32 = 84
        // bytes, exactly what the puts below fill. Native byte order is used because the chunk is
        // read as raw memory by the platform.
        ByteBuffer buffer = ByteBuffer.allocate(
                xDivs.length * Integer.SIZE / Byte.SIZE +
                yDivs.length * Integer.SIZE / Byte.SIZE +
                9 * Integer.SIZE / Byte.SIZE +
                32).order(ByteOrder.nativeOrder());

        // The four header bytes hold a flag and the x-div, y-div and trailing-int counts, each
        // stored in a single byte.
        buffer.put((byte) 0x01);
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) 9);

        // These two ints sit where the div offsets go in the header and are written as zero.
        buffer.putInt(0);
        buffer.putInt(0);

        // A null padding writes four zero ints and is replaced by an empty Rect, because the
        // drawable below is always given a non-null padding.
        if (padding == null) {
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            buffer.putInt(0);
            padding = new Rect(0, 0, 0, 0);
        } else {
            buffer.putInt(padding.left);
            buffer.putInt(padding.right);
            buffer.putInt(padding.top);
            buffer.putInt(padding.bottom);
        }

        // This zero int closes the seven-int header before the div values start.
        buffer.putInt(0);

        for (int div : xDivs) {
            buffer.putInt(div);
        }

        for (int div : yDivs) {
            buffer.putInt(div);
        }

        // Writes exactly as many ints as the count byte set above, so the counts and the data
        // agree.
        for (int i = 0; i < 9; i++) {
            buffer.putInt(1);
        }

        byte[] chunk = buffer.array();

        // The chunk and the padding rectangle together tell the drawable which parts of the bitmap
        // stretch and where content sits.
        return new NinePatchDrawable(resources, bitmap, chunk, padding, null);
    }

    // ======================================================================================
    // ------------------------------------ utils method -----------------------------------

    private static int calInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reads the size the bounds-only pass wrote into options.
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        // Images that already fit in both directions keep a factor of 1 and are decoded at full
        // size.
        if (width > reqWidth || height > reqHeight) {
            int widthScale = (int) (width / (float) reqWidth);
            int heightScale = (int) (height / (float) reqHeight);
            // Uses the smaller ratio so that neither side shrinks below its request. For example,
            // 4000x3000 requested at 1000x1000 gives 4 and 3, so the result is 3. BitmapFactory
            // treats any value at or below 1 as 1, so a 0 from a side that already fits means no
            // subsampling.
            inSampleSize = Math.min(widthScale, heightScale);
        }
        return inSampleSize;
    }
}
