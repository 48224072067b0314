package com.veldavik.mobile.pplibrary.transit.utils.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text as a square barcode bitmap of the given size, black on white.
 */
public class QRCodeEncoder {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final String type;
    private final BarcodeFormat format;
    private final int dimension;
    private String contents;

    /**
     * @param type      the kind of data; "TEXT_TYPE" encodes the data as it is
     * @param format    a BarcodeFormat name, e.g. "QR_CODE"
     * @param dimension width and height of the bitmap in pixels
     */
    public QRCodeEncoder(String type, String format, int dimension) {
        this.type = type;
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
    }

    public void setData(String data) {
        if ("TEXT_TYPE".equals(type)) {
            contents = data;
        }
    }

    /**
     * Returns null when there is nothing to encode.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
