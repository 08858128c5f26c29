/*
 * Declares three constant integer dimension resource IDs as separate public static fields.
 */
package androidx.recyclerview;

public final class R$dimen {
    public static final int fastscroll_default_thickness = 2131165280;
    public static final int fastscroll_margin = 2131165281;
    public static final int fastscroll_minimum_range = 2131165282;
}
