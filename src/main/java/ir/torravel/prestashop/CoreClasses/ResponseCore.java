/*
 * The common part of every server answer as Gson decodes it: error state, a routing flag, and the
 * shop, language, currency, cart and customer context the server used.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;

/**
 * The envelope of every answer. Subclasses add their own "data" field, so this class must not
 * declare one: Gson refuses a field name declared twice in one class hierarchy.
 */
public class ResponseCore {
    public boolean hasError = false;
    public ArrayList<String> errors = null;
    /**
     * Routing hint of some checkout answers (set_addresses, get_cart_summary): 2 = payment
     * methods, 1 = cart summary, anything else = carriers.
     */
    public int flag = 0;
    /**
     * The context fields keep 0 or null when the answer leaves them out.
     */
    public int context_id_shop = 0;
    public int context_id_lang = 0;
    public String context_lang_iso_code = null;
    public int context_id_currency = 0;
    public int context_id_cart = 0;
    public int context_nb_products = 0;
    public int context_id_customer = 0;
    public int context_id_guest = 0;
    public CustomerCore.Customer customer = null;
    public String context_customer_display = null;
    public String context_customer_identity = null;
}
