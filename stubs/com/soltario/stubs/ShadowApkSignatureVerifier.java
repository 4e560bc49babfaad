package com.soltario.stubs;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.apk.ApkSignatureVerifier;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's APK signature check, which Robolectric can't run (its StrictJarFile
 * has no native zip reader). It verifies an APK's JAR (v1) signature with the JDK: every entry
 * must match the signed digests and carry the same signers, whose certificates it returns.
 */
@Implements(ApkSignatureVerifier.class)
public class ShadowApkSignatureVerifier {
    @Implementation
    protected static ParseResult<SigningDetails> verifySignatures(ParseInput input, String apkPath,
                                                                  int minSignatureSchemeVersion, boolean verifyFull) {
        try (JarFile apk = new JarFile(new File(apkPath), true)) {
            Certificate[] signers = null;
            byte[] buffer = new byte[65536];
            for (JarEntry entry : Collections.list(apk.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks it against the signed digest.
                try (InputStream stream = apk.getInputStream(entry)) {
                    while (stream.read(buffer) != -1) continue;
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || (signers != null && !Arrays.equals(certificates, signers)))
                    return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, apkPath + " has unsigned entries.");
                signers = certificates;
            }
            if (signers == null) return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, apkPath + " is not signed.");
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getEncoded());
            return input.success(new SigningDetails(signatures, SigningDetails.SignatureSchemeVersion.JAR));
        } catch (Exception error) {
            return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Failed to collect certificates from " + apkPath, error);
        }
    }
}
