package com.telredex.app.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Reads a raw .9.png, whose 1-pixel border marks the stretch areas on top and left and the
 * content padding on bottom and right in black, into its inner bitmap. The bitmap carries the
 * nine-patch chunk that the PNG decoder gives a compiled nine-patch: the chunk is written into
 * the inner image's PNG as "npTc" and the image is decoded again.
 */
public class NinePatchTool {

    private static final int CHUNK_HEADER_SIZE = 32;
    /** Signature (8) plus the IHDR chunk (25): the npTc chunk goes right after it. */
    private static final int PNG_HEADER_SIZE = 33;

    /**
     * Divs and padding are multiplied by scale, since the caller scales the bitmap by it.
     */
    public static Bitmap decodeFromStream(InputStream in, float scale) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap raw = BitmapFactory.decodeStream(in, null, options);
        int width = raw.getWidth() - 2;
        int height = raw.getHeight() - 2;

        int[] xDivs = readBlackRuns(raw, true, 0, width);
        int[] yDivs = readBlackRuns(raw, false, 0, height);
        int[] xPadding = readPadding(readBlackRuns(raw, true, raw.getHeight() - 1, width), xDivs, width);
        int[] yPadding = readPadding(readBlackRuns(raw, false, raw.getWidth() - 1, height), yDivs, height);

        ByteBuffer chunk = ByteBuffer.allocate(CHUNK_HEADER_SIZE + 4 * (xDivs.length + yDivs.length));
        chunk.put((byte) 0).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) 0);
        chunk.putInt(0).putInt(0);
        chunk.putInt(scaled(xPadding[0], scale)).putInt(scaled(xPadding[1], scale));
        chunk.putInt(scaled(yPadding[0], scale)).putInt(scaled(yPadding[1], scale));
        chunk.putInt(0);
        for (int div : xDivs) chunk.putInt(scaled(div, scale));
        for (int div : yDivs) chunk.putInt(scaled(div, scale));

        Bitmap inner = Bitmap.createBitmap(raw, 1, 1, width, height);
        raw.recycle();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        inner.compress(Bitmap.CompressFormat.PNG, 100, png);
        inner.recycle();
        byte[] bytes = withChunk(png.toByteArray(), "npTc", chunk.array());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * The chunk holds the padding as left, right, top, bottom in the device's byte order.
     */
    public static void readPaddingFromChunk(byte[] chunk, Rect outPadding) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        outPadding.set(buffer.getInt(12), buffer.getInt(20), buffer.getInt(16), buffer.getInt(24));
    }

    /**
     * Returns the black runs of one border line as start and end pairs, in inner coordinates.
     */
    private static int[] readBlackRuns(Bitmap bm, boolean horizontal, int line, int length) {
        ArrayList<Integer> runs = new ArrayList<Integer>();
        boolean inRun = false;
        for (int i = 0; i <= length; i++) {
            boolean black = i < length
                    && (horizontal ? bm.getPixel(i + 1, line) : bm.getPixel(line, i + 1)) == 0xFF000000;
            if (black != inRun) {
                runs.add(i);
                inRun = black;
            }
        }
        int[] result = new int[runs.size()];
        for (int i = 0; i < result.length; i++) result[i] = runs.get(i);
        return result;
    }

    /**
     * Gives the space before and after the content line, one run; without one, the first stretch
     * area stands for it, as aapt does.
     */
    private static int[] readPadding(int[] contentRuns, int[] divs, int length) {
        int[] runs = contentRuns.length > 0 ? contentRuns : divs;
        if (runs.length == 0) return new int[] { 0, 0 };
        return new int[] { runs[0], length - runs[1] };
    }

    private static int scaled(int value, float scale) {
        return Math.round(value * scale);
    }

    private static byte[] withChunk(byte[] png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        ByteBuffer out = ByteBuffer.allocate(png.length + 12 + data.length);
        out.put(png, 0, PNG_HEADER_SIZE);
        out.putInt(data.length).put(type.getBytes()).put(data).putInt((int) crc.getValue());
        out.put(png, PNG_HEADER_SIZE, png.length - PNG_HEADER_SIZE);
        return out.array();
    }
}
