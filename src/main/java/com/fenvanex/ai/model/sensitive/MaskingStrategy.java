/*
 * Describes a masking choice as a type string, an int array keepChars and a salt. The four
 * constants give the type names, but setType and the constructors accept any string.
 */
package com.fenvanex.ai.model.sensitive;

public class MaskingStrategy {
    public static final String PARTIAL_MASK = "PARTIAL_MASK";
    public static final String HASH_REPLACE = "HASH_REPLACE";
    public static final String RANDOM_REPLACE = "RANDOM_REPLACE";
    public static final String ENCRYPT = "ENCRYPT";

    private String type;
    /**
     * The array is kept by reference, and getKeepChars returns that same array, so edits made to
     * it change this strategy.
     */
    private int[] keepChars;
    /**
     * No constructor sets the salt; only setSalt does.
     */
    private String salt;

    public MaskingStrategy() {
    }

    public MaskingStrategy(String type) {
        this.type = type;
    }

    public MaskingStrategy(String type, int[] keepChars) {
        this.type = type;
        this.keepChars = keepChars;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int[] getKeepChars() {
        return keepChars;
    }

    public void setKeepChars(int[] keepChars) {
        this.keepChars = keepChars;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }
}
