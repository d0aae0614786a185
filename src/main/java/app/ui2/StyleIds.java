package app.ui2;

/**
 * Style resource identifier. It must equal the compiled resource value.
 */
public final class StyleIds {
    public static final int style = 2131624099;
}
