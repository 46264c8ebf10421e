package com.telralix.insight.scan.hash;

import java.util.Collection;

/**
 * A digest result: a single {@link Hash}, or one hash per class member.
 */
public interface IMatchable {

    /**
     * A Hash returns a one-element list holding only itself.
     */
    Collection<Hash> getHashes();
}
