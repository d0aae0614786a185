/*
 * Holds one fixed int constant for other code to refer to by name.
 */
package app.ui2;

public final class IdValues {
    public static final int primary = 2131034161;
}
