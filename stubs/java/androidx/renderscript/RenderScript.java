// Stand-in for androidx.renderscript, a renderer (not served by the registry).
// Only the members AppManager.blurImage calls; the blur is computed in plain Java over the pixels.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    // Nothing here holds native resources, so there is nothing to free.
    public void destroy() {
    }
}
