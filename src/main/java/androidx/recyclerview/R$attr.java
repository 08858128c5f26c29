/*
 * Declares one constant integer attribute resource ID as a public static field.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle = 2130968842;
}
