/*
 * Tests SecureSessions, which keeps a token and separate metadata per account in
 * saved-sessions.json under the no-backup directory, and neither appears there in plain text.
 * Calls take an accountId and, when writing, a value. list returns only the accounts that hold a
 * token. Bad input and stored envelopes that fail to open both answer with error code
 * SECURE_STORAGE_ERROR. Tests read and rewrite the file directly to check what is on disk.
 */
package com.soltario.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltario.stubs.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionsTest {
    /**
     * UUID-shaped account ids in the 8-4-4-4-12 hex pattern. The variants in
     * refusesBadAccountIdsAndValues are refused.
     */
    private static final String FIRST = "11111111-2222-3333-4444-555555555555";
    private static final String SECOND = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.start();
    }

    private JSONObject call(String method, String accountId, String value) throws Exception {
        JSONObject options = new JSONObject().put("accountId", accountId);
        // get, getMetadata and remove pass no value, so the key is left out instead of being sent
        // as null.
        if (value != null) options.put("value", value);
        return device.call("SecureSessions", method, options);
    }

    private File store() {
        // The store's backing file, which tests read or tamper with to see what is written to
        // disk.
        return new File(device.application.getNoBackupFilesDir(), "saved-sessions.json");
    }

    private static void assertStorageError(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals("SECURE_STORAGE_ERROR", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void savesReadsListsRemovesAndClearsSessions() throws Exception {
        assertTrue(call("set", FIRST, "token-one").getBoolean("success"));
        assertTrue(call("setMetadata", FIRST, "{\"name\":\"One\"}").getBoolean("success"));
        assertTrue(call("set", SECOND, "token-two").getBoolean("success"));
        assertEquals("token-one", call("get", FIRST, null).getJSONObject("data").getString("value"));
        assertEquals("{\"name\":\"One\"}", call("getMetadata", FIRST, null).getJSONObject("data").getString("value"));
        assertEquals("token-two", call("get", SECOND, null).getJSONObject("data").getString("value"));
        String saved = new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8);
        // Neither the token nor the metadata's name is found in the file, so both are stored
        // encoded.
        assertFalse(saved, saved.contains("token-one") || saved.contains("One"));

        assertEquals(2, device.call("SecureSessions", "list").getJSONObject("data").getJSONArray("accounts").length());
        assertTrue(call("remove", FIRST, null).getBoolean("success"));
        // remove clears the metadata as well as the token. Reading either afterwards gives a null
        // value, not an error.
        assertTrue(call("get", FIRST, null).getJSONObject("data").isNull("value"));
        assertTrue(call("getMetadata", FIRST, null).getJSONObject("data").isNull("value"));
        assertEquals("[\"" + SECOND + "\"]",
            device.call("SecureSessions", "list").getJSONObject("data").getJSONArray("accounts").toString());
        assertTrue(device.call("SecureSessions", "clear").getBoolean("success"));
        assertEquals(0, device.call("SecureSessions", "list").getJSONObject("data").getJSONArray("accounts").length());
    }

    @Test
    public void listLeavesOutAccountsWithOnlyMetadata() throws Exception {
        // Metadata alone does not put an account in list; only a token does.
        call("setMetadata", FIRST, "meta");
        call("set", SECOND, "token");
        assertEquals("[\"" + SECOND + "\"]",
            device.call("SecureSessions", "list").getJSONObject("data").getJSONArray("accounts").toString());
    }

    @Test
    public void refusesBadAccountIdsAndValues() throws Exception {
        // Refused in turn: a non-UUID id, an id one character too long, a non-hex letter, an empty
        // value and a 16,385-character value. 16,384 characters is accepted.
        assertStorageError(call("set", "not-an-account", "token"));
        assertStorageError(call("get", FIRST + "0", null));
        assertStorageError(call("set", FIRST.replace('1', 'g'), "token"));
        assertStorageError(call("set", FIRST, ""));
        assertStorageError(call("set", FIRST, "x".repeat(16_385)));
        assertTrue(call("set", FIRST, "x".repeat(16_384)).getBoolean("success"));
    }

    @Test
    public void anEnvelopeMovedToAnotherAccountDoesNotOpen() throws Exception {
        call("set", FIRST, "token-one");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8));
        // Copies FIRST's stored envelope under SECOND's key. It fails to open there, while the
        // original still opens, so an envelope is bound to its own account.
        saved.put("token:" + SECOND, saved.get("token:" + FIRST));
        Files.write(store().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        assertStorageError(call("get", SECOND, null));
        assertEquals("token-one", call("get", FIRST, null).getJSONObject("data").getString("value"));
    }

    @Test
    public void anUnknownAccountReadsAsNull() throws Exception {
        // An account that was never written reads as null instead of failing.
        assertTrue(call("get", FIRST, null).getJSONObject("data").isNull("value"));
        assertTrue(call("getMetadata", FIRST, null).getJSONObject("data").isNull("value"));
    }
}
