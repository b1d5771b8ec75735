package com.salesforce.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

/**
 * Provides common implementation for classes that load the seeds from various
 * sources.
 */
public abstract class BaseSeedLoader implements MasterSeedLoader {

	/** Logger shared by all seed loaders. */
	protected static final Logger LOGGER = Logger
			.getLogger(MasterSeedLoader.class.getSimpleName());

	/** A loading cache for loaded seeds. */
	private final LoadingCache<String, SecretKey> cache;

	/**
	 * Instantiate a base seed loader.
	 * 
	 * @param cacheSize
	 *            The size of the cache
	 */
	protected BaseSeedLoader(final int cacheSize) {
		// At most cacheSize seeds are held. Guava evicts entries past that limit, and an evicted
		// version is loaded again through loadSeed on its next request.
		cache = CacheBuilder.newBuilder().maximumSize(cacheSize)
				.build(new CacheLoader<String, SecretKey>() {
					@Override
					public SecretKey load(final String key) {
						return loadSeed(key);
					}
				});
	}

	/**
	 * Loads the seed from an appropriate source.
	 *
	 * @param seedVersion
	 *            The version of the seed to load
	 * @return The loaded seed. Must be not null.
	 */
	public abstract SecretKey loadSeed(final String seedVersion);

	@Override
	public final byte[] getSeed(final String version) {
		try {
			// loadSeed must not return null: the cache rejects a null with an unchecked exception,
			// and this catch does not handle it. Only checked failures become an empty array.
			return cache.get(version).getEncoded();
		} catch (final ExecutionException ee) {
			// A seed that fails to load is reported as an empty array
			return new byte[0];
		}
	}

	@Override
	public final Map<String, String> getSeedInfo() {
		// Only seeds currently held in the cache are reported, keyed by seed version. Evicted or
		// never-requested versions are absent.
		final Set<Map.Entry<String, SecretKey>> set = cache.asMap().entrySet();
		final Map<String, String> result = Maps.newHashMap();
		for (final Map.Entry<String, SecretKey> entry : set) {
			result.put(entry.getKey(), getHash(entry.getValue()));
		}
		return result;
	}

	@Override
	public final void invalidateCache(final String seedVersion) {
		this.cache.invalidate(seedVersion);
	}

	@Override
	public final void invalidateAll() {
		this.cache.invalidateAll();
	}

	private static final String getHash(final SecretKey key) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Each value is the Base64 of the SHA-256 of the seed's encoding, so seeds can be
			// compared by hash.
			return BaseEncoding.base64().encode(md.digest(key.getEncoded()));
		} catch (final NoSuchAlgorithmException nsae) {
			LOGGER.log(Level.WARNING, "Failed to load SHA-256", nsae);
			return "Failed to load message digest";
		}
	}
}
