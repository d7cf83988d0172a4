/*
 * Holds the data classes for the saved-carts answers: the list of carts, the invoice answer for
 * one cart with its products layout, and the result of a deletion. Cart is shared by the list and
 * invoice answers, and both of them carry load_warning.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class KeyuppsavedcartsCore {
    public class KeyuppsavedcartsResponse extends ResponseCore{
        public KeyuppsavedcartsData data = null;
    }

    /**
     * load_warning is the question asked before a saved cart replaces the current one.
     */
    public class KeyuppsavedcartsData extends DataCore{
        public ArrayList<Cart> carts = null;
        public String load_warning = null;
    }

    /**
     * Answer for a single saved cart; its load_warning field matches the one in the list answer.
     */
    public class KeyuppsavedcartsGetInvoiceResponse extends ResponseCore{
        public KeyuppsavedcartsGetInvoiceData data = null;
    }

    /**
     * layout.products are the saved cart's products, shown as a slider; layout may be null.
     */
    public class KeyuppsavedcartsGetInvoiceData extends DataCore{
        public String title = null, load_warning = null;
        public Cart cart = null;
        public LayoutCore.Layout layout = null;
    }

    public class KeyuppsavedcartsDeleteResponse extends ResponseCore{
        public KeyuppsavedcartsDeleteData data = null;
    }

    public class KeyuppsavedcartsDeleteData extends DataCore{
        /**
         * The id of the deleted saved cart, so a caller can find it in carts by
         * id_keyuppsavedcarts.
         */
        public int id_keyuppsavedcarts = 0;
    }

    /**
     * url is the download link of the saved cart.
     */
    public class Cart {
        /**
         * id_keyuppsavedcarts identifies the saved cart itself, and id_cart is a separate cart id
         * carried with it.
         */
        public int id_keyuppsavedcarts = 0, id_cart = 0;
        public String name = null, total_display = null, date_add_display = null, url = null;
    }
}
