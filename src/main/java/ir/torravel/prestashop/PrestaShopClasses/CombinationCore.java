/*
 * Holds a product's option data: attribute groups list their attributes, each Combination is one
 * sellable variant keyed by id_product_attribute, and CombinationDetail rows link that id to one
 * attribute in each group. With FullyLoadedProduct's lists, a chosen set of attributes can be
 * matched to its combination through these rows.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import java.util.ArrayList;

public class CombinationCore {
    /**
     * group_type is "select", "radio" or "color".
     */
    public class AttributeGroup {
        public int id_attribute_group = 0;
        public String public_name = null;
        /**
         * attributes_count arrives as text, not as a number.
         */
        public String attributes_count = null;
        public String group_type = null;
        public ArrayList<Attribute> attributes = null;
    }

    /**
     * default_on is the text "1" for the preselected attribute.
     */
    public class Attribute {
        public int id_attribute = 0;
        public String name = null, color = null, pattern = null;
        public String default_on = null;
    }

    /**
     * Prices and availability come from ProductionCore. quantity_discounts holds indexes into the
     * product's quantity_discounts list.
     */
    public class Combination extends ProductionCore{
        public int id_product_attribute = 0;
        public String attribute_designation = null;
        public String loyalty = null;
        public int minimal_quantity = 0;
        /**
         * The combination's own stock as an int, the kind of figure
         * ProductCore.detectAvailabilityStatus takes as its quantity argument.
         */
        public int quantity = 0;
        public String quantity_display = null;
        public ArrayList<Integer> quantity_discounts = null;
        public String reference = null;
    }

    /**
     * One row per attribute of a combination.
     */
    public class CombinationDetail {
        public int id_product_attribute = 0;
        public int id_attribute_group = 0;
        public int id_attribute = 0;
        public String group_type = null;
    }
}
