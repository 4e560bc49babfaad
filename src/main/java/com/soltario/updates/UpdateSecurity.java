/*
 * Holds the low-level checks used by the update code: normalising a server origin, verifying RSA
 * signatures, SHA-256 hashing of downloads, zip extraction with limits on paths, counts, sizes and
 * checksums, and recursive deletion. The size constants bound ota archives, apk downloads and the
 * total uncompressed content of an archive.
 */
package com.soltario.updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UpdateSecurity {
    public static final long MAX_OTA = 40L * 1024 * 1024;
    public static final long MAX_APK = 200L * 1024 * 1024;
    /**
     * Limits total uncompressed bytes across all entries of one archive, separately from the 40
     * MiB compressed limit for ota archives.
     */
    public static final long MAX_EXPANDED = 120L * 1024 * 1024;

    private UpdateSecurity() {}

    public static URI origin(String value) throws Exception {
        URI parsed = new URI(value);
        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null
            || parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
            || parsed.getRawFragment() != null
            || (!parsed.getRawPath().isEmpty() && !parsed.getRawPath().equals("/")))
            throw new SecurityException("Use a secure server address.");
        return new URI("https", null, parsed.getHost(), parsed.getPort(), "", null, null);
    }

    public static byte[] authenticate(byte[] payload, byte[] signature, byte[] publicKey)
        throws Exception {
        // Size limits are checked before any key parsing or cryptography.
        if (payload.length > 18000 || signature.length > 900)
            throw new SecurityException("Update metadata is too large.");
        // The key bytes are an X.509 SubjectPublicKeyInfo encoding, and keys under 3072 bits are
        // refused.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        if (((RSAPublicKey) key).getModulus().bitLength() < 3072)
            throw new SecurityException("Invalid update key.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature))
            throw new SecurityException("The update signature could not be verified.");
        // Returns the same payload array, so callers decode only bytes that passed verification.
        return payload;
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff"; the output is two
        // lowercase digits per byte.
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    public static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    public static void verifyFile(File file, long size, String sha256) throws Exception {
        // The length and format checks come before hashing, so a file of the wrong size is never
        // read.
        if (!file.isFile() || file.length() != size || !sha256.matches("[a-f0-9]{64}")
            || !digest(file).equals(sha256))
            throw new SecurityException("The downloaded update is incomplete or damaged. Try again.");
    }

    /**
     * A path passes only if it has at most 240 allowed characters, ends in a listed extension, and
     * has no empty or dot-leading segment. "assets/app.js" passes, "a/../b.js" fails on "..", and
     * "/index.html" fails on its empty first segment.
     */
    public static boolean safePath(String path) {
        if (path.length() > 240 || !path.matches("[A-Za-z0-9_@.\\-/]+")
            || !path.matches(".*\\.(html|js|css|json|svg|png|jpe?g|gif|webp|ico|woff2?|ttf|otf|lottie|wasm|txt)$"))
            return false;
        for (String segment : path.split("/", -1))
            if (segment.isEmpty() || segment.startsWith(".")) return false;
        return true;
    }

    // Validates every entry while extracting; the extraction directory is
    // removed when the archive is refused.
    public static void extract(File file, File directory) throws Exception {
        // The target must not exist yet, so extraction never merges into an existing folder.
        if (directory.exists() || !directory.mkdirs())
            throw new IOException("Cannot prepare update storage.");
        Set<String> names = new HashSet<>();
        try (ZipFile archive = new ZipFile(file)) {
            if (archive.size() > 5000)
                throw new SecurityException("Too many update files.");
            Enumeration<? extends ZipEntry> entries = archive.entries();
            byte[] buffer = new byte[65536];
            long total = 0;
            int count = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directory entries are refused because parent folders are created from file
                // paths. The name set rejects duplicates, and an unknown size (-1) is refused.
                if (entry.isDirectory() || !safePath(name)
                    || !names.add(name) || ++count > 5000
                    || entry.getSize() < 0
                    || entry.getSize() > MAX_EXPANDED)
                    throw new SecurityException("Unsafe update archive.");
                File output = new File(directory, name);
                // The canonical-path check catches any path that still resolves outside the target
                // folder.
                if (!output.getCanonicalPath().startsWith(directory.getCanonicalPath()
                    + File.separator)) throw new SecurityException("Unsafe update path.");
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot prepare update folder.");
                long written = 0;
                CRC32 checksum = new CRC32();
                try (InputStream input = archive.getInputStream(entry);
                    OutputStream stream = new FileOutputStream(output)) {
                    for (int read; (read = input.read(buffer)) != -1;) {
                        total += read;
                        written += read;
                        // Limits are enforced as bytes arrive, so an entry whose header
                        // understates its size stops at that size instead of writing more.
                        if (total > MAX_EXPANDED || written > entry.getSize())
                            throw new SecurityException("Update archive is too large.");
                        checksum.update(buffer, 0, read);
                        stream.write(buffer, 0, read);
                    }
                }
                // Each entry must then match both its declared size and its CRC-32 exactly.
                if (written != entry.getSize() || checksum.getValue() != entry.getCrc())
                    throw new SecurityException("Damaged update archive.");
            }
            File index = new File(directory, "index.html");
            // A non-empty root index.html is required because UpdateBoot.bundle treats its
            // presence as marking a usable bundle.
            if (!index.isFile() || index.length() == 0 || count == 0)
                throw new SecurityException("Update has no startup page.");
        } catch (Exception error) {
            // Any failure deletes the partly written folder before the exception is rethrown.
            remove(directory);
            throw error;
        }
    }

    /**
     * Deletes children first so directories are empty before their own delete; a failed delete
     * falls back to deleteOnExit, and a missing target is left alone.
     */
    public static void remove(File target) {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        if (target.exists() && !target.delete()) target.deleteOnExit();
    }
}
