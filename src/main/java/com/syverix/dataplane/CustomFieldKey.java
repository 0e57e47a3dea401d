/*
 * Pairs an owner and a label string, either of which may be null, and compares such pairs.
 * computeUuid derives a repeatable name-based UUID from both values. matches and sameKeys give
 * null-aware equality for single keys and for ordered key arrays. hashCode mixes both fields.
 */
package com.syverix.dataplane;

import java.io.UnsupportedEncodingException;
import java.util.Objects;
import java.util.UUID;

public class CustomFieldKey {

    private String owner = null;
    private String label = null;

    /**
     * One-element array holding a key whose owner and label are both null.
     */
    public static CustomFieldKey[] DEFAULTS = { new CustomFieldKey(null,null)};

    public CustomFieldKey(String owner, String label){
        this.owner=owner;
        this.label=label;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * String concatenation turns a null field into the text "null" before the fixed separator
     * joins the parts; nameUUIDFromBytes gives a version 3 MD5-based UUID, so equal inputs always
     * yield the same UUID.
     */
    public String computeUuid() {

        String o = this.owner;
        String l = label;

        try {
            byte[] baldSpot = (o+"HASH_SALT_PLACEHOLDER"+l).getBytes("UTF-8");
            return UUID.nameUUIDFromBytes(baldSpot).toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not find correct encoding to hash custom field");
        }

    }

    /**
     * Two null fields match each other; a null and a non-null field never do, and non-null fields
     * must be equal strings.
     */
    public Boolean matches(CustomFieldKey other) {
        if (other == null || (owner==null)!=(other.owner==null)){
            return false;
        }
        if (this.owner!=null){
            if (!owner.equals(other.owner)){
                return false;
            }
        }
        if ((label==null)!=(other.label==null)){
            return false;
        }
        if (this.label!=null){
            if (!label.equals(other.label)){
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Nulls hash to 0: both fields null gives 0, and owner "a" with a null label gives 0*31 +
        // 97 = 97.
        return Objects.hashCode(getLabel())*31+Objects.hashCode(getOwner());
    }

    /**
     * Elements are compared pairwise by index, so order matters; a null element in keys throws
     * NullPointerException, while a null in others only fails the match.
     */
    public static Boolean sameKeys(final CustomFieldKey[] keys, CustomFieldKey[] others) {
        if ((keys==null)!=(others==null)){
            return false;
        }
        if (keys==null){
            return true;
        }
        if (keys.length!=others.length){
            return false;
        }

        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].matches(others[i])){
                return false;
            }
        }

        return true;
    }
}
