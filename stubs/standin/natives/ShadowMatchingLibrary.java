// Stand-in for the csfp_core/csfp_matching libraries: their licence check refuses this machine, so init always fails.
package standin.natives;

import android.content.res.AssetManager;

import com.bralaro.hardware.touchsensor.CardinalP.MatchingLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MatchingLibrary.class, isInAndroidSdk = false)
public class ShadowMatchingLibrary {
    @Implementation
    protected static boolean init(AssetManager assetManager, String path) {
        return false;
    }

    @Implementation
    protected static void deinit() {
    }
}
