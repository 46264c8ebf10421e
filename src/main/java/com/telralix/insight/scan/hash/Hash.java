/*
 * Wraps one digest's bytes, stored as given without copying, renders them as hex through
 * HashUtils, and as an IMatchable reports itself as its only hash.
 */
package com.telralix.insight.scan.hash;

import com.telralix.insight.scan.util.HashUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * One hash value.
 */
public class Hash implements IMatchable {

    private final byte[] bytes;

    public Hash(byte[] bytes) {
        this.bytes = bytes;
    }

    public String toHexString() {
        return HashUtils.toHex(bytes);
    }

    @Override
    public Collection<Hash> getHashes() {
        return Collections.singletonList(this);
    }
}
