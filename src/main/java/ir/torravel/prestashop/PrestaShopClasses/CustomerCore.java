/*
 * Holds the data classes for registration and verification, plus constant codes for
 * after-registration actions, after-verification actions and identity types.
 * SendVerificationCodeData carries the countries, genders and flags a form needs. Its
 * getIdentityType derives which identity was given from the mobile and email fields. All other
 * members are plain public fields.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.ArrayList;

public class CustomerCore {
    public class RegisterCustomerResponse extends ResponseCore{
        public RegisterCustomerData data = null;
    }

    public class RegisterCustomerData extends DataCore{
        public ArrayList<AccountOptionCore.AccountOption> account_options = null;
        public int id_address = 0;
        public String email = null;
    }

    public static class AfterRegistrationActions {
        public static final String AFTER_REGISTRATION_ACTION_URL_BROWSER = "url_browser";
        public static final String AFTER_REGISTRATION_ACTION_URL_APPLICATION = "url_app";
    }

    public static class AfterVerificationActions {
        public static final int GetRegistrationSettings = 0, RecoverPassword = 1;
    }

    public static class IdentityTypes {
        public static final int Email = 0, Mobile = 1, Both = 2;
    }

    public class Customer {
        public String firstname, lastname;
        public int newsletter, optin, id_gender;
    }

    public class Gender {
        public int id_gender;
        public String name;
    }

    public class SendVerificationCodeResponse extends ResponseCore{
        public SendVerificationCodeData data = null;

    }

    public class SendVerificationCodeData extends DataCore{
        public ArrayList<AddressCore.Country> countries = null;
        public ArrayList<Gender> genders = null;
        public String email = null, mobile = null, identity = null;
        public String after_registration_action = null, after_registration_link = null;
        public int seconds = 0;
        /**
         * These option flags are bytes that start at 0.
         */
        public byte ignore_verification = 0, ignore_password_confirmation = 0;
        public byte register_address = 0, newsletter = 0, optin = 0, need_phone = 0, need_other = 0;
        public byte need_alias = 0, module_referralbyphone_enabled = 0, can_resend = 0,
        get_registration_settings = 0, recover_password = 0, new_customer = 0, customer_centric = 0;
        /**
         * These two strings and id_country_default have no initializer, so they are null and 0
         * until set.
         */
        public String referralbyphone_field_default, referralbyphone_field_hint;
        public int id_country_default;

        /**
         * Checks mobile and email with ToolsCore.isNullOrEmpty. Both present gives Both (2), only
         * mobile gives Mobile (1), and anything else gives Email (0), including both empty. For
         * example, mobile "x" with email null returns Mobile.
         */
        public int getIdentityType(){
            if (!ToolsCore.isNullOrEmpty(this.mobile) && !ToolsCore.isNullOrEmpty(this.email))
                return IdentityTypes.Both;
            return !ToolsCore.isNullOrEmpty(this.mobile) ? IdentityTypes.Mobile : IdentityTypes.Email;
        }
    }
}
