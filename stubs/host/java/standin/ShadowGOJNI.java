// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import com.mivevo.jni.GOJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the loading of the native library libscm (com.mivevo.jni.GOJNI's static block):
 * nothing is loaded; ShadowSCMJNI and ShadowDAVJNI stand in for its native methods.
 */
@Implements(value = GOJNI.class, isInAndroidSdk = false)
public class ShadowGOJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("scm") is skipped.
    }
}
