/*
 * Holds two fixed arrays of integer attribute identifiers, built once in the static initializer
 * and exposed as public static fields for lookup by index.
 */
package app.attrs;

public final class AttrIds {
    public static final int[] styleableAttrs;
    public static final int[] styleableExtraAttrs;

    static {
        styleableAttrs = new int[]{
                0x7f0400c5,
                0x7f040137,
        };
        styleableExtraAttrs = new int[]{
                0x010100b3,
                0x7f0400ca,
                0x7f0400cb,
                0x7f0400cc,
                0x7f0400cd,
                0x7f0400ce,
                0x7f0400cf,
        };
    }
}
