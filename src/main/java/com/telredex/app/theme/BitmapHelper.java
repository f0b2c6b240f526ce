/*
 * Loads theme images from file paths for the screen's density. geImageUriFromFile and
 * drawableFromFile derive xhdpi and hdpi variants of a path and try the nine-patch ".9.png" file
 * before the plain one, the xhdpi pair first on screens denser than hdpi. Plain images are read by
 * imageToFilePath, with "ppts" files decrypted through FileCoder. byteArrayToScaledBitmap then
 * decodes them scaled by screen density over image density. Nine-patch files go through
 * NinePatchTool and are scaled to the same ratio.
 */
package com.telredex.app.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BitmapHelper {
    public static String EXTENSION_PNG = "png";
    public static String EXTENSION_XML = "xml";
    public static String EXTENSION_E_PNG = "ppts";
    public static String EXTENSION_E_XML = "xpts";
    public static String HDPI = "drawable-hdpi";
    public static String XHDPI = "drawable-xhdpi";

    /**
     * Returns the text after the last dot; with no dot, lastIndexOf gives -1 and the whole string
     * comes back.
     */
    public static String getExtension(String fileStr){
        return fileStr.substring(fileStr.lastIndexOf(".")+1,fileStr.length());
    }

    /**
     * Needs a dot in fileStr: without one, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String getFileName(String fileStr){
        return fileStr.substring(0,fileStr.lastIndexOf("."));
    }

    public static Drawable bitmapTodrawable(Context context, Bitmap bm) {
        return new BitmapDrawable(context.getResources(), bm);
    }

    /**
     * Returns null when the file can't be opened; the caller owns and must close the stream.
     */
    public static InputStream inputStreamFromFile(String filePath) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
        } catch (Exception e) {
        }
        return stream;
    }

    public static Uri geImageUriFromFile(Context context, String filePath) {
        int targetDensity = context.getResources().getDisplayMetrics().densityDpi;
        // Both replacements let a path from either folder yield both variants. For example,
        // ".../drawable-hdpi/bg.png" gives ".../drawable-xhdpi/bg.png" and the nine-patch
        // ".../drawable-xhdpi/bg.9.png".
        String xhdpiPath = filePath.replace(HDPI, XHDPI);
        String hdpiPath = filePath.replace(XHDPI, HDPI);
        String ninePathXhdpiPath = getFileName(xhdpiPath) + ".9.png";
        String ninePatchHdpiPath = getFileName(hdpiPath) + ".9.png";
        // Only screens above DENSITY_HIGH (240 dpi) try the xhdpi pair; every density falls back
        // to the hdpi pair, and null means no file exists.
        if (targetDensity > DisplayMetrics.DENSITY_HIGH) {
            if (isFileExist(ninePathXhdpiPath)) {
                return Uri.parse(ninePathXhdpiPath);
            } else if (isFileExist(xhdpiPath)) {
                return Uri.parse(xhdpiPath);
            }
        }

        if (isFileExist(ninePatchHdpiPath)) {
            return Uri.parse(ninePatchHdpiPath);
        } else if (isFileExist(hdpiPath)) {
            return Uri.parse(hdpiPath);
        }
        return null;
    }

    public static Drawable drawableFromFile(Context context, String filePath) {
        int targetDensity = context.getResources().getDisplayMetrics().densityDpi;
        String xhdpiPath = filePath.replace(HDPI, XHDPI);
        String hdpiPath = filePath.replace(XHDPI, HDPI);
        String ninePathXhdpiPath = getFileName(xhdpiPath) + ".9.png";
        String ninePatchHdpiPath = getFileName(hdpiPath) + ".9.png";
        Log.d("tag", " xhdpi " + xhdpiPath);
        Log.d("tag", "hdpi " + hdpiPath);
        Log.d("tag", "ninePatchX " + ninePathXhdpiPath);
        Log.d("tag", "ninePatchH " + ninePatchHdpiPath);
        Bitmap bmp = null;
        if (targetDensity > DisplayMetrics.DENSITY_HIGH) {
            if (isFileExist(ninePathXhdpiPath)) {
                Log.d("tag", "나인패치 xhdpi");
                // A found xhdpi nine-patch is returned as is, even when decoding gives null; the
                // code does not fall back to hdpi.
                return ninePatchDrawableFromFilePath(context, ninePathXhdpiPath, true);
            } else if (isFileExist(xhdpiPath)) {
                Log.d("tag", "나인패치 hdpi");
                bmp = bitmapFromFilePath(context, xhdpiPath, true);
            }
        }
        // A plain xhdpi file that fails to decode leaves bmp null, so the hdpi files are still
        // tried.
        if (bmp != null)
            return bitmapTodrawable(context, bmp);
        if (isFileExist(ninePatchHdpiPath)) {
            Log.d("tag", "나인패치 아님 Hhdpi");
            return ninePatchDrawableFromFilePath(context, ninePatchHdpiPath, false);
        } else if (isFileExist(hdpiPath)) {
            bmp = bitmapFromFilePath(context, hdpiPath, false);
        }
        if (bmp != null)
            return bitmapTodrawable(context, bmp);

        return null;
    }

    private static boolean isFileExist(String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the chunk is not a valid nine-patch or anything throws. A missing file
     * gives a null stream, and closing it throws, so that case ends in null too.
     */
    public static NinePatchDrawable ninePatchDrawableFromFilePath(Context context, String filePath, boolean isXhdpiImage) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            Log.d("tag", "target density " + options.inTargetDensity);
            options.inScaled = true;
            float imageScale = 1.5f;
            if (isXhdpiImage) {
                options.inDensity = DisplayMetrics.DENSITY_XHIGH;
                imageScale = 2.0f;
            } else {
                options.inDensity = DisplayMetrics.DENSITY_HIGH;
            }

            // Screen density over image density: a 3.0 screen gives 2.0 for an hdpi image (1.5)
            // and 1.5 for an xhdpi one (2.0).
            float scale = context.getResources().getDisplayMetrics().density / imageScale;//deviceDensity/imageDensity;
            InputStream is = inputStreamFromFile(filePath);
            Bitmap bm;
            try {
                bm = NinePatchTool.decodeFromStream(is, scale);
            } finally {
                // Closing in finally releases the file even when decoding throws.
                is.close();
            }
            byte[] chunk = bm.getNinePatchChunk();
            boolean result = NinePatch.isNinePatchChunk(chunk);
            Rect padding = new Rect();
            NinePatchTool.readPaddingFromChunk(chunk, padding);
            // The padding is read from the chunk before this check, but it is only used when the
            // chunk is valid.
            if (result) {
                // The bitmap is scaled here, after decoding, by the same screen-over-image ratio,
                // and the original chunk is passed to NinePatchDrawable with the scaled bitmap.
                Bitmap scaledBm = Bitmap.createScaledBitmap(bm,
                        (int) (bm.getWidth() * scale), (int) (bm
                                .getHeight() * scale), true);

                NinePatchDrawable drawable = new NinePatchDrawable(
                        context.getResources(), scaledBm, chunk, padding,
                        null);
                // Only the unscaled source is recycled; the drawable holds scaledBm.
                bm.recycle();
                return drawable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the file can't be read or decrypted.
     */
    public static Bitmap bitmapFromFilePath(Context context, String filePath, boolean isXHdpi) {
        float imageScaleF = 1.5f;
        if (isXHdpi)
            imageScaleF = 2;
        byte[] bytes = imageToFilePath(filePath);
        if (bytes != null) {
            float scale = context.getResources().getDisplayMetrics().density / imageScaleF;//deviceDensity/imageDensity;
            return byteArrayToScaledBitmap(context, bytes, scale);
        }
        return null;
    }

    /**
     * Any failure, whether a missing file, a failed decryption or a read error, returns null
     * instead of throwing.
     */
    public static byte[] imageToFilePath(String filePath)
    {
        try {
            FileCoder coder = new FileCoder();
            String ext = getExtension(filePath);
            // Only the exact lowercase "ppts" extension is decrypted; every other file is read as
            // raw bytes.
            if (BitmapHelper.EXTENSION_E_PNG.equals(ext)) {
                return coder.decryptData(filePath);
            } else {
                FileInputStream fis = new FileInputStream(filePath);
                try {
                    return IOUtils.toByteArray(fis);
                } catch (Exception e) {
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {}

        return null;
    }


    public static Bitmap byteArrayToScaledBitmap(Context context, byte[] byteArray, float scale)
    {
        // A ratio of exactly 1 leaves both densities unset, so the image decodes at its stored
        // pixel size.
        if (byteArray == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // scale is the screen's density over the image's, so the image's dpi is the screen's dpi
        // over scale: 240 for hdpi and 320 for xhdpi. A 480 dpi screen doubles each side of an
        // hdpi image and scales an xhdpi one by 1.5.
        if (scale != 1) {
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            options.inDensity = Math.round(options.inTargetDensity / scale);
            options.inScaled = true;
        }

         return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
    }
}
