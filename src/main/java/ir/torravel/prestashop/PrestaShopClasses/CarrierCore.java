/*
 * Holds one carrier entry of an answer: its ids and display texts, the shipping amounts as
 * ready-made display strings, and the byte flags is_selected and need_location.
 */
package ir.torravel.prestashop.PrestaShopClasses;

public class CarrierCore {
    /**
     * key is the delivery_option value sent back for the chosen carrier. A non-empty error blocks
     * advancing with this carrier.
     */
    public class Carrier {
        public int id_carrier = 0;
        public String key = null, name = null, details = null, error = null, img = null;
        public byte is_selected = 0, need_location = 0;
        public String pick_location_text = null;
        public String shipping_display = null, total_shipping_display = null;
    }
}
