/*
 * Holds two fixed int constants so other code can refer to them by name.
 */
package app.ui2;

public final class AttrIds {
    public static final int first = 2130771992;
    public static final int second = 2130771993;
}
