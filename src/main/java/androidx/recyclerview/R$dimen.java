/*
 * Holds three generated integer dimension resource IDs, used to look up sizes by name.
 */
package androidx.recyclerview;

public final class R$dimen {
    public static final int fastscroll_default_thickness = 2131099885;
    public static final int fastscroll_margin = 2131099886;
    public static final int fastscroll_minimum_range = 2131099887;
}
