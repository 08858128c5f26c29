/*
 * Declares one constant integer resource ID as a public static field.
 */
package androidx.lifecycle.runtime;

public final class R$id {
    public static final int view_tree_lifecycle_owner = 2131296708;
}
