/*
 * Holds one generated integer resource ID constant, referenced by name.
 */
package androidx.lifecycle.runtime;

public final class R$id {
    public static final int view_tree_lifecycle_owner = 2131231320;
}
