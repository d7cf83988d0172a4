/*
 * Discount data for the product page: quantity discount rows as ready-made text, and a specific
 * price whose from/to strings decide whether a countdown runs. hasActiveCountDown reads both ends
 * through the private parse helper, which treats absent or zero dates as no limit.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SpecificPriceCore {
    /**
     * One row of the product page's quantity discount table.
     */
    public class QuantityDiscount {
        public String quantity_display = null;
        public String display = null;
        public String save = null;
    }

    /**
     * from and to are "yyyy-MM-dd HH:mm:ss" in the device's time zone; "0000-00-00 00:00:00",
     * empty or null means no limit.
     */
    public class SpecificPrice {
        public String from = null;
        public String to = null;

        /**
         * True while the offer has started and its end lies in the future. An offer without an end
         * date has no countdown.
         */
        public boolean hasActiveCountDown() {
            Date end = getTo();
            Date now = new Date();
            // No end, or an end not after now, means no countdown; an end exactly at now counts as
            // passed.
            if (end == null || !end.after(now))
                return false;
            Date start = parse(this.from);
            // A missing start counts as started, and so does a start exactly at now.
            return start == null || !start.after(now);
        }

        /**
         * The end of the offer, or null when there is none.
         */
        public Date getTo() {
            return parse(this.to);
        }

        private Date parse(String value) {
            // Null, short or zero-year text means no limit rather than an error.
            if (value == null || value.length() < 10 || value.startsWith("0000"))
                return null;
            try {
                // The length picks the pattern: 19 or more characters are parsed with the time,
                // and 10 to 18 as a date at midnight. DateFormat.parse may stop before the end of
                // the text, so extra characters after the match are ignored.
                String pattern = value.length() >= 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // Unparseable text is treated like no limit.
                return null;
            }
        }
    }
}
