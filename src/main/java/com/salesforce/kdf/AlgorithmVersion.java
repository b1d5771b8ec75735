/*
 * Maps an API version string to the enum's single constant, v1, ignoring case; a null name
 * defaults to v1.
 */
package com.salesforce.kdf;

import com.google.api.client.util.Preconditions;

public enum AlgorithmVersion {
    v1("v1");

    private final String name;

    AlgorithmVersion(String name) {
        this.name = name;
    }

    public String getVersion() {
        return this.name;
    }

    public static AlgorithmVersion fromApiValue(String name) {
        if (name == null) {
            return v1;
        }

        for (AlgorithmVersion version : AlgorithmVersion.values()) {
            if (version.name.equalsIgnoreCase(name)) {
                return version;
            }
        }

        // Any other name makes the state check throw IllegalStateException, so the null return is
        // never reached: "V1" gives v1, "v2" throws.
        Preconditions.checkState(false, "Unknown version " + name);
        return null;
    }

}
