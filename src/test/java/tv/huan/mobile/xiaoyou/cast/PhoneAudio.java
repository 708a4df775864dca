package tv.huan.mobile.xiaoyou.cast;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's audio service as the app's runs and tests see it: it accepts the audio policy that
 * a playback capture registers (what the system does for a granted screen-capture token), so the
 * capture's AudioRecord is made. Registered in robolectric.properties.
 */
@Implements(AudioManager.class)
public class PhoneAudio extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        ReflectionHelpers.callInstanceMethod(policy, "setRegistration", ClassParameter.from(String.class, "phone-audio-" + policy.hashCode()));
        return AudioManager.SUCCESS;
    }
}
