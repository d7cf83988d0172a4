/*
 * Holds the data classes for listing addresses with countries, registering, deleting, and setting
 * addresses for the cart. Countries nest states and states nest cities. GetAddressesData adds two
 * helpers: one tells whether a separate invoice address may be shown, and the other finds an
 * address by id in the loaded list.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class AddressCore {
    public class SetAddressesResponse extends ResponseCore{
        public SetAddressesData data;

    }

    /**
     * Extends CartCore.CommonGetCartData, so it carries those shared cart fields as well as
     * carriers and the gift, recycling and terms options.
     */
    public class SetAddressesData extends CartCore.CommonGetCartData{
        public ArrayList<CarrierCore.Carrier> carriers = null;
        public byte edit_address = 0, virtual_cart = 0;
        public byte recyclable_pack_allowed = 0, recyclable = 0;
        public byte gift_allowed = 0, gift = 0, can_display_cgv = 0;
        public String gift_price_display = null, gift_message = null, cgv_display = null, cgv_warning = null,
        cart_advance_4 = null;
        public String static_top_4 = null, static_bottom_4 = null;

    }

    public class RegisterAddressResponse extends ResponseCore{
        public RegisterAddressData data;
    }

    public class RegisterAddressData extends DataCore{
        public Address address = null;
    }

    public class GetAddressesResponse extends ResponseCore{
        public GetAddressesData data;
    }

    public class GetAddressesData extends CartCore.CommonGetCartData{
        public ArrayList<Address> addresses;
        public ArrayList<Country> countries;
        public ArrayList<String> address_titles;
        public String id_address_delivery_label, id_address_invoice_label, old_message;
        public int id_country_default;
        /**
         * Unlike the fields around it, this flag is package-private, so code outside the package
         * reads it only through isInvoiceEnabled.
         */
        byte can_display_same = 0;
        public byte remove_invoice_address = 0, virtual_cart = 0;
        public String cart_advance_3 = null;
        public String static_top_3 = null, static_bottom_3 = null;
        public String firstname = null, lastname = null;

        /**
         * True only when can_display_same is exactly 1 and remove_invoice_address is 0. For
         * example, values 1 and 1 give false, and can_display_same of 2 also gives false.
         */
        public boolean isInvoiceEnabled(){
            return this.can_display_same == 1 && this.remove_invoice_address == 0;
        }

        /**
         * Scans the list in order and returns the first Address whose id_address matches, so with
         * duplicate ids the earlier one wins. It returns null when the list is null, empty, or has
         * no match.
         */
        public Address getAddress(int id_address) {
            if (this.addresses == null)
                return null;
            for (int i = 0; i < this.addresses.size(); i++) {
                Address address = this.addresses.get(i);
                if (address.id_address == id_address)
                    return address;
            }
            return null;
        }
    }

    public class DeleteAddressResponse extends ResponseCore{
        public DeleteAddressData data;
    }

    public class DeleteAddressData extends DataCore{
        public int id_address = 0;
    }

    public class Address {
        public String firstname, lastname, other, dni, address1, postcode, city, phone, phone_mobile, alias;
        public int id_address, id_country, id_state, id_city_prestacart, id_state_prestacart;
        public byte selected_for_invoice = 0, selected_for_delivery = 0;
        public String address_display = null;
    }
    public class Country{
        public ArrayList<State> states = null;
        public int id_country = 0;
        public String name = null, zip_code_format = null, city_default = null;
        public byte contains_states = 0, contains_cities = 0, need_zip_code = 0, need_identification_number = 0;
        public int id_state_default = 0, id_city_default = 0;
    }

    public class State{
        public int id_state = 0;
        public String name = null;
        public ArrayList<City> cities = null;
    }

    public class City{
        public int id_city = 0;
        public String name = null;
    }
}
