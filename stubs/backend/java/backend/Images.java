/*
 * Stand-in for the app's backend server (the real one can't be had): a small working replacement,
 * used by the tests and by the start command. This file: the images the app's image URLs point at.
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GET /images/&lt;name&gt;.png: a solid-colour PNG made with ImageIO. The colour follows from the
 * name, so each image of the data file has its own colour and the same name always looks the same.
 */
public final class Images {

    private static final int SIZE = 96;
    private static final Map<String, byte[]> MADE = new LinkedHashMap<>();

    private Images() {
    }

    public static void register() {
        Backend.route("/images/*", Images::image);
    }

    private static Object image(Request request) throws Exception {
        String name = request.path().substring("/images/".length());
        if (!name.matches("[A-Za-z0-9_.-]+\\.png")) {
            Backend.log("no image named " + name);
            return Response.text(404, "No image named " + name);
        }
        return Response.png(png(name));
    }

    /** The PNG bytes of an image name, e.g. png("location1.png"). */
    public static synchronized byte[] png(String name) throws Exception {
        byte[] bytes = MADE.get(name);
        if (bytes == null) {
            bytes = draw(colour(name));
            MADE.put(name, bytes);
        }
        return bytes;
    }

    /** The RGB colour (0xRRGGBB) of an image name. */
    public static int colour(String name) {
        int hash = name.hashCode();
        float hue = ((hash >>> 8) % 360) / 360f;
        float saturation = 0.45f + ((hash & 0x0f) / 15f) * 0.4f;
        float brightness = 0.55f + (((hash >>> 4) & 0x0f) / 15f) * 0.4f;
        return Color.HSBtoRGB(hue, saturation, brightness) & 0xffffff;
    }

    private static byte[] draw(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
