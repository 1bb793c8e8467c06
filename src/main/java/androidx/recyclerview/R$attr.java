/*
 * Holds one generated integer attribute resource ID, referenced by name.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle = 2130903963;
}
