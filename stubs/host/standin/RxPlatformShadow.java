package standin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host: RxJava asks the JVM's system class loader for android.os.Build to learn the
 * Android version. Under Robolectric that finds the plain android-all on the class path, whose
 * Build can't start outside Robolectric's sandbox. This answers with the sandbox's version.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class RxPlatformShadow {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        return RuntimeEnvironment.getApiLevel();
    }
}
