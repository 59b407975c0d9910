// Stand-in for androidx.renderscript.Element (see RenderScript.java): only the four-channel byte element.
package androidx.renderscript;

public class Element {
    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
