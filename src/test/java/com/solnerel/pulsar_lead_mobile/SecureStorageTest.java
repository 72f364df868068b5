/*
 * Tests the secure storage channel against the SharedPreferences file it writes to. Reading that
 * file directly shows the stored form of each value. Altering that file shows how reads handle a
 * damaged entry.
 */
package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private static final String CHANNEL = "com.solnerel/secure_storage ";
    private final DartSide dart = new DartSide();
    private SharedPreferences vault;

    @Before
    public void launch() throws Exception {
        // The activity's preferences file, opened separately so tests can read and alter its raw
        // entries.
        vault = dart.launch().getSharedPreferences("solnerel_encrypted_vault_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void keepsValuesEncryptedAcrossRestarts() throws Exception {
        assertEquals(List.of("true"), dart.run(CHANNEL + "write key=token value=abc"));
        // An empty value is accepted and is read back as an empty string.
        assertEquals(List.of("true"), dart.run(CHANNEL + "write key=note value="));
        // The stored string is not the plain value.
        assertNotEquals("abc", vault.getString("token", null));
        // Both the preferences and the keystore's keys outlive the activity, so values written
        // before the restart still decrypt after it.
        dart.run("restart");
        assertEquals(List.of("abc"), dart.run(CHANNEL + "read key=token"));
        assertEquals(List.of(""), dart.run(CHANNEL + "read key=note"));
        assertEquals(List.of("true"), dart.run(CHANNEL + "delete key=token"));
        // A missing key replies null, which prints as "null".
        assertEquals(List.of("null"), dart.run(CHANNEL + "read key=token"));
        assertEquals(List.of("true"), dart.run(CHANNEL + "deleteAll"));
        assertEquals(List.of("null"), dart.run(CHANNEL + "read key=note"));
    }

    @Test
    public void rejectsBadArguments() throws Exception {
        assertEquals(List.of("error INVALID_KEY Clave vacía"), dart.run(CHANNEL + "read key="));
        // Writing without a value is rejected.
        assertEquals(List.of("error INVALID_ARGS Clave o valor inválido"), dart.run(CHANNEL + "write key=token"));
        // A delete with no key still replies true.
        assertEquals(List.of("true"), dart.run(CHANNEL + "delete"));
        assertEquals(List.of("notImplemented"), dart.run(CHANNEL + "readAll"));
    }

    @Test
    public void dropsAnEntryThatCannotBeDecrypted() throws Exception {
        dart.run(CHANNEL + "write key=token value=abc");
        final byte[] payload = Base64.decode(vault.getString("token", null), Base64.NO_WRAP);
        // Flipping one bit of the last byte makes the stored entry undecryptable while keeping it
        // valid Base64.
        payload[payload.length - 1] ^= 1;
        vault.edit().putString("token", Base64.encodeToString(payload, Base64.NO_WRAP)).commit();
        assertEquals(List.of("null"), dart.run(CHANNEL + "read key=token"));
        // A failed read also removes the entry.
        assertFalse(vault.contains("token"));
    }
}
