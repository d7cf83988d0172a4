/*
 * Builds a tabbed screen with login, two-step registration, guest and password-recovery panels,
 * and drives them through server requests. Every request goes through send, which stores the
 * ApiActivity tag and shows progress. handleResponse then dispatches by action to onLoginResult,
 * onRegisterResult or onSendCodeResult. State between steps lives in fields: codePurpose says what
 * a send_verification_code answer is for, registrationSettings switches the Register tab from its
 * identity panel to the form, and pendingEmail and pendingPassword hold what storeCredentials
 * writes. Code checks run in CodeVerificationActivity and come back through onActivityResult.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Log in, register, go on as a guest (unless the boolean extra "noGuest" is true) and recover a
 * password. Started for a result by the splash's forced login (request code 1) and by checkout
 * (request codes 1 and 2); a successful login or registration returns RESULT_OK.
 * <p>
 * Registration runs in two steps: the email and/or mobile the shop's registration settings ask
 * for go out with send_verification_code (get_registration_settings=1); where the shop asks for a
 * code, CodeVerificationActivity (purpose 0) verifies it and leaves its answer in
 * verificationResponse. That answer (SendVerificationCodeData) says which further fields the form
 * shows, and "register" creates the account. Password recovery sends send_verification_code with
 * recover_password=1 and, where the shop asks for a code, goes through CodeVerificationActivity
 * (purpose 1).
 */
public class LoginActivity extends ApiActivity {
    /**
     * Set by CodeVerificationActivity (purpose 0) to the verified answer, which carries the
     * registration settings.
     */
    public static CustomerCore.SendVerificationCodeResponse verificationResponse;

    /**
     * Tab positions follow the order setupTabs adds the tabs; TAB_GUEST exists only when noGuest
     * is false.
     */
    private static final int TAB_LOGIN = 0, TAB_REGISTER = 1, TAB_GUEST = 2;
    /**
     * Two distinct request codes let onActivityResult tell a verified registration from a verified
     * recovery.
     */
    private static final int REQUEST_REGISTRATION_CODE = 10, REQUEST_RECOVERY_CODE = 11;

    /**
     * Read from the intent in onCreate before setupTabs, which decides from it whether the Guest
     * tab is added.
     */
    private boolean noGuest;
    private Typeface typeface;

    /**
     * CustomerCore.AfterVerificationActions value of the send_verification_code request under way.
     */
    private int codePurpose = CustomerCore.AfterVerificationActions.GetRegistrationSettings;
    /**
     * True while the "register" request under way is the guest one.
     */
    private boolean guestRegistration = false;
    /**
     * What a successful login or registration stores in the cookie.
     */
    private String pendingEmail, pendingPassword;
    /**
     * The registration settings of the identity being registered (null before step 2).
     */
    private CustomerCore.SendVerificationCodeData registrationSettings;

    private TabLayout tabs;
    /**
     * For positions 0 to 2, showPanel leaves exactly one of these four visible.
     */
    private View loginPanel, registerPanel, registerFormPanel, guestPanel;

    private EditText loginIdentityBox, loginPasswordBox;
    private EditText registerEmailBox, registerMobileBox, registerIdentityBox;
    private EditText firstNameBox, lastNameBox, passwordBox, confirmBox;
    private EditText cityBox, address1Box, postCodeBox, phoneBox, otherBox, aliasBox, dniBox, referralBox;
    private RadioGroup genderGroup;
    private CheckBox newsletterBox, optinBox;
    private Spinner countrySpinner, stateSpinner, citySpinner;
    private EditText guestIdentityBox, guestFirstNameBox, guestLastNameBox;

    // region settings

    private ConfigurationCore.RegistrationSettings settings() {
        // Can be null; every caller either checks for null or catches the NullPointerException.
        return G.getConfiguration().registration_settings;
    }

    private boolean isDualField() {
        try {
            return settings() != null && settings().isDualFieldRegistrationEnabled();
        } catch (NullPointerException e) {
            // A null entry in email_and_mobile_required.
            return false;
        }
    }

    /**
     * Missing settings or entries land in the catch and count as not required, so the field
     * becomes optional.
     */
    private boolean isRequired(boolean email) {
        try {
            return email ? settings().isEmailRequiredForRegistration() : settings().isMobileRequiredForRegistration();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Used for the login, step-1 and guest labels alike, so all three show the shop's wording when
     * it has one.
     */
    private String identityLabel() {
        ConfigurationCore.RegistrationSettings settings = settings();
        return settings != null && !ToolsCore.isNullOrEmpty(settings.email_or_mobile_label) ?
                settings.email_or_mobile_label : Tr.trans("Email");
    }

    /**
     * The shop's message for a missing email or mobile (registration_error / recovery_error),
     * else a generic one.
     */
    private String identityError(boolean recovery) {
        ConfigurationCore.RegistrationSettings settings = settings();
        String error = settings == null ? null : (recovery ? settings.recovery_error : settings.registration_error);
        // A whitespace-only shop message counts as missing and takes the generic text.
        return ToolsCore.isNullOrWhiteSpace(error) ? Tr.trans("Please enter your email or mobile number.") : error;
    }

    // endregion

    // region views

    private TextView label(int id, String text) {
        TextView label = findViewById(id);
        label.setTypeface(typeface);
        HomeLayoutBuilder.setStyledText(label, text);
        return label;
    }

    private EditText textBox(int id) {
        EditText box = findViewById(id);
        box.setTypeface(typeface);
        return box;
    }

    private Button advanceButton(int id, String text, View.OnClickListener listener) {
        Button button = findViewById(id);
        button.setText(text);
        button.setTypeface(typeface);
        button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        button.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        button.setOnClickListener(listener);
        return button;
    }

    private static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims the value, while the password fields are read untrimmed elsewhere, so spaces stay part
     * of a password.
     */
    private static String text(EditText box) {
        return box.getText().toString().trim();
    }

    private void warn(String message, EditText focus) {
        ToolsCore.displayWarning(message);
        // A null focus only shows the warning.
        if (focus != null) focus.requestFocus();
    }

    private void setupLoginPanel() {
        label(R.id.loginLabelIdentity, identityLabel());
        loginIdentityBox = textBox(R.id.loginTextBoxIdentity);
        label(R.id.loginLabelPassword, Tr.trans("Password"));
        loginPasswordBox = textBox(R.id.loginTextBoxPassword);
        advanceButton(R.id.loginButtonLogin, Tr.trans("Login"), view -> login());
        Button forgotButton = findViewById(R.id.loginButtonForgot);
        forgotButton.setText(Tr.trans("Forgot your password?"));
        forgotButton.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(forgotButton);
        // Recovery reads the Login panel's identity box, so the user types the email or mobile
        // there, not in a separate field.
        forgotButton.setOnClickListener(view -> recoverPassword());
    }

    /**
     * One field "email or mobile", or, with dual-field registration, an email and a mobile field
     * in the shop's order, each marked when required.
     */
    private void setupRegisterPanel() {
        registerEmailBox = textBox(R.id.registerTextBoxEmail);
        registerMobileBox = textBox(R.id.registerTextBoxMobile);
        registerIdentityBox = textBox(R.id.registerTextBoxIdentity);
        View emailContainer = findViewById(R.id.registerEmailContainer);
        View mobileContainer = findViewById(R.id.registerMobileContainer);
        View identityContainer = findViewById(R.id.registerIdentityContainer);
        // Dual-field mode hides the single identity box; otherwise both separate boxes are hidden.
        // requestRegistrationSettings reads the boxes of the same mode.
        if (isDualField()) {
            setVisible(identityContainer, false);
            label(R.id.registerLabelEmail, Tr.trans("Email") + (isRequired(true) ? " *" : ""));
            label(R.id.registerLabelMobile, Tr.trans("Mobile") + (isRequired(false) ? " *" : ""));
            // When mobile comes first, its container moves to index 0 of registerIdentityFields,
            // ahead of the email container.
            if (!settings().isEmailFirstFieldForRegistration()) {
                ViewGroup fields = findViewById(R.id.registerIdentityFields);
                fields.removeView(mobileContainer);
                fields.addView(mobileContainer, 0);
            }
        } else {
            setVisible(emailContainer, false);
            setVisible(mobileContainer, false);
            label(R.id.registerLabelIdentity, identityLabel());
        }
        advanceButton(R.id.registerButtonContinue, Tr.trans("Continue"), view -> requestRegistrationSettings());
    }

    /**
     * Only wires texts and views here; which containers show is decided later by
     * showRegistrationForm from the server's answer.
     */
    private void setupRegisterFormPanel() {
        label(R.id.registerFormLabelFirstName, Tr.trans("First name") + " *");
        firstNameBox = textBox(R.id.registerFormTextBoxFirstName);
        label(R.id.registerFormLabelLastName, Tr.trans("Last name") + " *");
        lastNameBox = textBox(R.id.registerFormTextBoxLastName);
        label(R.id.registerFormLabelPassword, Tr.trans("Password") + " *");
        passwordBox = textBox(R.id.registerFormTextBoxPassword);
        label(R.id.registerFormLabelConfirm, Tr.trans("Confirmation") + " *");
        confirmBox = textBox(R.id.registerFormTextBoxConfirm);
        genderGroup = findViewById(R.id.registerFormRadioGender);

        HomeLayoutBuilder.setHeadingText(findViewById(R.id.registerFormLabelAddressHeading), Tr.trans("Your address"));
        label(R.id.registerFormLabelCountry, Tr.trans("Country"));
        countrySpinner = findViewById(R.id.registerFormSpinnerCountry);
        label(R.id.registerFormLabelState, Tr.trans("State"));
        stateSpinner = findViewById(R.id.registerFormSpinnerState);
        label(R.id.registerFormLabelCity, Tr.trans("City"));
        citySpinner = findViewById(R.id.registerFormSpinnerCity);
        cityBox = textBox(R.id.registerFormTextBoxCity);
        label(R.id.registerFormLabelAddress1, Tr.trans("Address"));
        address1Box = textBox(R.id.registerFormTextBoxAddress1);
        label(R.id.registerFormLabelPostCode, Tr.trans("Zip/Postal Code"));
        postCodeBox = textBox(R.id.registerFormTextBoxPostCode);
        label(R.id.registerFormLabelPhone, Tr.trans("Home phone"));
        phoneBox = textBox(R.id.registerFormTextBoxPhone);
        label(R.id.registerFormLabelOther, Tr.trans("Other"));
        otherBox = textBox(R.id.registerFormTextBoxOther);
        label(R.id.registerFormLabelAlias, Tr.trans("Address alias"));
        aliasBox = textBox(R.id.registerFormTextBoxAlias);
        label(R.id.registerFormLabelDni, Tr.trans("Identification number"));
        dniBox = textBox(R.id.registerFormTextBoxDni);
        // The referral box gets its label and hint only in showRegistrationForm, and only when the
        // module is enabled.
        referralBox = textBox(R.id.registerFormTextBoxReferral);

        newsletterBox = findViewById(R.id.registerFormCheckBoxNewsletter);
        newsletterBox.setText(Tr.trans("Sign up for our newsletter!"));
        newsletterBox.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(newsletterBox);
        optinBox = findViewById(R.id.registerFormCheckBoxOptin);
        optinBox.setText(Tr.trans("Receive special offers from our partners!"));
        optinBox.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(optinBox);

        advanceButton(R.id.registerFormButtonSubmit, Tr.trans("Register"), view -> submitRegistration());
    }

    private void setupGuestPanel() {
        label(R.id.guestLabelIdentity, identityLabel() + " *");
        guestIdentityBox = textBox(R.id.guestTextBoxIdentity);
        label(R.id.guestLabelFirstName, Tr.trans("First name") + " *");
        guestFirstNameBox = textBox(R.id.guestTextBoxFirstName);
        label(R.id.guestLabelLastName, Tr.trans("Last name") + " *");
        guestLastNameBox = textBox(R.id.guestTextBoxLastName);
        advanceButton(R.id.guestButtonContinue, Tr.trans("Continue as guest"), view -> continueAsGuest());
    }

    /**
     * Login, Register and (unless noGuest) Guest; the shop picks the first tab
     * (login_tab_no_guest / login_tab_normal).
     */
    private void setupTabs() {
        tabs = findViewById(R.id.loginTabs);
        tabs.addTab(tabs.newTab().setText(Tr.trans("Login")));
        tabs.addTab(tabs.newTab().setText(Tr.trans("Register")));
        // Without the guest option only two tabs exist, so position 2 can never be selected.
        if (!noGuest) tabs.addTab(tabs.newTab().setText(Tr.trans("Guest")));
        ConfigurationCore.Colors colors = G.getConfiguration().colors;
        if (colors != null && colors.header_icons != null) HomeLayoutBuilder.styleTabLayout(tabs);

        // The start tab comes from the shop's configuration. An out-of-range value falls back to
        // Login, e.g. 2 when noGuest leaves only two tabs.
        int start = noGuest ? G.getConfiguration().login_tab_no_guest : G.getConfiguration().login_tab_normal;
        if (start < 0 || start >= tabs.getTabCount()) start = TAB_LOGIN;
        TabLayout.Tab startTab = tabs.getTabAt(start);
        if (startTab != null) startTab.select();
        // The listener is only added below, so the starting panel is shown here directly.
        showPanel(start);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPanel(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The Register tab shows step 1 until registrationSettings is set and the form after that. For
     * example, position 1 with settings null shows only registerPanel.
     */
    private void showPanel(int position) {
        setVisible(loginPanel, position == TAB_LOGIN);
        setVisible(registerPanel, position == TAB_REGISTER && registrationSettings == null);
        setVisible(registerFormPanel, position == TAB_REGISTER && registrationSettings != null);
        setVisible(guestPanel, position == TAB_GUEST);
    }

    private void selectTab(int position) {
        TabLayout.Tab tab = tabs.getTabAt(position);
        if (tab != null) tab.select();
        // Called directly as well, because select() on a tab that is already selected fires only
        // onTabReselected, which does nothing here.
        showPanel(position);
    }

    // endregion

    // region requests

    private void send(String action, HashMap<String, String> params) {
        // Stored in the shared ApiActivity field, so each new request replaces the tag of the one
        // before.
        tag = RequestHelper.sendRequest(this, action, params);
        // The dialog blocks a second tap; ApiActivity.handleResponse closes it.
        if (tag != null) showProgress();
    }

    private void login() {
        String identity = text(loginIdentityBox);
        // Read untrimmed, so leading or trailing spaces count as part of the password.
        String password = loginPasswordBox.getText().toString();
        if (identity.isEmpty()) {
            warn(Tr.trans("Please enter your email or mobile number."), loginIdentityBox);
            return;
        }
        if (password.isEmpty()) {
            warn(Tr.trans("Please enter your password."), loginPasswordBox);
            return;
        }
        // Only an identity with "@" is kept as the email to store. A mobile login keeps null here,
        // and storeCredentials takes the server's email first anyway.
        pendingEmail = identity.contains("@") ? identity : null;
        pendingPassword = password;
        HashMap<String, String> params = new HashMap<>();
        params.put("email_or_mobile", identity);
        params.put("passwd", password);
        send("login", params);
    }

    private void recoverPassword() {
        String identity = text(loginIdentityBox);
        if (identity.isEmpty()) {
            warn(identityError(true), loginIdentityBox);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("email_or_mobile", identity);
        sendCode(params, false);
    }

    /**
     * Asks the shop for a verification code, either for a new customer (whose answer carries the
     * registration settings) or to recover a password.
     */
    private void sendCode(HashMap<String, String> params, boolean newCustomer) {
        // auto_login and can_ignore_verification are the same for both purposes. The other three
        // flags flip together, e.g. newCustomer true sends new_customer=1, recover_password=0 and
        // get_registration_settings=1.
        params.put("auto_login", "0");
        params.put("can_ignore_verification", "1");
        params.put("new_customer", newCustomer ? "1" : "0");
        params.put("recover_password", newCustomer ? "0" : "1");
        params.put("get_registration_settings", newCustomer ? "1" : "0");
        // Set before sending so onSendCodeResult can tell which branch the answer belongs to.
        codePurpose = newCustomer ? CustomerCore.AfterVerificationActions.GetRegistrationSettings
                : CustomerCore.AfterVerificationActions.RecoverPassword;
        send("send_verification_code", params);
    }

    /**
     * Step 1 of the registration: the identity fields, checked by the shop's rules.
     */
    private void requestRegistrationSettings() {
        HashMap<String, String> params = new HashMap<>();
        // Each required field must be filled, and even when neither is required at least one must
        // be. For example, with the mobile required and only the email filled, the check stops at
        // the mobile box.
        if (isDualField()) {
            String email = text(registerEmailBox);
            String mobile = text(registerMobileBox);
            if (isRequired(true) && email.isEmpty()) {
                warn(identityError(false), registerEmailBox);
                return;
            }
            if (isRequired(false) && mobile.isEmpty()) {
                warn(identityError(false), registerMobileBox);
                return;
            }
            if (email.isEmpty() && mobile.isEmpty()) {
                warn(identityError(false), registerEmailBox);
                return;
            }
            // Empty boxes are left out of the request rather than sent as empty values.
            if (!email.isEmpty()) params.put("email", email);
            if (!mobile.isEmpty()) params.put("mobile", mobile);
        } else {
            String identity = text(registerIdentityBox);
            if (identity.isEmpty()) {
                warn(identityError(false), registerIdentityBox);
                return;
            }
            params.put("email_or_mobile", identity);
        }
        sendCode(params, true);
    }

    private void submitRegistration() {
        // Never null here, because the form panel with this button shows only while
        // registrationSettings is set.
        CustomerCore.SendVerificationCodeData settings = registrationSettings;
        String firstName = text(firstNameBox);
        String lastName = text(lastNameBox);
        String password = passwordBox.getText().toString();
        if (firstName.isEmpty()) {
            warn(Tr.trans("Please enter your first name."), firstNameBox);
            return;
        }
        if (lastName.isEmpty()) {
            warn(Tr.trans("Please enter your last name."), lastNameBox);
            return;
        }
        if (password.isEmpty()) {
            warn(Tr.trans("Please enter your password."), passwordBox);
            return;
        }
        // The confirmation is compared only when the shop asks for it; both values are untrimmed.
        if (settings.ignore_password_confirmation != 1 && !password.equals(confirmBox.getText().toString())) {
            warn(Tr.trans("Password and confirmation are not equal."), confirmBox);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The identity comes from the server's step-1 answer, not from the step-1 boxes, so later
        // edits there don't change what is registered.
        if (settings.email != null) params.put("email", settings.email);
        if (settings.mobile != null) params.put("mobile", settings.mobile);
        if (settings.identity != null) params.put("email_or_mobile", settings.identity);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("passwd", password);
        int checkedGender = genderGroup.getCheckedRadioButtonId();
        if (checkedGender != View.NO_ID) {
            View genderButton = genderGroup.findViewById(checkedGender);
            if (genderButton != null && genderButton.getTag() instanceof Integer)
                params.put("id_gender", String.valueOf(genderButton.getTag()));
        }
        // Sent under the same flags that show the boxes in showRegistrationForm, so a hidden box
        // is never sent.
        if (settings.newsletter == 1) params.put("newsletter", newsletterBox.isChecked() ? "1" : "0");
        if (settings.optin == 1) params.put("optin", optinBox.isChecked() ? "1" : "0");
        if (settings.module_referralbyphone_enabled == 1) params.put("referralbyphone", text(referralBox));
        if (settings.register_address == 1) addAddressParams(params, settings);

        guestRegistration = false;
        // Null for a registration by mobile only, and then storeCredentials relies on the email in
        // the answer.
        pendingEmail = settings.email;
        pendingPassword = password;
        send("register", params);
    }

    /**
     * The address registered with the account, in the fields register_address takes.
     */
    private void addAddressParams(HashMap<String, String> params, CustomerCore.SendVerificationCodeData settings) {
        // What gets sent depends on the settings flags and the selected country. Without a
        // selectable country only the country-independent fields go, and no id_country.
        params.put("register_address", "1");
        params.put("address1", text(address1Box));
        if (settings.need_phone == 1) params.put("phone", text(phoneBox));
        // The mobile given in step 1 also becomes the address's mobile phone.
        if (settings.mobile != null) params.put("phone_mobile", settings.mobile);
        if (settings.need_other == 1) params.put("other", text(otherBox));
        if (settings.need_alias == 1) params.put("alias", text(aliasBox));
        AddressCore.Country country = getSelectedCountry();
        if (country == null) return;
        params.put("id_country", String.valueOf(country.id_country));
        if (country.need_zip_code == 1) params.put("postcode", text(postCodeBox));
        if (country.need_identification_number == 1) params.put("dni", text(dniBox));
        // A country with cities sends the state and city ids, 0 when none is selected. The city
        // name comes from the list, else the country's default, else an empty string. For example,
        // no city selected gives id_city_prestacart 0 and the default city name.
        if (country.contains_cities == 1) {
            AddressCore.State state = getSelectedState();
            AddressCore.City city = getSelectedCity();
            params.put("id_state_prestacart", String.valueOf(state == null ? 0 : state.id_state));
            params.put("id_city_prestacart", String.valueOf(city == null ? 0 : city.id_city));
            params.put("city", city != null && !ToolsCore.isNullOrEmpty(city.name) ? city.name :
                    (country.city_default == null ? "" : country.city_default));
        } else {
            if (country.contains_states == 1) {
                AddressCore.State state = getSelectedState();
                params.put("id_state", String.valueOf(state == null ? 0 : state.id_state));
            }
            params.put("city", text(cityBox));
        }
    }

    private void continueAsGuest() {
        String identity = text(guestIdentityBox);
        String firstName = text(guestFirstNameBox);
        String lastName = text(guestLastNameBox);
        // The identity and both names are required, checked in this order.
        if (identity.isEmpty()) {
            warn(identityError(false), guestIdentityBox);
            return;
        }
        if (firstName.isEmpty()) {
            warn(Tr.trans("Please enter your first name."), guestFirstNameBox);
            return;
        }
        if (lastName.isEmpty()) {
            warn(Tr.trans("Please enter your last name."), guestLastNameBox);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("is_guest", "1");
        params.put("email_or_mobile", identity);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        // A guest has no credentials, so both pending values are cleared. The flag makes
        // onRegisterResult skip storeCredentials and the after-registration link.
        guestRegistration = true;
        pendingEmail = null;
        pendingPassword = null;
        send("register", params);
    }

    // endregion

    // region registration form (step 2)

    private AddressCore.Country getSelectedCountry() {
        // The spinner position indexes straight into registrationSettings.countries, because
        // setupCountries fills the adapter in the same order. A missing or empty list, or an
        // out-of-range position, gives null.
        ArrayList<AddressCore.Country> countries = registrationSettings == null ? null : registrationSettings.countries;
        if (countries == null || countries.isEmpty()) return null;
        int position = countrySpinner.getSelectedItemPosition();
        return position >= 0 && position < countries.size() ? countries.get(position) : null;
    }

    private AddressCore.State getSelectedState() {
        AddressCore.Country country = getSelectedCountry();
        if (country == null || country.states == null || country.states.isEmpty()) return null;
        // Indexes into the selected country's states in the order updateCountryFields listed them;
        // it does not check contains_states itself.
        int position = stateSpinner.getSelectedItemPosition();
        return position >= 0 && position < country.states.size() ? country.states.get(position) : null;
    }

    private AddressCore.City getSelectedCity() {
        AddressCore.State state = getSelectedState();
        if (state == null || state.cities == null || state.cities.isEmpty()) return null;
        // Indexes the selected state's cities in the order updateCities listed them.
        int position = citySpinner.getSelectedItemPosition();
        return position >= 0 && position < state.cities.size() ? state.cities.get(position) : null;
    }

    private ArrayAdapter<String> spinnerAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void setupCountries() {
        ArrayList<AddressCore.Country> countries = registrationSettings.countries;
        ArrayList<String> names = new ArrayList<>();
        int selection = 0;
        if (countries != null)
            for (int i = 0; i < countries.size(); i++) {
                names.add(countries.get(i).name);
                // Preselects the shop's default country, or the first one when no id matches.
                if (countries.get(i).id_country == registrationSettings.id_country_default) selection = i;
            }
        countrySpinner.setAdapter(spinnerAdapter(names));
        // An empty list gets no selection, and the getters then return null.
        if (!names.isEmpty()) countrySpinner.setSelection(selection);
        // A single country needs no choice.
        setVisible(findViewById(R.id.registerFormCountryContainer), names.size() > 1);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCountryFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCities();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fills states, cities and field visibility for the initial country now, without waiting
        // for a selection callback.
        updateCountryFields();
    }

    /**
     * The selected country's flags show the state and city choices, the postcode and the
     * identification number.
     */
    private void updateCountryFields() {
        AddressCore.Country country = getSelectedCountry();
        boolean cities = country != null && country.contains_cities == 1;
        // Cities imply the state spinner, since cities are listed per state. For example,
        // contains_states 0 with contains_cities 1 still shows the states, as long as the country
        // has any.
        boolean states = country != null && (country.contains_states == 1 || cities)
                && country.states != null && !country.states.isEmpty();

        ArrayList<String> stateNames = new ArrayList<>();
        int selection = 0;
        if (states)
            for (int i = 0; i < country.states.size(); i++) {
                stateNames.add(country.states.get(i).name);
                // Preselects the country's default state, else the first one.
                if (country.states.get(i).id_state == country.id_state_default) selection = i;
            }
        stateSpinner.setAdapter(spinnerAdapter(stateNames));
        if (!stateNames.isEmpty()) stateSpinner.setSelection(selection);
        setVisible(findViewById(R.id.registerFormStateContainer), states);

        // A country with cities gets the city spinner; any other country gets the free-text city
        // box.
        setVisible(citySpinner, cities);
        setVisible(cityBox, !cities);
        boolean zip = country != null && country.need_zip_code == 1;
        setVisible(findViewById(R.id.registerFormPostCodeContainer), zip);
        // The hint shows the country's postcode format, and is empty when no postcode is needed.
        postCodeBox.setHint(zip && country.zip_code_format != null ? country.zip_code_format : "");
        setVisible(findViewById(R.id.registerFormDniContainer), country != null && country.need_identification_number == 1);
        // The new state adapter changes which state is selected, so the city list is rebuilt to
        // match.
        updateCities();
    }

    private void updateCities() {
        AddressCore.Country country = getSelectedCountry();
        AddressCore.State state = getSelectedState();
        ArrayList<String> cityNames = new ArrayList<>();
        int selection = 0;
        // Countries without cities get an empty adapter, so getSelectedCity returns null for them.
        if (country != null && country.contains_cities == 1 && state != null && state.cities != null)
            for (int i = 0; i < state.cities.size(); i++) {
                cityNames.add(state.cities.get(i).name);
                // The default is the country's id_city_default, looked up within the selected
                // state only; without a match the first city is selected.
                if (state.cities.get(i).id_city == country.id_city_default) selection = i;
            }
        citySpinner.setAdapter(spinnerAdapter(cityNames));
        if (!cityNames.isEmpty()) citySpinner.setSelection(selection);
    }

    private void setupGenders(ArrayList<CustomerCore.Gender> genders) {
        // Clearing first keeps repeated visits to step 2 from stacking radios or keeping an old
        // choice.
        genderGroup.removeAllViews();
        genderGroup.clearCheck();
        if (genders == null || genders.isEmpty()) {
            setVisible(genderGroup, false);
            return;
        }
        for (CustomerCore.Gender gender : genders) {
            RadioButton radio = new RadioButton(this);
            radio.setId(View.generateViewId());
            radio.setTag(gender.id_gender);
            radio.setText(gender.name);
            radio.setTypeface(typeface);
            HomeLayoutBuilder.applyDefaultTextColor(radio);
            genderGroup.addView(radio);
        }
        setVisible(genderGroup, true);
    }

    /**
     * Step 2: the form the verified (or unverified, where the shop asks for no code) answer
     * describes.
     */
    private void showRegistrationForm(CustomerCore.SendVerificationCodeData settings) {
        // Set first, so the selectTab at the end shows the form panel instead of step 1.
        registrationSettings = settings;

        // The heading shows the identity, else the email, else the mobile.
        String identity = !ToolsCore.isNullOrEmpty(settings.identity) ? settings.identity :
                (!ToolsCore.isNullOrEmpty(settings.email) ? settings.email : settings.mobile);
        label(R.id.registerFormLabelIdentity, identityLabel() + ": " + ToolsCore.displayDigits(identity == null ? "" : identity));

        // Genders from the answer win; otherwise the shop-wide list is used.
        setupGenders(settings.genders != null && !settings.genders.isEmpty() ? settings.genders : G.getConfiguration().genders);
        setVisible(findViewById(R.id.registerFormConfirmContainer), settings.ignore_password_confirmation != 1);

        boolean address = settings.register_address == 1;
        setVisible(findViewById(R.id.registerFormAddressContainer), address);
        if (address) {
            setVisible(findViewById(R.id.registerFormPhoneContainer), settings.need_phone == 1);
            setVisible(findViewById(R.id.registerFormOtherContainer), settings.need_other == 1);
            setVisible(findViewById(R.id.registerFormAliasContainer), settings.need_alias == 1);
            // The default alias goes only into an empty box, so text typed on an earlier visit is
            // kept.
            if (settings.need_alias == 1 && text(aliasBox).isEmpty()) aliasBox.setText(Tr.trans("My address"));
            setupCountries();
        }

        boolean referral = settings.module_referralbyphone_enabled == 1;
        setVisible(findViewById(R.id.registerFormReferralContainer), referral);
        if (referral) {
            label(R.id.registerFormLabelReferral, Tr.trans("Referrer's mobile number"));
            referralBox.setHint(settings.referralbyphone_field_hint == null ? "" : settings.referralbyphone_field_hint);
            if (text(referralBox).isEmpty() && settings.referralbyphone_field_default != null)
                referralBox.setText(settings.referralbyphone_field_default);
        }
        setVisible(newsletterBox, settings.newsletter == 1);
        setVisible(optinBox, settings.optin == 1);

        // Switches to the Register tab even when verification left the user on another one.
        selectTab(TAB_REGISTER);
    }

    // endregion

    // region answers

    /**
     * Keeps the login in the cookie: the account's email (the server's, since the customer may
     * have used a mobile number) and the password.
     */
    private void storeCredentials(String serverEmail) {
        CookieCore.Cookie cookie = G.getCookie();
        // The server's email comes first, e.g. a login by mobile stores the account's email; when
        // both are empty the cookie email becomes null.
        cookie.email = !ToolsCore.isNullOrEmpty(serverEmail) ? serverEmail : pendingEmail;
        cookie.password = pendingPassword;
        cookie.write();
    }

    /**
     * After a login or registration the account may bring its own account options and the
     * address registered with it.
     */
    private void applyCustomerData(CustomerCore.RegisterCustomerData data) {
        if (data.account_options != null) {
            ConfigurationCore.Configuration configuration = G.getConfiguration();
            // The whole account_options list is replaced and the configuration written back
            // through G.setConfiguration.
            configuration.account_options = data.account_options;
            G.setConfiguration(configuration);
        }
        // An address registered with the account becomes both the delivery and the invoice
        // address.
        if (data.id_address > 0) {
            CookieCore.Cookie cookie = G.getCookie();
            cookie.user_preferences.id_address_delivery = data.id_address;
            cookie.user_preferences.id_address_invoice = data.id_address;
            cookie.write();
        }
    }

    private void finishWithSuccess() {
        // The static answer is dropped so it does not outlive this registration.
        verificationResponse = null;
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The common checks of a login or registration answer; null when it failed (already shown).
     */
    private CustomerCore.RegisterCustomerResponse decodeCustomerResponse(String json) {
        CustomerCore.RegisterCustomerResponse response = ToolsCore.jsonDecode(json, CustomerCore.RegisterCustomerResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return null;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return null;
        }
        // Runs as soon as the top level has no error, even when data is missing or carries its own
        // errors.
        CookieCore.update(response);
        if (response.data == null) {
            ToolsCore.operationFailed();
            return null;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return null;
        }
        return response;
    }

    private void onLoginResult(String json) {
        CustomerCore.RegisterCustomerResponse response = decodeCustomerResponse(json);
        if (response == null) return;
        // Login always stores credentials, unlike registration, which skips them for guests.
        storeCredentials(response.data.email);
        applyCustomerData(response.data);
        if (!ToolsCore.isNullOrEmpty(response.data.message)) ToolsCore.displayInfo(response.data.message);
        finishWithSuccess();
    }

    private void onRegisterResult(String json) {
        CustomerCore.RegisterCustomerResponse response = decodeCustomerResponse(json);
        if (response == null) return;
        // A guest has no password: the server knows it by id_customer and id_guest, which the
        // cookie update above keeps.
        if (!guestRegistration) storeCredentials(response.data.email);
        applyCustomerData(response.data);
        if (!ToolsCore.isNullOrEmpty(response.data.message)) ToolsCore.displayInfo(response.data.message);

        // The shop may send a new customer to a page of its own.
        CustomerCore.SendVerificationCodeData settings = registrationSettings;
        // Only a registered (non-guest) customer with a non-blank link is sent on. The action
        // constant picks one of the two openLink calls, and any other action opens nothing; the
        // activity finishes either way.
        if (!guestRegistration && settings != null && !ToolsCore.isNullOrWhiteSpace(settings.after_registration_link)) {
            if (CustomerCore.AfterRegistrationActions.AFTER_REGISTRATION_ACTION_URL_APPLICATION.equals(settings.after_registration_action))
                ToolsCore.openLink(this, settings.after_registration_link, 1, "", settings.customer_centric == 1);
            else if (CustomerCore.AfterRegistrationActions.AFTER_REGISTRATION_ACTION_URL_BROWSER.equals(settings.after_registration_action))
                ToolsCore.openLink(this, settings.after_registration_link, 0, "", settings.customer_centric == 1);
        }
        finishWithSuccess();
    }

    private void onSendCodeResult(String json) {
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(json, CustomerCore.SendVerificationCodeResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        // The cookie is updated before data is checked, the same order decodeCustomerResponse
        // uses.
        CookieCore.update(response);
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        if (codePurpose == CustomerCore.AfterVerificationActions.RecoverPassword) {
            // Without a code the shop has already sent the new password.
            if (response.data.ignore_verification == 1) ToolsCore.displayInfo(response.data.message);
            else openCodeVerification(response, CustomerCore.AfterVerificationActions.RecoverPassword, REQUEST_RECOVERY_CODE);
        } else {
            // Without a code the form opens straight from this answer; otherwise
            // CodeVerificationActivity returns the verified answer through verificationResponse.
            if (response.data.ignore_verification == 1) showRegistrationForm(response.data);
            else openCodeVerification(response, CustomerCore.AfterVerificationActions.GetRegistrationSettings, REQUEST_REGISTRATION_CODE);
        }
    }

    private void openCodeVerification(CustomerCore.SendVerificationCodeResponse response, int purpose, int requestCode) {
        // These statics are set before the start because CodeVerificationActivity reads them.
        // Clearing verificationResponse makes sure onActivityResult sees only an answer from this
        // run.
        CodeVerificationActivity.purpose = purpose;
        CodeVerificationActivity.sendCodeResponse = response;
        verificationResponse = null;
        startActivityForResult(new Intent(this, CodeVerificationActivity.class), requestCode);
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // When the superclass rejects the response nothing is dispatched and false is passed on.
        if (!super.handleResponse(success, tag, action, content)) return false;
        switch (action) {
            case "login":
                onLoginResult(content);
                break;
            case "register":
                onRegisterResult(content);
                break;
            case "send_verification_code":
                onSendCodeResult(content);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed verification leaves the screen as it was.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_REGISTRATION_CODE:
                // CodeVerificationActivity left the verified answer in verificationResponse.
                if (verificationResponse != null && verificationResponse.data != null)
                    showRegistrationForm(verificationResponse.data);
                break;
            case REQUEST_RECOVERY_CODE:
                // After a recovery the message is shown, the old password is cleared and the user
                // is taken back to Login.
                if (data != null && !ToolsCore.isNullOrEmpty(data.getStringExtra("message")))
                    ToolsCore.displayInfo(data.getStringExtra("message"));
                loginPasswordBox.setText("");
                selectTab(TAB_LOGIN);
                break;
        }
    }

    // endregion

    @Override
    public void onBackPressed() {
        // Back from the registration form returns to its first step.
        if (registrationSettings != null && tabs != null && tabs.getSelectedTabPosition() == TAB_REGISTER) {
            registrationSettings = null;
            showPanel(TAB_REGISTER);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noGuest = getIntent().getBooleanExtra("noGuest", false);
        // Drops an answer left in the static by an earlier run of this screen.
        verificationResponse = null;
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_login);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Login"));
        // Loaded before the setup methods, which apply it to every view they touch.
        typeface = HomeLayoutBuilder.loadFont(this);

        loginPanel = findViewById(R.id.loginPanelLogin);
        registerPanel = findViewById(R.id.loginPanelRegister);
        registerFormPanel = findViewById(R.id.loginPanelRegisterForm);
        guestPanel = findViewById(R.id.loginPanelGuest);

        // The panels are found before setupTabs, because its showPanel call needs all four.
        setupLoginPanel();
        setupRegisterPanel();
        setupRegisterFormPanel();
        setupGuestPanel();
        setupTabs();
    }
}
