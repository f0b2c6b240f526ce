package com.telredex.app.theme;

/**
 * Stand-in: reads no encrypted theme image. The ".ppts" files of folder themes are encrypted, and
 * this stand-in decodes none of them, so such an image gives null and BitmapHelper shows nothing.
 */
public class FileCoder {

    public byte[] decryptData(String filePath) {
        return null;
    }
}
