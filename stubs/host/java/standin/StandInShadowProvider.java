// Stand-in, not app code: part of the replacement for the native libscm and the peer devices (see README).
package standin;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Lets Robolectric run the stand-in's @Resetter methods between tests (it resets only shadows that
 * a ShadowProvider names). Used when the test resources list it in
 * META-INF/services/org.robolectric.internal.ShadowProvider; it names the same three shadows as
 * robolectric.properties.
 */
public class StandInShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowSCMJNI.reset();
        ShadowDAVJNI.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[]{"com.mivevo.jni"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Arrays.asList(
                new AbstractMap.SimpleImmutableEntry<>("com.mivevo.jni.GOJNI", "standin.ShadowGOJNI"),
                new AbstractMap.SimpleImmutableEntry<>("com.mivevo.jni.SCMJNI", "standin.ShadowSCMJNI"),
                new AbstractMap.SimpleImmutableEntry<>("com.mivevo.jni.DAVJNI", "standin.ShadowDAVJNI"));
    }
}
