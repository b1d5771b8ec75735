/*
 * Checks the password enums and value types: tagging and reading password-hash header bytes,
 * lookup by API value, PasswordData's JSON round trip and its null answer on bad input, and
 * AuthenticationResult's refusal of a hash on failure together with its Jackson form.
 */
package com.salesforce.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SafeString;

import org.junit.Test;

public class PasswordTypesTest {

    @Test
    public void hashTypesTagAndReadHeaders() {
        byte tagged = PasswordHashEnum.PBKDF2.tagHeader((byte) 0);
        assertEquals(PasswordHashEnum.PBKDF2, PasswordHashEnum.fromHeader(tagged));
        // Tagging the tagged byte with the same type gives 0 again, so tagHeader undoes itself;
        // tagging it with MD5 as well yields a byte that fromHeader rejects.
        assertEquals(0, PasswordHashEnum.PBKDF2.tagHeader(tagged));
        assertThrows(IllegalArgumentException.class,
                () -> PasswordHashEnum.fromHeader(PasswordHashEnum.MD5.tagHeader(tagged)));

        assertEquals(PasswordHashEnum.SHA256, PasswordHashEnum.fromApiValue("SHA256"));
        // Lookup by API value is case-sensitive here and gives null, not an exception, for the
        // lowercase form.
        assertNull(PasswordHashEnum.fromApiValue("sha256"));
    }

    @Test
    public void passwordDataRoundTripsThroughJson() {
        byte[] salt = {9, 8, 7};
        PasswordData data = new PasswordData((byte) 4, "1", salt, new SafeString.Builder(new byte[] {1, 2, 3}).build(),
                KeyFragmentSource.DB);

        PasswordData read = PasswordData.fromJson(data.toJson());
        assertEquals(4, read.getHeaderVersion());
        assertEquals("1", read.getAppVersion());
        assertArrayEquals(salt, read.getSalt());
        // The hash comes back as a string rather than the bytes given, and the salt source as the
        // name Db.
        assertEquals("AQID", read.getHashValue());
        assertEquals("Db", read.getSaltSource());

        assertNull(PasswordData.fromJson("{\"headerVersion\":"));
        // fromJson answers null both for truncated JSON and for JSON lacking the expected fields.
        assertNull(PasswordData.fromJson("{\"password\":\"x\"}"));
    }

    @Test
    public void authenticationResultRefusesAHashOnFailureAndRoundTrips() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new AuthenticationResult(false, "hash"));

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(new AuthenticationResult(true, "hash"));
        assertEquals("{\"isValid\":true,\"newHash\":\"hash\"}", json);
        AuthenticationResult read = mapper.readValue(json, AuthenticationResult.class);
        assertTrue(read.isValid());
        assertEquals("hash", read.getHash());
    }
}
