/*
 * Holds the add-to-cart answer and the common base class for cart data answers. AddToCartData
 * carries the cover images and two title and display-text pairs, and CommonGetCartData only gives
 * other answer classes a shared static supertype.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.HashMap;

public class CartCore {
    public class AddToCartResponse extends ResponseCore{
        public AddToCartData data = null;
    }

    /**
     * cover is keyed by image type name, like ProductItem.cover.
     */
    public class AddToCartData extends DataCore{
        public int action = 0;
        public HashMap<String, ImageCore.Image> cover = null;
        /**
         * Two separate title and display-text pairs; each field stays null when the answer omits
         * it.
         */
        public String primary_title = null, primary_display = null;
        public String secondary_title = null, secondary_display = null;
    }

    /**
     * Static because OrderCore.GetCartData and AddressCore's data classes extend it from other
     * outer classes. It adds nothing to DataCore: its subclasses declare their own fields, and a
     * name declared here too would make Gson refuse them.
     */
    public static class CommonGetCartData extends DataCore{
    }
}
