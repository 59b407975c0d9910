// Stand-in for androidx.renderscript.ScriptIntrinsicBlur (see RenderScript.java): a box blur of
// the given radius, run across the rows and then down the columns of each channel.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void destroy() {
    }

    public void forEach(Allocation output) {
        int r = Math.max(1, (int) radius);
        int[] rows = blur(input.pixels, input.width, input.height, 1, input.width, r);
        int[] done = blur(rows, input.height, input.width, input.width, 1, r);
        System.arraycopy(done, 0, output.pixels, 0, done.length);
    }

    // Averages each pixel with its neighbours up to r steps along one direction (step apart),
    // for 'lines' lines of 'length' pixels whose starts are 'lineStep' apart.
    private static int[] blur(int[] source, int length, int lines, int step, int lineStep, int r) {
        int[] result = new int[source.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - r), to = Math.min(length - 1, i + r);
                long a = 0, red = 0, green = 0, blue = 0;
                for (int j = from; j <= to; j++) {
                    int p = source[start + j * step];
                    a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
                }
                int n = to - from + 1;
                result[start + i * step] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
            }
        }
        return result;
    }
}
