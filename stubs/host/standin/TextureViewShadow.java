package standin;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's display surfaces, with Robolectric as the host: on a device a
 * TextureView gets its SurfaceTexture when it is first drawn after being attached, and tells its
 * listener, so a player can draw on it. Robolectric has no hardware drawing, so that never
 * happens; this one gives the view its texture on the main thread after it is attached.
 */
@Implements(TextureView.class)
public class TextureViewShadow extends ShadowTextureView {

    @RealObject
    private TextureView realView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, realView).onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!realView.isAttachedToWindow() || realView.getSurfaceTexture() != null) {
                return;
            }
            SurfaceTexture texture = new SurfaceTexture(false);
            realView.setSurfaceTexture(texture);
            TextureView.SurfaceTextureListener listener = realView.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(texture, realView.getWidth(), realView.getHeight());
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
