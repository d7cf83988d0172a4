/*
 * Holds a product's customization fields and the values a customer fills in. The product page
 * keeps one CustomizationField per input, with its View attached, and CartCustomization splits the
 * filled fields into text and picture lists, which hasText and hasPicture check.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import android.view.View;

import java.util.ArrayList;

public class CustomizationCore {
    /**
     * The customization values gathered on the product page before adding to cart.
     */
    public class CartCustomization {
        public ArrayList<CustomizationField> text = null;
        public ArrayList<CustomizationField> picture = null;

        /**
         * False for both a null list and an empty one.
         */
        public boolean hasText() {
            return this.text != null && this.text.size() > 0;
        }

        /**
         * Same null-and-empty rule as hasText.
         */
        public boolean hasPicture() {
            return this.picture != null && this.picture.size() > 0;
        }
    }

    /**
     * type 0 = picture, 1 = text. In carts and orders, value is the text and url the picture.
     */
    public class CustomizationField {
        public int id_customization_field = 0;
        public String name = null, value = null, url = null;
        /**
         * required is a byte flag.
         */
        public byte type = 0, required = 0;
        /**
         * The product page's input view for this field. Transient, so JSON never reads or writes it.
         */
        public transient View input = null;
    }
}
