/*
 * Holds the data classes of the product alert answers: the list of products that have an alert,
 * and the answer to adding or removing one alert.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class ProductAlert {
    public class GetAlertsResponse extends ResponseCore{
        public GetAlertsData data = null;
    }

    public class GetAlertsData extends DataCore{
        public ArrayList<ProductCore.ProductItem> products = null;
    }

    /**
     * Answer of add_alert and remove_alert.
     */
    public class SwitchAlertResponse extends ResponseCore{
        public SwitchAlertData data = null;
    }

    public class SwitchAlertData extends DataCore{
        /**
         * The product attribute id the switch applied to, so a caller can match the answer to the
         * variant it switched.
         */
        public int id_product_attribute = 0;
    }
}
