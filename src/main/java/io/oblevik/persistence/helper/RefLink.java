/*
 * Holds one reference property together with the property it points to, and carries the position
 * and canonical paths that other code fills in later through the setters. The target is resolved
 * once, when the link is built; the index and both paths start unset.
 */
package io.oblevik.persistence.helper;

import io.oblevik.persistence.model.value.Property;
import io.oblevik.persistence.model.value.RefProperty;

public class RefLink {

    private final RefProperty ref;
    private final Property target;
    /**
     * Stays -1 until setRefIndex is called.
     */
    private int refIndex = -1;
    private String refCanonicalPath;
    private String targetCanonicalPath;

    public RefLink(RefProperty ref) {
        this.ref = ref;
        // The target is read once here, so it does not follow later changes to the reference.
        target = ref.getRefTarget();
    }

    /**
     * Strips a trailing bracketed index, e.g. "a.b[3]" becomes "a.b", while "a.b" is returned
     * unchanged. setRefCanonicalPath must have been called with a non-empty path first; otherwise
     * hasIndex fails on null or on an empty string.
     */
    public String getRefCanonicalPathWithoutIndex() {
        if (hasIndex(refCanonicalPath)) {
            return refCanonicalPath.substring(0, refCanonicalPath.lastIndexOf('['));
        }
        return refCanonicalPath;
    }

    private boolean hasIndex(String token) {
        // Only the last character is checked, so any path ending in ']' counts as indexed.
        return token.charAt(token.length() - 1) == ']';
    }

    @Override
    public String toString() {
        return "RefLink: ref=" + ref + "  [" + refIndex + "]" + " target=" + target;
    }

    public RefProperty getRef() {
        return ref;
    }

    public Property getTarget() {
        return target;
    }

    public int getRefIndex() {
        return refIndex;
    }

    public String getRefCanonicalPath() {
        return refCanonicalPath;
    }

    public String getTargetCanonicalPath() {
        return targetCanonicalPath;
    }

    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    public void setRefCanonicalPath(String refCanonicalPath) {
        this.refCanonicalPath = refCanonicalPath;
    }

    public void setTargetCanonicalPath(String targetCanonicalPath) {
        this.targetCanonicalPath = targetCanonicalPath;
    }

}
