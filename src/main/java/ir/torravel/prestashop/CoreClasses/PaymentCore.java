/*
 * Shapes of the answer listing the checkout payment methods, together with the texts shown around
 * them and how each method is paid.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

public class PaymentCore {
    public class GetPaymentMethodsResponse extends ResponseCore{
        public GetPaymentMethodsData data = null;
    }

    /**
     * payment_type is the openLink target of the gateway pages: 1 = in-app page, 0 = browser.
     */
    public class GetPaymentMethodsData extends DataCore{
        public ArrayList<Payment> payments = null;
        public int payment_type = 0;
        public String payment_top = null;
        public String static_top_5 = null, static_bottom_5 = null;
    }

    /**
     * free == 1 pays with check_free_order, is_internal == 1 with internal_payment (module), any
     * other entry opens url in the gateway page.
     */
    public class Payment {
        public String text = null, description = null, module = null, button = null;
        public String url = null, img = null;
        /**
         * Both flags default to 0, so an entry that sends neither opens its url.
         */
        public byte free = 0, is_internal = 0;
    }
}
