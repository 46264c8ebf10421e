package com.telralix.insight.scan.hash;

/**
 * The kinds of hash the {@link Digester} can compute. CONTENT applies to every file, the others to
 * class files only; the NOPKG_ variants ignore package names, so a relocated class still matches.
 */
public enum HashType {
    /**
     * Reordering these constants changes each one's ordinal and their compareTo order.
     */
    CONTENT,
    BYTECODE,
    SIGNATURE,
    NOPKG_BYTECODE,
    NOPKG_SIGNATURE,
    TYPE,
    FIELD,
    METHOD_SIGNATURE,
    METHOD,
    NOPKG_TYPE,
    NOPKG_FIELD,
    NOPKG_METHOD_SIGNATURE,
    NOPKG_METHOD
}
