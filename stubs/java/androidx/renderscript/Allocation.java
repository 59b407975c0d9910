// Stand-in for androidx.renderscript.Allocation (see RenderScript.java): the pixels of a bitmap.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Here destroy frees nothing, unlike RenderScript's, which releases the allocation's memory.
     */
    public void destroy() {
    }
}
