/*
 * Holds the price strings and availability date that products and their combinations share, and
 * decides from available_date whether the item is still to come. isComingSoon compares the date
 * text against today's date taken from the device clock.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The price and availability-date part shared by ProductCore.FullyLoadedProduct and
 * CombinationCore.Combination. It extends DataCore because the product is also an answer's data.
 */
public class ProductionCore extends DataCore {
    public String price_display = null;
    public String old_price_display = null;
    public String reduction_display = null;
    public String unit_price_display = null;
    public String ecotax_price_display = null;
    public String availability_date_display = null;
    public byte can_display_availability_date = 0;
    /**
     * "yyyy-MM-dd" (a time part is ignored); "0000-00-00", empty or null means none.
     */
    public String available_date = null;

    /**
     * True when available_date lies after today. For example, tomorrow's date gives true and
     * today's gives false.
     */
    public boolean isComingSoon() {
        // Strings shorter than 10 characters or with a zero year are rejected before substring, so
        // substring(0, 10) below cannot fail.
        if (this.available_date == null || this.available_date.length() < 10 || this.available_date.startsWith("0000"))
            return false;
        // Locale.US keeps the digits in ASCII so they compare with the server's text; the device's
        // default time zone decides which day is today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Zero-padded yyyy-MM-dd text sorts like the dates it names, so compareTo above 0 means
        // later, and today itself gives 0 and false. Cutting at 10 characters drops any time part.
        return this.available_date.substring(0, 10).compareTo(today) > 0;
    }
}
