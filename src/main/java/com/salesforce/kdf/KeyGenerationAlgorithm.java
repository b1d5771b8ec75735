/*
 * Maps an API algorithm name to PBKDF2 or SCRYPT, ignoring case.
 */
package com.salesforce.kdf;

public enum KeyGenerationAlgorithm {
    PBKDF2("PBKDF2"),
    SCRYPT("SCRYPT");

    private final String name;

    KeyGenerationAlgorithm(String name) {
        this.name = name;
    }

    public static KeyGenerationAlgorithm fromApiValue(String name) {
        if (name == null) {
            return PBKDF2;
        }
        for (KeyGenerationAlgorithm alg : KeyGenerationAlgorithm.values()) {
            if (alg.name.equalsIgnoreCase(name)) {
                return alg;
            }
        }
        // Unknown names return null instead of throwing, unlike AlgorithmVersion; a null name
        // means PBKDF2.
        return null;
    }
}
