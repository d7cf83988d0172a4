/*
 * Response of the order history request: GetOrdersResponse wraps a list of Order rows whose dates,
 * totals and states arrive as ready-made display strings.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class OrderHistoryCore {
    public class GetOrdersResponse extends ResponseCore{
        public GetOrdersData data = null;
    }

    public class GetOrdersData extends DataCore{
        public ArrayList<Order> orders = null;
    }

    /**
     * One row of the order history. reordering_allowed == 1 offers the reorder button.
     */
    public class Order {
        public int id_order = 0;
        public String reference = null, date_add_display = null, total_paid_display = null, payment = null;
        /**
         * Colour strings for the state text's background and foreground.
         */
        public String state = null, state_color_bg = null, state_color_fg = null;
        public byte reordering_allowed = 0;
    }
}
