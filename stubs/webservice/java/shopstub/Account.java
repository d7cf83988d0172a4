// Part of the stand-in for the shop's web service (stubs/webservice): customers (log in, register,
// verification codes, password recovery, identity, password), their addresses, the contact form,
// their vouchers and the devices registered for push messages.
package shopstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static shopstub.Util.list;
import static shopstub.Util.map;

final class Account {
    private Account() {}

    static final Random RANDOM = new Random();

    static void register(ShopStub stub) {
        stub.actions.put("login", Account::login);
        stub.actions.put("auto_login", Account::autoLogin);
        stub.actions.put("register", Account::registerCustomer);
        stub.actions.put("get_registration_settings", Account::registrationSettings);
        stub.actions.put("send_verification_code", Account::sendCode);
        stub.actions.put("verify_code", Account::verifyCode);
        stub.actions.put("recover_password", Account::recoverPassword);
        stub.actions.put("get_identity", Account::getIdentity);
        for (String name : new String[]{"update_identity", "set_identity", "identity", "update_customer", "save_identity"})
            stub.actions.put(name, Account::updateIdentity);
        stub.actions.put("UPDATE_password", Account::updatePassword);
        stub.actions.put("get_customer_addresses", r -> r.logged() ? addressesData(r, null) : r.fail(r.t("You must log in to manage your addresses.")));
        stub.actions.put("register_address", Account::registerAddress);
        stub.actions.put("delete_address", Account::deleteAddress);
        stub.actions.put("get_contact", Account::getContact);
        stub.actions.put("add_contact", Account::addContact);
        stub.actions.put("get_customer_cart_rules", Account::customerCartRules);
        stub.actions.put("add_device", Account::addDevice);
    }

    // ================================================================ the customer in the envelope

    static String display(Store.Customer c) { return (c.firstname + " " + c.lastname).trim(); }

    static String identity(Store.Customer c) { return !Util.blank(c.email) ? c.email : c.mobile; }

    static Map<String, Object> customerObject(Store.Customer c) {
        return map("firstname", c.firstname, "lastname", c.lastname, "newsletter", c.newsletter, "optin", c.optin,
                "id_gender", c.id_gender, "email", c.email, "mobile", c.mobile, "birthday", c.birthday);
    }

    static String identityParam(ShopStub.Req r) {
        for (String k : new String[]{"email_or_mobile", "login", "username", "email", "mobile"})
            if (!Util.blank(r.str(k))) return r.str(k);
        return null;
    }

    static String passwordParam(ShopStub.Req r) {
        String p = r.raw("passwd");
        return p != null ? p : r.raw("password");
    }

    static JsonElement accountOptions(ShopStub.Req r) {
        JsonObject conf = Catalog.configuration(r).getAsJsonObject();
        return conf.has("account_options") ? conf.get("account_options") : new JsonArray();
    }

    // ================================================================ log in

    static Map<String, Object> login(ShopStub.Req r) {
        String identity = identityParam(r), password = passwordParam(r);
        if (Util.blank(identity) || Util.blank(password)) return r.fail(r.t("Please enter your email or mobile and your password."));
        Store.Customer c = registered(r, identity);
        if (c == null || c.password == null || !c.password.equals(password)) return r.fail(r.t("Authentication failed."));
        r.become(c);
        return loggedIn(r, r.tf("Welcome back, %s!", c.firstname));
    }

    static Map<String, Object> autoLogin(ShopStub.Req r) {
        String identity = identityParam(r), password = passwordParam(r);
        Store.Customer c = Util.blank(identity) ? null : r.s.customerByIdentity(identity);
        if (c == null || password == null || !password.equals(c.password)) return r.fail(r.t("Authentication failed."));
        r.become(c);
        return loggedIn(r, null);
    }

    static Map<String, Object> loggedIn(ShopStub.Req r, String message) {
        Store.Customer c = r.customer;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("message", message);
        d.put("email", c.email);
        d.put("mobile", c.mobile);
        List<Store.Address> as = r.s.addressesOf(c.id_customer);
        d.put("id_address", as.isEmpty() ? 0 : as.get(0).id_address);
        d.put("account_options", accountOptions(r));
        return d;
    }

    // ================================================================ register, codes, recovery

    static boolean required(ShopStub.Req r, String field) {
        JsonObject rs = r.s.seed.configuration.getAsJsonObject("registration_settings");
        if (rs == null || !rs.has("email_and_mobile_required")) return "email".equals(field);
        JsonObject req = rs.getAsJsonObject("email_and_mobile_required");
        return req.has(field) && req.get(field).getAsInt() == 1;
    }

    /** The registration form's settings (CustomerCore.SendVerificationCodeData). */
    static Map<String, Object> settings(ShopStub.Req r, String email, String mobile, String identity) {
        Store.Registration g = r.s.seed.registration;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("countries", countries(r));
        JsonObject conf = Catalog.configuration(r).getAsJsonObject();
        d.put("genders", conf.get("genders"));
        d.put("email", email);
        d.put("mobile", mobile);
        d.put("identity", identity);
        d.put("after_registration_action", g.after_registration_action);
        d.put("after_registration_link", g.after_registration_link);
        d.put("seconds", r.s.seed.shop.verification_code_seconds);
        d.put("ignore_verification", g.verify_registration == 1 ? 0 : 1);
        d.put("ignore_password_confirmation", g.ignore_password_confirmation);
        d.put("register_address", g.register_address);
        d.put("newsletter", conf.has("newsletter") ? conf.get("newsletter").getAsInt() : 0);
        d.put("optin", conf.has("optin") ? conf.get("optin").getAsInt() : 0);
        d.put("need_phone", g.need_phone);
        d.put("need_other", g.need_other);
        d.put("need_alias", g.need_alias);
        d.put("module_referralbyphone_enabled", g.module_referralbyphone_enabled);
        d.put("can_resend", 0);
        d.put("get_registration_settings", 1);
        d.put("recover_password", 0);
        d.put("new_customer", 1);
        d.put("customer_centric", 0);
        d.put("referralbyphone_field_default", r.str("referralbyphone"));
        d.put("referralbyphone_field_hint", r.t("Mobile of the friend who invited you (optional)"));
        d.put("id_country_default", r.s.seed.id_country_default);
        return d;
    }

    static String[] split(String identity) {
        if (Util.isEmail(identity)) return new String[]{identity.trim(), null};
        if (Util.isMobile(identity)) return new String[]{null, identity.trim()};
        return null;
    }

    static Map<String, Object> registrationSettings(ShopStub.Req r) {
        String identity = identityParam(r);
        if (Util.blank(identity)) return settings(r, null, null, null);
        String[] em = split(identity);
        if (em == null) return r.fail(r.t("Please enter a valid email or mobile."));
        if (registered(r, identity) != null) return r.fail(takenMessage(r, em));
        Store.Verification v = r.s.verifications.get(key(identity));
        if (r.s.seed.registration.verify_registration == 1 && (v == null || !v.verified)) return codeSent(r, identity, em, 0);
        Map<String, Object> d = settings(r, em[0], em[1], identity);
        d.put("ignore_verification", 1);
        return d;
    }

    static String takenMessage(ShopStub.Req r, String[] em) {
        return em[0] != null ? r.t("An account using this email address has already been registered.")
                : r.t("An account using this mobile number has already been registered.");
    }

    static String key(String identity) {
        String t = identity.trim().toLowerCase();
        return Util.isEmail(t) ? t : Util.digits(t);
    }

    /** Makes a code for the identity and "sends" it (kept in the state, as the phone or mailbox would get it). */
    static Map<String, Object> codeSent(ShopStub.Req r, String identity, String[] em, int purpose) {
        Store s = r.s;
        Store.Verification old = s.verifications.get(key(identity));
        long now = System.currentTimeMillis();
        int wait = s.seed.shop.verification_code_seconds;
        if (old != null && !old.verified && old.purpose == purpose && now - old.sent_at < wait * 1000L) {
            long left = (wait * 1000L - (now - old.sent_at) + 999) / 1000;
            return r.fail(r.tf("Please wait %d seconds before asking for a new code.", left));
        }
        Store.Verification v = new Store.Verification();
        v.identity = identity.trim();
        v.code = String.format("%05d", 10000 + RANDOM.nextInt(90000));
        v.purpose = purpose;
        v.email = em[0];
        v.mobile = em[1];
        v.sent_at = now;
        s.verifications.put(key(identity), v);
        s.lastVerification = v;
        s.mails.add("To " + v.identity + ": your verification code is " + v.code);
        Map<String, Object> d = purpose == 0 ? settings(r, em[0], em[1], v.identity) : new LinkedHashMap<>();
        if (purpose != 0) {
            d.put("email", em[0]);
            d.put("mobile", em[1]);
            d.put("identity", v.identity);
            d.put("seconds", wait);
            d.put("get_registration_settings", 0);
            d.put("new_customer", 0);
        }
        d.put("message", r.tf("A verification code has been sent to %s.", v.identity));
        d.put("can_resend", 1);
        d.put("ignore_verification", 0);
        d.put("recover_password", purpose == 1 ? 1 : 0);
        return d;
    }

    /** A registered (not guest) customer with this email or mobile. */
    static Store.Customer registered(ShopStub.Req r, String identity) {
        Store.Customer c = r.s.customerByIdentity(identity);
        return c != null && c.is_guest == 0 ? c : null;
    }

    static Map<String, Object> sendCode(ShopStub.Req r) {
        Store.Registration g = r.s.seed.registration;
        String email = r.str("email"), mobile = r.str("mobile"), identity = r.str("email_or_mobile");
        if (Util.blank(identity)) identity = !Util.blank(email) ? email : mobile;
        if (Util.blank(identity)) return r.fail(r.t("Please enter your email or mobile."));
        String[] em = split(identity);
        if (em == null) return r.fail(r.t("Please enter a valid email or mobile."));
        // the registration form's two fields: both are checked and kept with the code
        if (!Util.blank(email) && !Util.isEmail(email)) return r.fail(r.t("Email is invalid."));
        if (!Util.blank(mobile) && !Util.isMobile(mobile)) return r.fail(r.t("Mobile is invalid."));
        if (em[0] == null && !Util.blank(email)) em[0] = email.trim();
        if (em[1] == null && !Util.blank(mobile)) em[1] = mobile.trim();
        boolean recover = r.yes("recover_password");
        if (recover) {
            Store.Customer c = registered(r, identity);
            if (c == null) return r.fail(r.t("There is no account registered for this email or mobile."));
            if (g.verify_recovery != 1) {
                c.password = newPassword();
                r.s.mails.add("To " + identity + ": your new password is " + c.password);
                return map("message", r.tf("Your new password has been sent to %s.", identity), "identity", identity, "email", em[0], "mobile", em[1],
                        "ignore_verification", 1, "recover_password", 1, "can_resend", 0, "seconds", 0);
            }
            return codeSent(r, identity, em, 1);
        }
        if (r.yes("new_customer") || r.yes("get_registration_settings")) {
            if (em[0] != null && registered(r, em[0]) != null) return r.fail(takenMessage(r, new String[]{em[0], null}));
            if (em[1] != null && registered(r, em[1]) != null) return r.fail(takenMessage(r, new String[]{null, em[1]}));
        }
        Store.Verification v = r.s.verifications.get(key(identity));
        if (g.verify_registration != 1 || v != null && v.verified) {
            Map<String, Object> d = settings(r, em[0], em[1], identity);
            d.put("ignore_verification", 1);
            return d;
        }
        return codeSent(r, identity, em, 0);
    }

    static Map<String, Object> verifyCode(ShopStub.Req r) {
        Store s = r.s;
        String identity = r.str("email_or_mobile");
        String code = r.str("verification_code");
        if (Util.blank(identity)) return r.fail(r.t("Please enter your email or mobile."));
        if (Util.blank(code)) return r.fail(r.t("Please enter the verification code."));
        Store.Verification v = s.verifications.get(key(identity));
        if (v == null) return r.fail(r.t("No verification code was sent to this email or mobile."));
        if (v.attempts >= 5) return r.fail(r.t("Too many wrong codes. Please ask for a new code."));
        if (!v.code.equals(Util.digits(code))) {
            v.attempts++;
            return r.fail(r.t("The verification code is not correct."));
        }
        v.verified = true;
        String[] em = {v.email, v.mobile};
        if (r.yes("recover_password") || v.purpose == 1) {
            Store.Customer c = registered(r, identity);
            if (c == null) return r.fail(r.t("There is no account registered for this email or mobile."));
            c.password = newPassword();
            s.mails.add("To " + identity + ": your new password is " + c.password);
            s.verifications.remove(key(identity));
            if (r.yes("auto_login")) r.become(c);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("message", r.tf("Your new password has been sent to %s.", identity));
            d.put("identity", identity);
            d.put("email", em[0]);
            d.put("mobile", em[1]);
            d.put("recover_password", 1);
            return d;
        }
        Map<String, Object> d = settings(r, em[0], em[1], identity);
        d.put("ignore_verification", 1);
        d.put("message", r.t("Your email or mobile has been verified."));
        if (r.yes("auto_login")) {
            Store.Customer c = registered(r, identity);
            if (c != null) r.become(c);
        }
        return d;
    }

    static String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    static Map<String, Object> recoverPassword(ShopStub.Req r) {
        String identity = identityParam(r);
        if (Util.blank(identity)) return r.fail(r.t("Please enter your email or mobile."));
        String[] em = split(identity);
        if (em == null) return r.fail(r.t("Please enter a valid email or mobile."));
        Store.Customer c = registered(r, identity);
        if (c == null) return r.fail(r.t("There is no account registered for this email or mobile."));
        if (r.s.seed.registration.verify_recovery != 1) {
            c.password = newPassword();
            r.s.mails.add("To " + identity + ": your new password is " + c.password);
            return map("message", r.tf("Your new password has been sent to %s.", identity), "identity", identity,
                    "ignore_verification", 1, "recover_password", 1);
        }
        return codeSent(r, identity, em, 1);
    }

    static Map<String, Object> registerCustomer(ShopStub.Req r) {
        Store s = r.s;
        Store.Registration g = s.seed.registration;
        boolean guestAccount = r.yes("is_guest") || r.yes("guest");
        List<String> errors = new ArrayList<>();
        String firstname = r.str("firstname"), lastname = r.str("lastname");
        String email = r.str("email"), mobile = r.str("mobile");
        String identity = r.str("email_or_mobile");
        if (!Util.blank(identity) && Util.blank(email) && Util.blank(mobile)) {
            String[] em = split(identity);
            if (em != null) { email = em[0]; mobile = em[1]; }
        }
        String password = passwordParam(r);
        if (Util.blank(firstname)) errors.add(r.t("First name is required."));
        else if (firstname.matches(".*\\d.*")) errors.add(r.t("First name is invalid."));
        if (Util.blank(lastname)) errors.add(r.t("Last name is required."));
        else if (lastname.matches(".*\\d.*")) errors.add(r.t("Last name is invalid."));
        if (Util.blank(email)) { if (!guestAccount && required(r, "email") || Util.blank(mobile)) errors.add(r.t("Email is required.")); }
        else if (!Util.isEmail(email)) errors.add(r.t("Email is invalid."));
        else if (registered(r, email) != null) errors.add(r.t("An account using this email address has already been registered."));
        if (Util.blank(mobile)) { if (!guestAccount && required(r, "mobile")) errors.add(r.t("Mobile is required.")); }
        else if (!Util.isMobile(mobile)) errors.add(r.t("Mobile is invalid."));
        else if (registered(r, mobile) != null) errors.add(r.t("An account using this mobile number has already been registered."));
        if (!guestAccount) {
            if (password == null || password.length() < g.minimum_password_length)
                errors.add(r.tf("The password must be at least %d characters long.", g.minimum_password_length));
            String confirmation = r.raw("confirmation");
            if (confirmation == null) confirmation = r.raw("password_confirmation");
            if (confirmation != null && password != null && !confirmation.equals(password) && g.ignore_password_confirmation == 0)
                errors.add(r.t("Password and confirmation are not equal."));
        }
        String birthday = r.str("birthday");
        if (!Util.blank(birthday) && Util.parse(birthday) == null) errors.add(r.t("Birthday is invalid (yyyy-mm-dd)."));
        if (guestAccount && Util.blank(email) && Util.blank(mobile)) errors.add(r.t("Please enter a valid email or mobile."));
        if (errors.isEmpty() && g.verify_registration == 1 && !guestAccount) {
            boolean verified = false;
            for (String id : new String[]{email, mobile}) {
                if (Util.blank(id)) continue;
                Store.Verification v = s.verifications.get(key(id));
                if (v != null && (v.verified || (!Util.blank(r.str("verification_code")) && v.code.equals(Util.digits(r.str("verification_code")))))) verified = true;
            }
            if (!verified) errors.add(r.t("Please verify your email or mobile with the code we send you first."));
        }
        if (!errors.isEmpty()) return r.failList(errors);

        // a guest account of the same email or mobile is taken over
        Store.Customer c = null;
        for (String id : new String[]{email, mobile})
            if (c == null && !Util.blank(id) && s.customerByIdentity(id) != null && s.customerByIdentity(id).is_guest == 1) c = s.customerByIdentity(id);
        if (c == null) {
            c = new Store.Customer();
            c.id_customer = s.nextCustomer++;
            s.seed.customers.add(c);
        }
        c.is_guest = guestAccount ? 1 : 0;
        c.firstname = firstname;
        c.lastname = lastname;
        c.email = Util.blank(email) ? null : email.trim();
        c.mobile = Util.blank(mobile) ? null : mobile.trim();
        c.password = guestAccount ? null : password;
        c.id_gender = r.i("id_gender");
        c.birthday = birthday;
        c.newsletter = r.yes("newsletter") ? 1 : 0;
        c.optin = r.yes("optin") ? 1 : 0;
        if (c.date_add == null) c.date_add = Util.now(s);
        final Store.Customer created = c;
        for (String id : new String[]{c.email, c.mobile}) if (id != null) s.verifications.remove(key(id));
        // an invitation by phone becomes a sponsored friend
        String sponsor = r.str("referralbyphone");
        for (Store.Referral ref : s.seed.referrals)
            if (ref.id_customer == 0 && c.mobile != null && Util.digits(ref.identity).equals(Util.digits(c.mobile))
                    || ref.id_customer == 0 && c.email != null && ref.identity.equalsIgnoreCase(c.email)) {
                ref.id_customer = c.id_customer;
                ref.date_upd = c.date_add;
            }
        if (!Util.blank(sponsor)) {
            Store.Customer sp = s.customerByIdentity(sponsor);
            if (sp != null && s.seed.referrals.stream().noneMatch(x -> x.id_customer == created.id_customer)) {
                Store.Referral ref = new Store.Referral();
                ref.id_referralbyphone = s.nextReferral++;
                ref.id_sponsor = sp.id_customer;
                ref.id_customer = c.id_customer;
                ref.firstname = c.firstname;
                ref.lastname = c.lastname;
                ref.identity = c.mobile != null ? c.mobile : c.email;
                ref.date_add = ref.date_upd = c.date_add;
                s.seed.referrals.add(ref);
            }
        }
        int idAddress = 0;
        if (g.register_address == 1 && r.has("address1")) {
            Map<String, Object> a = saveAddress(r, c, null);
            if (a.containsKey("address")) idAddress = (int) ((Map<?, ?>) a.get("address")).get("id_address");
        }
        r.become(c);
        Map<String, Object> d = loggedIn(r, guestAccount ? r.t("You can go on as a guest.") : r.t("Your account has been created."));
        d.put("id_address", idAddress);
        return d;
    }

    // ================================================================ identity and password

    static Map<String, Object> getIdentity(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in first."));
        Map<String, Object> d = customerObject(r.customer);
        d.put("genders", Catalog.configuration(r).getAsJsonObject().get("genders"));
        return d;
    }

    static Map<String, Object> updateIdentity(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in first."));
        Store.Customer c = r.customer;
        String current = r.raw("old_passwd");
        if (current == null) current = r.raw("current_password");
        if (current == null && r.has("passwd") && r.has("new_passwd")) current = r.raw("passwd");
        if (current != null && !current.equals(c.password)) return r.fail(r.t("Your current password is not correct."));
        List<String> errors = new ArrayList<>();
        String firstname = r.has("firstname") ? r.str("firstname") : c.firstname;
        String lastname = r.has("lastname") ? r.str("lastname") : c.lastname;
        String email = r.has("new_email") ? r.str("new_email") : c.email;
        String mobile = r.has("new_mobile") ? r.str("new_mobile") : c.mobile;
        // the cookie's own email is a context field; a different email in the params is the new one
        if (r.has("email") && !r.str("email").equalsIgnoreCase(c.email == null ? "" : c.email)) email = r.str("email");
        if (r.has("mobile")) mobile = r.str("mobile");
        if (Util.blank(firstname)) errors.add(r.t("First name is required."));
        if (Util.blank(lastname)) errors.add(r.t("Last name is required."));
        if (!Util.blank(email) && !Util.isEmail(email)) errors.add(r.t("Email is invalid."));
        else if (!Util.blank(email)) { Store.Customer o = s.customerByIdentity(email); if (o != null && o != c) errors.add(r.t("An account using this email address has already been registered.")); }
        if (!Util.blank(mobile) && !Util.isMobile(mobile)) errors.add(r.t("Mobile is invalid."));
        else if (!Util.blank(mobile)) { Store.Customer o = s.customerByIdentity(mobile); if (o != null && o != c) errors.add(r.t("An account using this mobile number has already been registered.")); }
        if (Util.blank(email) && Util.blank(mobile)) errors.add(r.t("Email is required."));
        String birthday = r.has("birthday") ? r.str("birthday") : c.birthday;
        if (!Util.blank(birthday) && Util.parse(birthday) == null) errors.add(r.t("Birthday is invalid (yyyy-mm-dd)."));
        if (!errors.isEmpty()) return r.failList(errors);
        c.firstname = firstname;
        c.lastname = lastname;
        c.email = Util.blank(email) ? null : email;
        c.mobile = Util.blank(mobile) ? null : mobile;
        c.birthday = birthday;
        if (r.has("id_gender")) c.id_gender = r.i("id_gender");
        if (r.has("newsletter")) c.newsletter = r.yes("newsletter") ? 1 : 0;
        if (r.has("optin")) c.optin = r.yes("optin") ? 1 : 0;
        if (r.has("new_passwd") && !Util.blank(r.raw("new_passwd"))) c.password = r.raw("new_passwd");
        Map<String, Object> d = customerObject(c);
        d.put("message", r.t("Your personal information has been successfully updated."));
        return d;
    }

    static Map<String, Object> updatePassword(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in first."));
        String current = r.raw("passwd"), next = r.raw("new_passwd");
        if (Util.blank(current)) return r.fail(r.t("Please enter your current password."));
        if (!current.equals(r.customer.password)) return r.fail(r.t("Your current password is not correct."));
        if (next == null || next.length() < r.s.seed.registration.minimum_password_length)
            return r.fail(r.tf("The password must be at least %d characters long.", r.s.seed.registration.minimum_password_length));
        r.customer.password = next;
        return map("message", r.t("Your password has been changed."));
    }

    // ================================================================ addresses

    static List<Object> countries(ShopStub.Req r) {
        List<Object> out = new ArrayList<>();
        for (Store.Country c : r.s.seed.countries) {
            List<Object> states = new ArrayList<>();
            for (Store.State st : c.states) {
                List<Object> cities = new ArrayList<>();
                for (Store.City ci : st.cities) cities.add(map("id_city", ci.id_city, "name", ci.name));
                states.add(map("id_state", st.id_state, "name", st.name, "cities", cities));
            }
            out.add(map("id_country", c.id_country, "name", r.l(c.name), "contains_states", c.contains_states, "contains_cities", c.contains_cities,
                    "need_zip_code", c.need_zip_code, "need_identification_number", c.need_identification_number, "zip_code_format", c.zip_code_format,
                    "city_default", c.city_default, "id_state_default", c.id_state_default, "id_city_default", c.id_city_default, "states", states));
        }
        return out;
    }

    static String stateName(Store.Country c, int idState) {
        if (c == null) return null;
        for (Store.State st : c.states) if (st.id_state == idState) return st.name;
        return null;
    }

    static String addressDisplay(ShopStub.Req r, Store.Address a) {
        Store.Country c = r.s.country(a.id_country);
        StringBuilder b = new StringBuilder();
        b.append(a.firstname).append(' ').append(a.lastname);
        if (!Util.blank(a.company)) b.append('\n').append(a.company);
        b.append('\n').append(a.address1);
        if (!Util.blank(a.address2)) b.append('\n').append(a.address2);
        if (!Util.blank(a.other)) b.append('\n').append(a.other);
        b.append('\n').append(Util.blank(a.postcode) ? "" : a.postcode + " ").append(a.city == null ? "" : a.city);
        String state = stateName(c, a.id_state);
        b.append('\n').append(state == null ? "" : state + ", ").append(c == null ? "" : r.l(c.name));
        if (!Util.blank(a.phone)) b.append('\n').append(a.phone);
        if (!Util.blank(a.phone_mobile)) b.append('\n').append(a.phone_mobile);
        return b.toString();
    }

    static Map<String, Object> addressObject(ShopStub.Req r, Store.Address a, Store.Cart cart) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id_address", a.id_address);
        m.put("id_country", a.id_country);
        m.put("id_state", a.id_state);
        m.put("id_state_prestacart", a.id_state_prestacart);
        m.put("id_city_prestacart", a.id_city_prestacart);
        m.put("firstname", a.firstname);
        m.put("lastname", a.lastname);
        m.put("address1", a.address1);
        m.put("postcode", a.postcode);
        m.put("city", a.city);
        m.put("phone", a.phone);
        m.put("phone_mobile", a.phone_mobile);
        m.put("other", a.other);
        m.put("alias", a.alias);
        m.put("dni", a.dni);
        m.put("address_display", addressDisplay(r, a));
        m.put("selected_for_delivery", cart != null && cart.id_address_delivery == a.id_address ? 1 : 0);
        m.put("selected_for_invoice", cart != null && cart.id_address_invoice == a.id_address ? 1 : 0);
        return m;
    }

    /** AddressCore.GetAddressesData: the customer's addresses (for checkout when cart is given). */
    static Map<String, Object> addressesData(ShopStub.Req r, Store.Cart cart) {
        Store s = r.s;
        List<Object> list = new ArrayList<>();
        for (Store.Address a : s.addressesOf(r.customer.id_customer)) list.add(addressObject(r, a, cart));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("addresses", list);
        d.put("countries", countries(r));
        d.put("address_titles", list(r.t("Your delivery address"), r.t("Your billing address")));
        d.put("id_address_delivery_label", r.t("Choose a delivery address:"));
        d.put("id_address_invoice_label", r.t("Choose a billing address:"));
        d.put("old_message", cart == null ? null : cart.message);
        d.put("id_country_default", s.seed.id_country_default);
        d.put("can_display_same", 1);
        d.put("remove_invoice_address", 0);
        d.put("virtual_cart", cart != null && Checkout.isVirtual(s, cart) ? 1 : 0);
        d.put("cart_advance_3", r.t("Continue"));
        d.put("static_top_3", null);
        d.put("static_bottom_3", null);
        d.put("firstname", r.customer.firstname);
        d.put("lastname", r.customer.lastname);
        d.put("empty_message", r.t("You have no addresses yet. Add your first address."));
        return d;
    }

    /** What the country needs and the address lacks (empty list = complete). */
    static List<String> addressProblems(ShopStub.Req r, Store.Address a) {
        List<String> e = new ArrayList<>();
        Store.Country c = r.s.country(a.id_country);
        if (Util.blank(a.firstname)) e.add(r.t("First name is required."));
        else if (a.firstname.matches(".*\\d.*")) e.add(r.t("First name is invalid."));
        if (Util.blank(a.lastname)) e.add(r.t("Last name is required."));
        else if (a.lastname.matches(".*\\d.*")) e.add(r.t("Last name is invalid."));
        if (Util.blank(a.address1)) e.add(r.t("Address is required."));
        if (c == null) { e.add(r.t("Country is required.")); return e; }
        if (Util.blank(a.city)) e.add(r.t("City is required."));
        if (c.need_zip_code == 1) {
            if (Util.blank(a.postcode)) e.add(r.t("Zip/Postal code is required."));
            else if (!Util.blank(c.zip_code_format) && !a.postcode.trim().matches(c.zip_code_format.replace("N", "\\d").replace("L", "[A-Za-z]")))
                e.add(r.tf("Invalid postcode - should look like \"%s\"", c.zip_code_format));
        }
        if (c.contains_states == 1 && stateName(c, a.id_state) == null) e.add(r.t("State is required."));
        if (c.need_identification_number == 1 && Util.blank(a.dni)) e.add(r.t("Identification number is required."));
        if (Util.blank(a.phone) && Util.blank(a.phone_mobile)) e.add(r.t("You must register at least one phone number."));
        return e;
    }

    static Map<String, Object> registerAddress(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in to manage your addresses."));
        Store.Address editing = null;
        if (r.i("id_address") > 0) {
            editing = r.s.address(r.i("id_address"));
            if (editing == null || editing.id_customer != r.customer.id_customer) return r.fail(r.t("This address cannot be found."));
        }
        return saveAddress(r, r.customer, editing);
    }

    static Map<String, Object> saveAddress(ShopStub.Req r, Store.Customer owner, Store.Address editing) {
        Store s = r.s;
        Store.Address a = new Store.Address();
        a.id_customer = owner.id_customer;
        a.firstname = r.str("firstname");
        a.lastname = r.str("lastname");
        a.address1 = r.str("address1");
        a.other = r.str("other");
        a.alias = Util.blank(r.str("alias")) ? r.t("My address") : r.str("alias");
        a.phone = r.str("phone");
        a.phone_mobile = r.str("phone_mobile");
        a.company = r.str("company");
        a.id_country = r.has("id_country") ? r.i("id_country") : s.seed.id_country_default;
        a.postcode = r.str("postcode");
        a.dni = r.str("dni");
        Store.Country c = s.country(a.id_country);
        if (c != null && c.contains_cities == 1) {
            a.id_state_prestacart = r.i("id_state_prestacart");
            a.id_city_prestacart = r.i("id_city_prestacart");
            a.id_state = a.id_state_prestacart;
            a.city = r.str("city");
            for (Store.State st : c.states) for (Store.City ci : st.cities) if (ci.id_city == a.id_city_prestacart) { a.city = ci.name; a.id_state = st.id_state; }
        } else {
            a.id_state = r.i("id_state");
            a.city = r.str("city");
        }
        List<String> problems = addressProblems(r, a);
        for (Store.Address other : s.addressesOf(owner.id_customer))
            if (other != editing && other.alias != null && other.alias.equalsIgnoreCase(a.alias)) problems.add(r.t("This alias is already used by another address."));
        if (!problems.isEmpty()) return r.failList(problems);
        if (editing != null) {
            a.id_address = editing.id_address;
            s.seed.addresses.set(s.seed.addresses.indexOf(editing), a);
        } else {
            a.id_address = s.nextAddress++;
            s.seed.addresses.add(a);
        }
        Store.Cart cart = r.cart;
        if (cart != null && cart.id_address_delivery == 0) { cart.id_address_delivery = a.id_address; cart.id_address_invoice = a.id_address; }
        return map("message", editing == null ? r.t("Your address has been added.") : r.t("Your address has been updated."),
                "address", addressObject(r, a, cart));
    }

    static Map<String, Object> deleteAddress(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in to manage your addresses."));
        Store.Address a = r.s.address(r.i("id_address"));
        if (a == null || a.id_customer != r.customer.id_customer) return r.fail(r.t("This address cannot be found."));
        a.deleted = 1;
        for (Store.Cart c : r.s.seed.carts) if (c.ordered == 0) {
            if (c.id_address_delivery == a.id_address) { c.id_address_delivery = 0; c.location_set = 0; }
            if (c.id_address_invoice == a.id_address) c.id_address_invoice = 0;
        }
        return map("message", r.t("Your address has been deleted."), "id_address", a.id_address);
    }

    // ================================================================ contact form

    static Map<String, Object> getContact(ShopStub.Req r) {
        Store s = r.s;
        List<Object> contacts = new ArrayList<>();
        for (Store.Contact c : s.seed.contacts) contacts.add(map("id_contact", c.id_contact, "name", r.l(c.name), "description", r.l(c.description)));
        List<Object> orders = new ArrayList<>();
        Map<String, Object> products = new LinkedHashMap<>();
        if (r.logged()) for (Store.Order o : s.ordersOf(r.customer.id_customer)) {
            orders.add(map("label", o.reference + " - " + Util.showDate(o.date_add, false), "value", o.id_order));
            List<Object> ps = new ArrayList<>();
            List<Integer> seen = new ArrayList<>();
            for (Store.OrderLine l : o.lines) if (!seen.contains(l.id_product)) {
                seen.add(l.id_product);
                Store.Product p = s.product(l.id_product);
                ps.add(map("label", p == null ? l.name : Catalog.name(r, p), "value", l.id_product));
            }
            products.put(String.valueOf(o.id_order), ps);
        }
        return map("contacts", contacts, "is_logged", r.logged() ? 1 : 0, "can_display_reference", 1,
                "identity_label", r.t("Email or mobile"), "order_list", orders, "ordered_product_list", products);
    }

    static Map<String, Object> addContact(ShopStub.Req r) {
        Store s = r.s;
        Store.Contact contact = s.contact(r.i("id_contact"));
        if (contact == null) return r.fail(r.t("Please choose a recipient."));
        String message = r.raw("message");
        if (Util.blank(message)) return r.fail(r.t("The message cannot be blank."));
        Store.ContactMessage m = new Store.ContactMessage();
        m.id_contact = contact.id_contact;
        m.message = message.trim();
        m.date_add = Util.now(s);
        if (r.logged()) {
            m.id_customer = r.customer.id_customer;
            m.email_or_mobile = identity(r.customer);
            int idOrder = r.i("id_order");
            if (idOrder > 0) {
                Store.Order o = Checkout.customerOrder(r, idOrder);
                if (o == null) return r.fail(r.t("This order cannot be found."));
                m.id_order = idOrder;
                int idProduct = r.i("id_product");
                if (idProduct > 0) {
                    if (o.lines.stream().noneMatch(l -> l.id_product == idProduct)) return r.fail(r.t("This product is not in the order."));
                    m.id_product = idProduct;
                }
            }
        } else {
            String identity = r.str("email_or_mobile");
            if (Util.blank(identity) || split(identity) == null) return r.fail(r.t("Please enter a valid email or mobile."));
            m.email_or_mobile = identity;
            String ref = r.str("id_order");
            if (!Util.blank(ref)) {
                for (Store.Order o : s.seed.orders) if (o.reference.equalsIgnoreCase(ref) || String.valueOf(o.id_order).equals(ref)) m.id_order = o.id_order;
                if (m.id_order == 0) m.order_reference = ref;
            }
        }
        s.contactMessages.add(m);
        return map("message", r.t("Your message has been successfully sent to our team."));
    }

    // ================================================================ vouchers, devices

    static Map<String, Object> customerCartRules(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in first."));
        List<Object> rules = new ArrayList<>();
        for (Store.CartRule rule : s.seed.cart_rules) {
            if (rule.active != 1) continue;
            if (rule.id_customer != r.customer.id_customer && !(rule.id_customer == 0 && rule.highlight == 1)) continue;
            java.time.LocalDateTime to = Util.parse(rule.date_to);
            if (to != null && !to.isAfter(Util.clock(s))) continue;
            int left = Math.min(rule.quantity - s.ruleUses.getOrDefault(rule.id_cart_rule, 0),
                    rule.quantity_per_user - Checkout.usesBy(s, rule, r.customer.id_customer));
            if (left <= 0) continue;
            String value = rule.reduction_percent > 0 ? Math.round(rule.reduction_percent) + "%" : rule.reduction_amount > 0 ? r.money(rule.reduction_amount) : "";
            if (rule.free_shipping == 1) value = value.isEmpty() ? r.t("Free shipping") : value + " + " + r.t("Free shipping");
            rules.add(map("id_cart_rule", rule.id_cart_rule, "code", rule.code, "name", r.l(rule.name), "description", r.l(rule.description),
                    "value_display", value, "date_to_display", Util.showDate(rule.date_to, false), "quantity", left,
                    "minimum_display", rule.minimum_amount > 0 ? r.money(rule.minimum_amount) : null));
        }
        return map("cart_rules", rules, "message", rules.isEmpty() ? r.t("You have no vouchers.") : null);
    }

    static Map<String, Object> addDevice(ShopStub.Req r) {
        String id = r.str("firebase_id");
        if (Util.blank(id)) id = r.str("token");
        if (Util.blank(id)) return r.fail(r.t("No device id was sent."));
        Store.Device d = null;
        for (Store.Device x : r.s.devices) if (x.firebase_id.equals(id)) d = x;
        if (d == null) { d = new Store.Device(); d.firebase_id = id; r.s.devices.add(d); }
        d.app_id = r.str("app_id");
        d.platform = r.has("platform") ? r.str("platform") : "android";
        d.id_customer = r.customer == null ? 0 : r.customer.id_customer;
        d.id_guest = r.guest.id_guest;
        d.id_lang = r.lang.id_lang;
        return map("message", r.t("Device registered."));
    }
}
