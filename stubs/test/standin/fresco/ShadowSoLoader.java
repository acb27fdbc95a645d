// Stand-in for Fresco's native-library loader (com.facebook.soloader.SoLoader) under Robolectric: the JVM has no
// folder of the app's native libraries (ApplicationInfo.nativeLibraryDir is null), so init, which Fresco.initialize
// calls, sets up no library sources (SoLoader's own test mode) and Fresco runs on its Java image pipeline.
// Registered in src/test/resources/robolectric.properties (shadows=).
package standin.fresco;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
