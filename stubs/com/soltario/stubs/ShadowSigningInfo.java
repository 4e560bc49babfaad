package com.soltario.stubs;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's SigningInfo answers only the signers set on it, so the signers that the device's
 * package parser found in an APK would be lost; this one falls back to them.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfo extends org.robolectric.shadows.ShadowSigningInfo {
    @RealObject
    private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        if (set != null) return set;
        try {
            Field details = SigningInfo.class.getDeclaredField("mSigningDetails");
            details.setAccessible(true);
            SigningDetails found = (SigningDetails) details.get(real);
            return found == null ? null : found.getSignatures();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
