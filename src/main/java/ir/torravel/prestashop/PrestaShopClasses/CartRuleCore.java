/*
 * Holds the data classes of the customer's voucher list: GetCustomerCartRulesResponse wraps
 * GetCustomerCartRulesData, whose cart_rules stays null when the answer omits it.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class CartRuleCore {
    public class GetCustomerCartRulesResponse extends ResponseCore{
        public GetCustomerCartRulesData data = null;
    }

    public class GetCustomerCartRulesData extends DataCore{
        public ArrayList<CartRule> cart_rules = null;
    }

    /**
     * One voucher of the customer. quantity is how many uses are left.
     */
    public class CartRule {
        public int id_cart_rule = 0;
        public String code = null, name = null, description = null;
        /**
         * Amount and end date arrive as ready-made display strings, not as values to calculate
         * with.
         */
        public String value_display = null, date_to_display = null;
        public int quantity = 0;
    }
}
