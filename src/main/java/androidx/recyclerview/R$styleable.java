/*
 * Holds generated attribute-ID arrays, each listing the attributes one styled element reads, plus
 * index constants into the RecyclerView array. Code obtains styled attributes with one of these
 * arrays and then reads each value at its index constant.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903094, 2130903658};
    public static final int[] FontFamily = {2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563};
    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903555, 2130903564, 2130903565, 2130903566, 2130904252};
    public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = {16843173, 16844052};
    /**
     * The twelve index constants below cover positions 0 through 11 of this array with no gaps, so
     * any reorder of its entries must be matched by the constants.
     */
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903667, 2130903969, 2130904025, 2130904036};
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    /**
     * Example: index 8 selects the ninth array entry, the one right after the four fast-scroll
     * drawable entries at positions 4 to 7.
     */
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
