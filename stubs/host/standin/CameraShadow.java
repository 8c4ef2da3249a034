package standin;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's cameras (a camera is a device), with Robolectric as the host. The
 * device has a back camera (id 0) and a front one (id 1), each mounted at the usual angle and
 * recording 640x480 video. Robolectric's camera hands back an empty picture and lets anyone open
 * it; this one acts as a real camera does: one user at a time, pictures only while it previews,
 * the preview stopped by the picture, and the JPEG handed over a moment later on the main thread.
 * What it sees is a plain scene: blue for the back camera, orange for the front one, at the
 * picture size set in its parameters.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {

    /** The colour of the scene each camera sees, by camera id. */
    public static final int[] SCENE = {0xFF2E6FD8, 0xFFE0822A};

    private static final Set<Integer> inUse = new HashSet<>();

    @RealObject
    private Camera realCamera;
    private int cameraId;

    /** Adds the device's cameras and their video profiles; Device.boot calls this. */
    public static void install() {
        int[][] mounts = {{Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
        for (int id = 0; id < mounts.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = mounts[id][0];
            info.orientation = mounts[id][1];
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480,
                    MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    /** The scene of a camera as a JPEG of the given size. */
    static byte[] jpeg(int cameraId, int width, int height) {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scene.eraseColor(SCENE[cameraId]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        scene.recycle();
        return out.toByteArray();
    }

    static int idOf(Camera camera) {
        return ((CameraShadow) Shadow.extract(camera)).cameraId;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (!inUse.add(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ((CameraShadow) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    @Override
    protected void release() {
        if (!isReleased()) {
            inUse.remove(cameraId);
        }
        super.release();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        Camera.Size size = realCamera.getParameters().getPictureSize();
        byte[] data = jpeg(cameraId, size.width, size.height);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, realCamera);
            }
        });
    }

    @Resetter
    public static void reset() {
        ShadowCamera.clearCameraInfo();
        inUse.clear();
    }
}
