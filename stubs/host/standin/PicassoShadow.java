package standin;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the host: Robolectric gives each test a new Application but keeps the classes, so the
 * Picasso singleton of the test before is still set when WalleApplication sets its own, which
 * Picasso refuses. On a phone each start is a new process; here the new one takes the old one's
 * place.
 */
@Implements(className = "com.squareup.picasso.Picasso", isInAndroidSdk = false)
public class PicassoShadow {

    @Implementation
    protected static void setSingletonInstance(Picasso picasso) {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", picasso);
    }
}
