package stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Host shadow (Robolectric plays the device): an empty shadow, so SigningInfo's own code returns
 * the signers that the package manager found.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
