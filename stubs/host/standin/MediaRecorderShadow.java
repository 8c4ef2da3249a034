package standin;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's video recorder (a recorder is a device), with Robolectric as the
 * host, whose recorder writes nothing. This one records what the camera given to it sees
 * ({@link CameraShadow}) for as long as it runs, at most the maximum duration: then it stops by
 * itself and tells its info listener, as a device does. stop() writes the frames at the set size
 * and frame rate to the output file, as a Motion JPEG stream since no video encoder can be had
 * here, and tells the device's media player how long the file plays. A recording too short to
 * hold a frame fails in stop(), as on a device.
 */
@Implements(MediaRecorder.class)
public class MediaRecorderShadow extends ShadowMediaRecorder {

    @RealObject
    private MediaRecorder realRecorder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private long endedAt = -1;
    private final Runnable maxDurationReached = () -> {
        endedAt = startedAt + getMaxDuration();
        if (getInfoListener() != null) {
            getInfoListener().onInfo(realRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        }
    };

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        endedAt = -1;
        if (getMaxDuration() > 0) {
            handler.postDelayed(maxDurationReached, getMaxDuration());
        }
    }

    @Implementation
    @Override
    protected void stop() {
        handler.removeCallbacks(maxDurationReached);
        long duration = (endedAt >= 0 ? endedAt : SystemClock.uptimeMillis()) - startedAt;
        super.stop();
        long frames = duration * getVideoFrameRate() / 1000;
        if (frames == 0) {
            throw new RuntimeException("stop failed.");
        }
        byte[] frame = CameraShadow.jpeg(CameraShadow.idOf(getCamera()), getVideoWidth(), getVideoHeight());
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed.", e);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(getOutputPath())).toString()), info);
    }

    @Implementation
    @Override
    protected void release() {
        handler.removeCallbacks(maxDurationReached);
        super.release();
    }
}
