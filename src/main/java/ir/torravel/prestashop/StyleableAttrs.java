package ir.torravel.prestashop;

import ir.torravel.R;

/**
 * The attribute sets that custom views read, as declared in res/values/attrs.xml.
 */
public class StyleableAttrs {
    public static final int[] CircleIndicator = R.styleable.CircleIndicator;
}
