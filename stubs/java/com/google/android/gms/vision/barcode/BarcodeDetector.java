// Stand-in for Google Play services' vision (not served by the registry): finds the QR codes of a frame with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

/**
 * Reads only QR codes, at most one per frame under key 0, while the Play services detector reads
 * every format its mask allows and can find several codes in one frame.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (formats != Barcode.ALL_FORMATS && (formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            found.put(0, new Barcode(Barcode.QR_CODE, result.getText(), result.getText()));
        }
        catch (ReaderException e) {
            // no readable QR code in this frame
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
