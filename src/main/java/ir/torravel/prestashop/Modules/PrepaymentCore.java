/*
 * Holds the data classes of the wallet answers: PrepaymentData gives the balance, the recent
 * activities and the top-up category, and PrepaymentCancelData answers the cancellation of one
 * activity. The cancel answer names the activity by id_prepayment_last_activities and brings the
 * new balance, so a caller can update both without reloading.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class PrepaymentCore {
    public class PrepaymentResponse extends ResponseCore{
        public PrepaymentData data = null;
    }

    /**
     * id_category is the category of the wallet's top-up products; 0 disables recharging.
     */
    public class PrepaymentData extends DataCore{
        public ArrayList<PrepaymentLastActivity> activities = null;
        /**
         * Kept as text rather than a number, so it is shown the way the server formats it.
         */
        public String balance = null;
        public int id_category = 0;
        public String name_category = null;
    }

    /**
     * One wallet activity. can_pay == 1 offers paying the partial order id_partial from the
     * wallet; can_cancel == 1 offers cancelling this partial payment.
     */
    public class PrepaymentLastActivity {
        public int id_prepayment_last_activities = 0, id_partial = 0;
        public String label = null, amount_display = null, date_add_display = null;
        public byte can_pay = 0, can_cancel = 0;
    }

    public class PrepaymentCancelResponse extends ResponseCore{
        public PrepaymentCancelData data = null;
    }

    /**
     * balance is the new balance after the cancellation.
     */
    public class PrepaymentCancelData extends DataCore{
        /**
         * Matches id_prepayment_last_activities of the cancelled entry in activities.
         */
        public int id_prepayment_last_activities = 0;
        public String balance = null;
    }
}
