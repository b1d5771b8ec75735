/*
 * Stand-in for the key metadata interface of the platform that this library is a part of, which
 * can't be had here. It declares only the members that CIDBSecurityCryptoCommon implements.
 */
package common.udd;

import com.salesforce.security.Key;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.KeySource;

import java.util.EnumSet;

public interface CryptoCommon {

	boolean isInternal();

	boolean isCrossOrg();

	String[] getOwners();

	Key key();

	KeySource getKeySource();

	int getValidityInSeconds();

	EnumSet<KeyFragmentSource> getKeyFragmentSources();
}
