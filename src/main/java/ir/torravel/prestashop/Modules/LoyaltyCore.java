/*
 * Holds the data classes of the loyalty answer: GetLoyaltyResponse wraps GetLoyaltyData, a list of
 * LoyaltyOrder entries, one per order. Fields the answer omits keep their null or 0 defaults.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class LoyaltyCore {
    public class GetLoyaltyResponse extends ResponseCore{
        public GetLoyaltyData data = null;
    }

    public class GetLoyaltyData extends DataCore{
        public ArrayList<LoyaltyOrder> orders = null;
    }

    /**
     * One order and the loyalty points it earned. state is the points' status text.
     */
    public class LoyaltyOrder {
        public int id_order = 0;
        public String reference = null, date_add_display = null;
        public int points = 0;
        public String state = null;
    }
}
