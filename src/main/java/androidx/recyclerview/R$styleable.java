/*
 * Pairs an attribute-ID array for RecyclerView styling with index constants that give each
 * attribute's position within that array.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Each index constant above is a position in this array, so the order of entries must stay
     * fixed. For example, RecyclerView_spanCount = 10 picks 2130968859, and
     * RecyclerView_android_orientation = 0 picks the first entry, 16842948.
     */
    public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968779, 2130968843, 2130968859, 2130968865};
}
