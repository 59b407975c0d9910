/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the barcode and QR code images, drawn by
 * ZXing from the text they carry.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * GET /lib/barcode/barcode.php?text=&size=&orientation=&codetype=&sizefactor= : a PNG barcode of
 * the text; codetype code128 (also code128a/b) or code39 (the default); size is the bar height in
 * pixels (default 20), sizefactor the width of the narrowest bar (default 1); orientation
 * "vertical" turns it upright.
 *
 * GET /ws/mobile/getqrcode.php?appid=&email= : a PNG QR code of the account's user id (the id the
 * screen shows under it), for an attendant to scan.
 */
public final class CodeImages {

    private CodeImages() {
    }

    public static void register() {
        Backend.route("/lib/barcode/barcode.php", CodeImages::barcode);
        Backend.route("/ws/mobile/getqrcode.php", CodeImages::qrCode);
    }

    private static Object barcode(Request r) throws Exception {
        String text = r.query("text");
        if (text.isEmpty()) {
            return Response.text(400, "No text");
        }
        BarcodeFormat format = r.query("codetype").toLowerCase().startsWith("code128") ? BarcodeFormat.CODE_128 : BarcodeFormat.CODE_39;
        int height = Math.min(Math.max(number(r.query("size"), 20), 1), 1000);
        int factor = Math.min(Math.max(number(r.query("sizefactor"), 1), 1), 20);
        BitMatrix bars;
        try {
            bars = new MultiFormatWriter().encode(text, format, 0, 1);
        }
        catch (IllegalArgumentException e) {
            return Response.text(400, "Cannot draw [" + text + "] as " + format + ": " + e.getMessage());
        }
        boolean vertical = "vertical".equals(r.query("orientation"));
        int length = bars.getWidth() * factor;
        BufferedImage image = new BufferedImage(vertical ? height : length, vertical ? length : height, BufferedImage.TYPE_INT_RGB);
        for (int along = 0; along < length; along++) {
            int rgb = bars.get(along / factor, 0) ? 0x000000 : 0xffffff;
            for (int across = 0; across < height; across++) {
                image.setRGB(vertical ? across : along, vertical ? along : across, rgb);
            }
        }
        return Response.png(png(image));
    }

    private static Object qrCode(Request r) throws Exception {
        JSONObject account = Store.account(r.query("email"));
        if (account == null || account.optString("userId").isEmpty()) {
            return Response.text(404, "No account for [" + r.query("email") + "]");
        }
        return Response.png(qrPng(account.optString("userId"), 300));
    }

    /** A PNG of a QR code holding the text, size pixels square (also handy for a camera frame). */
    public static byte[] qrPng(String text, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
