/*
 * Maps version strings to the processors that subclasses register through addProcessorForVersion.
 * Support checks, processor lookup and the listed versions all come from that map, and an unknown
 * version gives false or null.
 */
package com.solmetro.gdsf.icc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public abstract class AbstractGoodService implements IGoodService {
    private static final int DEFAULT_CAPACITY = 4;
    private final HashMap<String, IGoodServiceProcessor> mServiceMap;

    public AbstractGoodService() {
        this(DEFAULT_CAPACITY);
    }

    public AbstractGoodService(int capacity) {
        mServiceMap = new HashMap<String, IGoodServiceProcessor>(capacity);
    }

    @Override
    public boolean isVersionSupported(String version) {
        return mServiceMap.containsKey(version);
    }

    @Override
    public IGoodServiceProcessor getProcessor(String version) {
        return mServiceMap.get(version);
    }

    @Override
    public Set<String> getSupportedVersions() {
        // A read-only view of the live key set, so versions added later appear in it.
        return Collections.unmodifiableSet(mServiceMap.keySet());
    }

    protected void addProcessorForVersion(String version, IGoodServiceProcessor processor) {
        mServiceMap.put(version, processor);
    }
}
