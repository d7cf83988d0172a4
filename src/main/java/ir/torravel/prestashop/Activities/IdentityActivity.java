/*
 * Lets a logged-in customer edit gender, first and last name, email and the newsletter and opt-in
 * choices. setupViews builds and prefills the form once from the cookie's customer and the shop
 * configuration, after onCreate has loaded the font. save checks the names and sends
 * "update_identity" with only the fields that are shown. handleResponse routes that answer to
 * onSaveResult, which updates the cookie, shows the server message and finishes with RESULT_OK.
 * The static title, when empty, falls back to a translated default.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.HashMap;

/**
 * The customer's identity: gender, name, email and the newsletter/opt-in choices the shop's
 * registration offers. AccountOptionsActivity sets title to the option's title and starts it for
 * result (request code 1); a saved identity returns RESULT_OK, which redraws its header.
 */
public class IdentityActivity extends ApiActivity {
    public static String title;

    /**
     * Loaded in onCreate before setupViews, which puts it on every label, box and button.
     */
    private Typeface typeface;
    private RadioGroup genderGroup;
    private EditText firstNameBox, lastNameBox, emailBox;
    private CheckBox newsletterBox, optinBox;
    /**
     * The email typed at the last save; onSaveResult falls back to it when the answer carries no
     * email.
     */
    private String newEmail;

    private TextView label(int id, String text) {
        TextView label = findViewById(id);
        label.setTypeface(typeface);
        HomeLayoutBuilder.setStyledText(label, text);
        return label;
    }

    /**
     * A null value shows an empty box, so a missing customer leaves the name fields blank.
     */
    private EditText textBox(int id, String text) {
        EditText box = findViewById(id);
        box.setTypeface(typeface);
        box.setText(text == null ? "" : text);
        return box;
    }

    /**
     * A hidden box is GONE, and save reads its visibility to decide whether to send its value at
     * all.
     */
    private CheckBox checkBox(int id, String text, boolean visible, boolean checked) {
        CheckBox box = findViewById(id);
        box.setText(text);
        box.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(box);
        box.setChecked(checked);
        box.setVisibility(visible ? View.VISIBLE : View.GONE);
        return box;
    }

    private void setupViews() {
        CookieCore.Cookie cookie = G.getCookie();
        CustomerCore.Customer customer = cookie.customer;
        ConfigurationCore.Configuration configuration = G.getConfiguration();

        TextView genderLabel = label(R.id.identityLabelGender, Tr.trans("Social title"));
        genderGroup = findViewById(R.id.identityRadioGender);
        // With no genders configured the whole question is hidden, so save finds no checked radio
        // and sends no id_gender.
        if (configuration.genders == null || configuration.genders.isEmpty()) {
            genderLabel.setVisibility(View.GONE);
            genderGroup.setVisibility(View.GONE);
        } else {
            for (CustomerCore.Gender gender : configuration.genders) {
                RadioButton radio = new RadioButton(this);
                // A generated id lets the RadioGroup track the checked button; the gender id
                // itself travels in the tag, which save reads back.
                radio.setId(View.generateViewId());
                radio.setTag(gender.id_gender);
                radio.setText(gender.name);
                radio.setTypeface(typeface);
                HomeLayoutBuilder.applyDefaultTextColor(radio);
                genderGroup.addView(radio);
                // Preselects the customer's current gender; a null customer leaves every radio
                // unchecked.
                if (customer != null && customer.id_gender == gender.id_gender) radio.setChecked(true);
            }
        }

        label(R.id.identityLabelFirstName, Tr.trans("First name") + " *");
        firstNameBox = textBox(R.id.identityTextBoxFirstName, customer == null ? null : customer.firstname);
        label(R.id.identityLabelLastName, Tr.trans("Last name") + " *");
        lastNameBox = textBox(R.id.identityTextBoxLastName, customer == null ? null : customer.lastname);

        // The email the cookie logs in with, else an email-shaped identity of the customer.
        String email = cookie.email;
        if (ToolsCore.isNullOrEmpty(email) && cookie.context_customer_identity != null && cookie.context_customer_identity.contains("@"))
            email = cookie.context_customer_identity;
        label(R.id.identityLabelEmail, Tr.trans("Email"));
        emailBox = textBox(R.id.identityTextBoxEmail, email);

        // The box shows only when the configuration flag is 1; its tick comes from the customer's
        // own flag, and a null customer leaves it unticked.
        newsletterBox = checkBox(R.id.identityCheckBoxNewsletter, Tr.trans("Sign up for our newsletter!"),
                configuration.newsletter == 1, customer != null && customer.newsletter == 1);
        optinBox = checkBox(R.id.identityCheckBoxOptin, Tr.trans("Receive special offers from our partners!"),
                configuration.optin == 1, customer != null && customer.optin == 1);

        Button saveButton = findViewById(R.id.identityButtonSave);
        saveButton.setText(Tr.trans("Save"));
        saveButton.setTypeface(typeface);
        saveButton.setTextColor(ToolsCore.fromHtml(configuration.colors.advance_button_fg));
        saveButton.setBackgroundColor(ToolsCore.fromHtml(configuration.colors.advance_button_bg));
        saveButton.setOnClickListener(view -> save());
    }

    private void save() {
        String firstName = firstNameBox.getText().toString().trim();
        String lastName = lastNameBox.getText().toString().trim();
        String email = emailBox.getText().toString().trim();
        // Both names are required and are checked in order, stopping at the first empty one; an
        // empty email is allowed and then sends no new_email.
        if (firstName.isEmpty()) {
            ToolsCore.displayWarning(Tr.trans("Please enter your first name."));
            firstNameBox.requestFocus();
            return;
        }
        if (lastName.isEmpty()) {
            ToolsCore.displayWarning(Tr.trans("Please enter your last name."));
            lastNameBox.requestFocus();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        // "new_email", not "email": the request's own email field (with the password) tells the
        // server who is asking.
        if (!email.isEmpty()) params.put("new_email", email);
        // NO_ID means no radio is checked, and id_gender is then left out.
        int checked = genderGroup.getCheckedRadioButtonId();
        if (checked != View.NO_ID) {
            View genderButton = genderGroup.findViewById(checked);
            // The Integer check skips any button whose tag was not set from a gender in
            // setupViews.
            if (genderButton != null && genderButton.getTag() instanceof Integer)
                params.put("id_gender", String.valueOf(genderButton.getTag()));
        }
        // A hidden box sends nothing, leaving the choice out of the request.
        if (newsletterBox.getVisibility() == View.VISIBLE) params.put("newsletter", newsletterBox.isChecked() ? "1" : "0");
        if (optinBox.getVisibility() == View.VISIBLE) params.put("optin", optinBox.isChecked() ? "1" : "0");
        // Kept before sending so onSaveResult can use it once the answer arrives.
        newEmail = email;
        // tag goes into the ApiActivity field, and the progress dialog opens only when a tag came
        // back.
        tag = RequestHelper.sendRequest(this, "update_identity", params);
        if (tag != null) showProgress();
    }

    /**
     * Checks run in order: undecodable answer, top-level error, missing data, error inside data.
     * Each one stops before the cookie is touched.
     */
    private void onSaveResult(String json) {
        CustomerCore.RegisterCustomerResponse response = ToolsCore.jsonDecode(json, CustomerCore.RegisterCustomerResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        // The answer carries the updated customer and its display name.
        CookieCore.update(response);
        CookieCore.Cookie cookie = G.getCookie();
        // A login by email keeps working with the new address.
        if (!ToolsCore.isNullOrEmpty(cookie.email)) {
            if (!ToolsCore.isNullOrEmpty(response.data.email)) cookie.email = response.data.email;
            else if (!ToolsCore.isNullOrEmpty(newEmail)) cookie.email = newEmail;
            cookie.write();
        }
        ToolsCore.displayInfo(response.data.message);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // When the superclass rejects the response nothing here runs and false is passed on.
        if (!super.handleResponse(success, tag, action, content)) return false;
        // Any other action is ignored but still reported as handled.
        if ("update_identity".equals(action)) onSaveResult(content);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_identity);
        HomeLayoutBuilder.setupToolbarTitle(this, ToolsCore.isNullOrEmpty(title) ? Tr.trans("Your personal information") : title);
        typeface = HomeLayoutBuilder.loadFont(this);
        setupViews();
    }
}
