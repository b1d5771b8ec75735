/*
 * Checks the KDF request types: parsing the algorithm version and the key-generation algorithm
 * from API values, and the JSON round trip of KDFRequest and TenantMasterKey through Jackson.
 */
package com.salesforce.kdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class KdfTypesTest {

    @Test
    public void algorithmVersionFromApiValue() {
        // A null value gives the default v1 and upper-case V1 still matches, while the unknown v2
        // throws IllegalStateException.
        assertEquals(AlgorithmVersion.v1, AlgorithmVersion.fromApiValue(null));
        assertEquals(AlgorithmVersion.v1, AlgorithmVersion.fromApiValue("V1"));
        assertThrows(IllegalStateException.class, () -> AlgorithmVersion.fromApiValue("v2"));
    }

    @Test
    public void keyGenerationAlgorithmFromApiValue() {
        // Null gives PBKDF2 and lowercase scrypt still matches, but unlike AlgorithmVersion an
        // unknown value gives null instead of throwing.
        assertEquals(KeyGenerationAlgorithm.PBKDF2, KeyGenerationAlgorithm.fromApiValue(null));
        assertEquals(KeyGenerationAlgorithm.SCRYPT, KeyGenerationAlgorithm.fromApiValue("scrypt"));
        assertNull(KeyGenerationAlgorithm.fromApiValue("bcrypt"));
    }

    @Test
    public void requestsAndKeysRoundTripThroughJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The setters chain, and each of the five fields set here is expected back unchanged after
        // writing and reading.
        KDFRequest request = new KDFRequest().setTenantIdentifier("tenant").setSeedVersion("3").setTenantSeed("seed")
                .setKdf("PBKDF2").setRequestSignature("signature");
        KDFRequest readRequest = mapper.readValue(mapper.writeValueAsString(request), KDFRequest.class);
        assertEquals("tenant", readRequest.getTenantIdentifier());
        assertEquals("3", readRequest.getSeedVersion());
        assertEquals("seed", readRequest.getTenantSeed());
        assertEquals("PBKDF2", readRequest.getKdf());
        assertEquals("signature", readRequest.getRequestSignature());

        TenantMasterKey key = mapper.readValue(mapper.writeValueAsString(new TenantMasterKey("tenant", "key", "signature")),
                TenantMasterKey.class);
        assertEquals("tenant", key.getTenantId());
        assertEquals("key", key.getKey());
        assertEquals("signature", key.getSignature());
        // A field missing from the JSON reads as null instead of failing the read.
        assertNull(mapper.readValue("{\"tenantId\":\"tenant\"}", TenantMasterKey.class).getKey());
    }
}
