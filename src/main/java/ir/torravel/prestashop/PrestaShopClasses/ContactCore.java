/*
 * Response shapes for the contact form. GetContactResponse carries the contacts to write to and
 * the customer's orders and ordered products as label/value options, while AddContactResponse
 * carries only the base DataCore fields.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactCore {
    public class GetContactResponse extends ResponseCore{
        public GetContactData data = null;
    }

    /**
     * ordered_product_list is keyed by id_order; its options carry id_product as value.
     */
    public class GetContactData extends DataCore{
        public ArrayList<Contact> contacts = null;
        public ArrayList<Option> order_list = null;
        public HashMap<Integer, ArrayList<Option>> ordered_product_list = null;
        public String identity_label = null;
        /**
         * Byte flags, read as 0 or 1 like the other flags in these classes.
         */
        public byte is_logged = 0, can_display_reference = 0;
    }

    public class AddContactResponse extends ResponseCore{
        public DataCore data = null;
    }

    public class Contact {
        public int id_contact = 0;
        public String name = null, description = null;
    }

    public class Option {
        public String label = null;
        /**
         * A numeric id, such as the id_product in ordered_product_list entries.
         */
        public int value = 0;
    }
}
