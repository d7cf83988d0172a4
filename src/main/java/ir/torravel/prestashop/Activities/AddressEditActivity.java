/*
 * Shows a form for adding a new address or editing an existing one, driven by two static fields
 * that the launching activity sets before starting it. addressesResponse supplies the countries
 * and default names, and editingAddress is null when adding. onCreate binds the views, then
 * setupSpinners fills the country spinner. Each country choice reruns updateCountryFields, which
 * rebuilds the state spinner and shows or hides the state, city, postcode and tax fields; each
 * state choice in turn rebuilds the city spinner. Submitting sends the values, shaped by the
 * selected country's flags, as a register_address request, and a successful reply goes back to the
 * caller as the result JSON.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;

import java.util.HashMap;

public class AddressEditActivity extends ApiActivity {
    /**
     * Shared input set before the activity starts. onCreate finishes at once when it is null, and
     * every spinner lookup indexes into its data.countries list.
     */
    static AddressCore.GetAddressesResponse addressesResponse;
    /**
     * Address being edited, or null when adding. This choice decides the button text, the
     * prefilled fields, the default spinner selections and whether id_address is sent.
     */
    static AddressCore.Address editingAddress;
    private EditText postCodeBox;
    private EditText cityBox;
    private EditText phoneBox;
    private EditText phoneMobileBox;
    private EditText otherBox;
    private EditText aliasBox;
    private EditText dniBox;
    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private Spinner citySpinner;
    private View countryContainer;
    private View stateContainer;
    private View cityContainer;
    private LinearLayout taxContainer;
    private Button submitButton;
    private TextView addressHeadingLabel;
    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView address1Label;
    private TextView postCodeLabel;
    private TextView countryLabel;
    private TextView stateLabel;
    private TextView cityLabel;
    private TextView phoneLabel;
    private TextView phoneMobileLabel;
    private TextView otherLabel;
    private TextView aliasLabel;
    private TextView taxHeadingLabel;
    private TextView dniLabel;
    private EditText firstNameBox;
    private EditText lastNameBox;
    private EditText address1Box;

    /**
     * Rebuilds the state spinner for the selected country and toggles the dependent fields. A
     * country flag equal to 1 enables its field and any other value hides it. With no selected
     * country, every optional section is hidden and the free-text city box is shown.
     */
    private void updateCountryFields() {
        AddressCore.Country country = getSelectedCountry();
        if (country != null && country.contains_states == 1) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
            // Stays 0 when no state matches, for example when the default state id is not in the
            // list, so the first state is selected.
            int index = 0;
            if (country.states != null)
                for (int j = 0; j < country.states.size(); j++) {
                    AddressCore.State state = country.states.get(j);
                    adapter.add(state.name);
                    // New addresses preselect the country's default state. Edited ones match
                    // id_state_prestacart when the country uses a city list, and id_state
                    // otherwise. The empty else branches keep each following else attached to the
                    // intended if.
                    if (editingAddress == null)
                        if (state.id_state == country.id_state_default)
                            index = j;
                        else ;
                    else if (country.contains_cities == 1)
                        if (state.id_state == editingAddress.id_state_prestacart)
                            index = j;
                        else ;
                    else if (state.id_state == editingAddress.id_state)
                        index = j;
                    else ;
                }
            // A change of selection here reaches the state listener registered in setupSpinners,
            // which rebuilds the city list for the new state.
            stateSpinner.setAdapter(adapter);
            stateSpinner.setSelection(index);
            stateLabel.setVisibility(View.VISIBLE);
            stateContainer.setVisibility(View.VISIBLE);
        } else {
            stateLabel.setVisibility(View.GONE);
            stateContainer.setVisibility(View.GONE);
        }
        // Countries with a city list replace the free-text city box with the city spinner; the
        // city label stays visible in both cases.
        if (country != null && country.contains_cities == 1) {
            cityBox.setVisibility(View.GONE);
            cityContainer.setVisibility(View.VISIBLE);
        } else {
            cityBox.setVisibility(View.VISIBLE);
            cityContainer.setVisibility(View.GONE);
        }
        if (country != null && country.need_zip_code == 1) {
            // The country's zip code format is shown as the postcode hint.
            postCodeBox.setHint(country.zip_code_format);
            postCodeLabel.setVisibility(View.VISIBLE);
            postCodeBox.setVisibility(View.VISIBLE);
        } else {
            postCodeLabel.setVisibility(View.GONE);
            postCodeBox.setVisibility(View.GONE);
        }
        if (country != null && country.need_identification_number == 1) {
            taxContainer.setVisibility(View.VISIBLE);
        } else {
            taxContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Prefills the text boxes. A new address takes the customer's first and last names from the
     * response plus a translated default alias, while an edit copies every stored text field.
     * Spinner selections are set separately in setupSpinners and the adapter rebuilds.
     */
    private void fillFormFields() {
        if (editingAddress == null) {
            submitButton.setText(Tr.trans("Add address"));
            aliasBox.setText(Tr.trans("My address"));
            firstNameBox.setText(addressesResponse.data.firstname);
            lastNameBox.setText(addressesResponse.data.lastname);
        } else {
            submitButton.setText(Tr.trans("Update"));
            firstNameBox.setText(editingAddress.firstname);
            lastNameBox.setText(editingAddress.lastname);
            address1Box.setText(editingAddress.address1);
            postCodeBox.setText(editingAddress.postcode);
            cityBox.setText(editingAddress.city);
            phoneBox.setText(editingAddress.phone);
            phoneMobileBox.setText(editingAddress.phone_mobile);
            otherBox.setText(editingAddress.other);
            aliasBox.setText(editingAddress.alias);
            dniBox.setText(editingAddress.dni);
        }
    }

    /**
     * Maps the city spinner position into the selected state's city list. Returns null when there
     * is no state, no city list, or the position is out of range, such as -1 for no selection.
     */
    private AddressCore.City getSelectedCity() {
        AddressCore.State state = getSelectedState();
        int position = citySpinner.getSelectedItemPosition();
        return state == null || state.cities == null || position < 0 || position >= state.cities.size() ? null : state.cities.get(position);
    }

    /**
     * Maps the country spinner position into the response's country list. Returns null when the
     * list is null or the position is out of range, which makes every caller treat the country
     * flags as off.
     */
    private AddressCore.Country getSelectedCountry() {
        int position = countrySpinner.getSelectedItemPosition();
        return addressesResponse.data.countries == null || position < 0 || position >= addressesResponse.data.countries.size() ? null : addressesResponse.data.countries.get(position);
    }

    /**
     * Checks the reply at two levels: the top-level error flag, then the error flag inside data.
     * Only when both pass is the raw JSON put in the result intent under
     * jsonRegisterAddressResponse and the activity finished with RESULT_OK; the caller decodes it
     * again. A failed decode or missing data shows a generic failure and keeps the form open.
     */
    private void onRegisterAddressResponse(String json) {
        AddressCore.RegisterAddressResponse response = ToolsCore.jsonDecode(json, AddressCore.RegisterAddressResponse.class);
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
        Intent intent = new Intent();
        intent.putExtra("jsonRegisterAddressResponse", json);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same bounds checks as getSelectedCity, one level up: the state is looked up in the selected
     * country's list, so a null country also gives null.
     */
    private AddressCore.State getSelectedState() {
        AddressCore.Country country = getSelectedCountry();
        int position = stateSpinner.getSelectedItemPosition();
        return country == null || country.states == null || position < 0 || position >= country.states.size() ? null : country.states.get(position);
    }

    /**
     * Finds every view of activity_address_edit and colours the submit button from the
     * configuration. It must run before the other setup methods, since they all use these fields.
     */
    protected void bindViews() {
        addressHeadingLabel = findViewById(R.id.addressLabelHeading);
        firstNameLabel = findViewById(R.id.addressLabelFirstName);
        firstNameBox = findViewById(R.id.addressTextBoxFirstName);
        lastNameLabel = findViewById(R.id.addressLabelLastName);
        lastNameBox = findViewById(R.id.addressTextBoxLastName);
        address1Label = findViewById(R.id.addressLabelAddress1);
        address1Box = findViewById(R.id.addressTextBoxAddress1);
        postCodeLabel = findViewById(R.id.addressLabelPostCode);
        postCodeBox = findViewById(R.id.addressTextBoxPostCode);
        countryLabel = findViewById(R.id.addressLabelCountry);
        countrySpinner = findViewById(R.id.addressSpinnerCountry);
        countryContainer = findViewById(R.id.addressSpinnerCountryContainer);
        stateLabel = findViewById(R.id.addressLabelState);
        stateSpinner = findViewById(R.id.addressSpinnerState);
        stateContainer = findViewById(R.id.addressSpinnerStateContainer);
        cityLabel = findViewById(R.id.addressLabelCity);
        cityBox = findViewById(R.id.addressTextBoxCity);
        citySpinner = findViewById(R.id.addressSpinnerCity);
        cityContainer = findViewById(R.id.addressSpinnerCityContainer);
        phoneLabel = findViewById(R.id.addressLabelPhone);
        phoneBox = findViewById(R.id.addressTextBoxPhone);
        phoneMobileLabel = findViewById(R.id.addressLabelPhoneMobile);
        phoneMobileBox = findViewById(R.id.addressTextBoxPhoneMobile);
        otherLabel = findViewById(R.id.addressLabelOther);
        otherBox = findViewById(R.id.addressTextBoxOther);
        aliasLabel = findViewById(R.id.addressLabelAlias);
        aliasBox = findViewById(R.id.addressTextBoxAlias);
        taxContainer = findViewById(R.id.taxContainer);
        taxHeadingLabel = findViewById(R.id.taxLabelHeading);
        dniLabel = findViewById(R.id.taxLabelDni);
        dniBox = findViewById(R.id.taxTextBoxDni);
        submitButton = findViewById(R.id.addressEditButtonAdvance);
        submitButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        submitButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        submitButton.setOnClickListener((view) -> submitAddress());
        address1Box.setHint(Tr.trans("Street name, number"));
        phoneBox.setHint(Tr.trans("02100000000"));
        phoneMobileBox.setHint(Tr.trans("09120000000"));
    }

    /**
     * Wires the listeners and fills the country spinner. The state listener is set first, so the
     * state list built later can update the city list.
     */
    private void setupSpinners() {
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCityAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateCityAdapter();
            }
        });
        if (addressesResponse.data.countries != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
            // New addresses preselect the response's default country and edited ones their own
            // id_country; with no match, position 0 is used.
            int index = 0;
            for (int j = 0; j < addressesResponse.data.countries.size(); j++) {
                AddressCore.Country country = addressesResponse.data.countries.get(j);
                adapter.add(country.name);
                if (editingAddress == null)
                    if (country.id_country == addressesResponse.data.id_country_default)
                        index = j;
                    else ;
                else if (country.id_country == editingAddress.id_country)
                    index = j;
                else ;
            }
            // With exactly one country, the spinner is hidden and no listener is attached because
            // the choice can't change. The adapter is still set below, so getSelectedCountry
            // returns that single country.
            if (addressesResponse.data.countries.size() == 1) {
                countryLabel.setVisibility(View.GONE);
                countryContainer.setVisibility(View.GONE);
            } else
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        updateCountryFields();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        updateCountryFields();
                    }
                });
            countrySpinner.setAdapter(adapter);
            countrySpinner.setSelection(index);
        }
        // Runs even with a null country list or no country listener, so the dependent fields
        // always match the initial selection. With no countries, every optional section ends up
        // hidden.
        updateCountryFields();
    }

    /**
     * All label texts pass through Tr.trans; the heading labels use heading styling and the rest
     * use the standard styled text.
     */
    private void setLabels() {
        HomeLayoutBuilder.setHeadingText(addressHeadingLabel, Tr.trans("Your address"));
        HomeLayoutBuilder.setStyledText(firstNameLabel, Tr.trans("First name"));
        HomeLayoutBuilder.setStyledText(lastNameLabel, Tr.trans("Last name"));
        HomeLayoutBuilder.setStyledText(address1Label, Tr.trans("Address"));
        HomeLayoutBuilder.setStyledText(countryLabel, Tr.trans("Country"));
        HomeLayoutBuilder.setStyledText(stateLabel, Tr.trans("State"));
        HomeLayoutBuilder.setStyledText(cityLabel, Tr.trans("City"));
        HomeLayoutBuilder.setStyledText(phoneLabel, Tr.trans("Home phone"));
        HomeLayoutBuilder.setStyledText(phoneMobileLabel, Tr.trans("Mobile phone"));
        HomeLayoutBuilder.setStyledText(otherLabel, Tr.trans("Other"));
        HomeLayoutBuilder.setStyledText(aliasLabel, Tr.trans("Address alias"));
        HomeLayoutBuilder.setStyledText(postCodeLabel, Tr.trans("Zip/Postal Code"));
        HomeLayoutBuilder.setHeadingText(taxHeadingLabel, Tr.trans("Tax identification"));
        HomeLayoutBuilder.setStyledText(dniLabel, Tr.trans("Identification number"));
    }

    /**
     * Called from onCreate after bindViews. Spinners are set up first so the state, city, postcode
     * and tax sections are laid out before the text boxes are filled.
     */
    private void initForm() {
        setupSpinners();
        setLabels();
        fillFormFields();
    }

    /**
     * Collects the form into register_address parameters. id_address is included only for an
     * edited address with a positive id. The location and tax keys depend on the selected country,
     * so the text of hidden boxes is never sent.
     */
    private void submitAddress() {
        HashMap<String, String> map = new HashMap<>();
        if (editingAddress != null && editingAddress.id_address > 0)
            map.put("id_address", String.valueOf(editingAddress.id_address));
        map.put("firstname", firstNameBox.getText().toString());
        map.put("lastname", lastNameBox.getText().toString());
        map.put("address1", address1Box.getText().toString());
        map.put("other", otherBox.getText().toString());
        map.put("alias", aliasBox.getText().toString());
        map.put("phone", phoneBox.getText().toString());
        map.put("phone_mobile", phoneMobileBox.getText().toString());
        AddressCore.Country country = getSelectedCountry();
        if (country != null) map.put("id_country", String.valueOf(country.id_country));
        if (country != null && country.need_zip_code == 1)
            map.put("postcode", postCodeBox.getText().toString());
        // For city-list countries, sends the stored city name, or the country's default city when
        // adding or when the stored city is empty. It also sends the chosen state and city ids
        // under the _prestacart keys, where 0 means nothing is selected. Other countries send
        // id_state only if they have states, plus the typed city.
        if (country != null && country.contains_cities == 1) {
            map.put("city", editingAddress == null || ToolsCore.isNullOrEmpty(editingAddress.city) ? country.city_default : editingAddress.city);
            AddressCore.State state = getSelectedState();
            map.put("id_state_prestacart", String.valueOf(state == null ? 0 : state.id_state));
            AddressCore.City city = getSelectedCity();
            map.put("id_city_prestacart", String.valueOf(city == null ? 0 : city.id_city));
        } else {
            if (country != null && country.contains_states == 1) {
                AddressCore.State state = getSelectedState();
                map.put("id_state", String.valueOf(state == null ? 0 : state.id_state));
            }
            map.put("city", cityBox.getText().toString());
        }
        if (country != null && country.need_identification_number == 1)
            map.put("dni", dniBox.getText().toString());
        // The returned tag is kept in the inherited field, and the reply arrives through
        // handleResponse.
        tag = RequestHelper.sendRequest(this, "register_address", map);
    }

    /**
     * Rebuilds the city spinner for the selected state. New addresses preselect the country's
     * default city and edited ones their id_city_prestacart. A state without cities gets an empty
     * adapter, which makes getSelectedCity return null.
     */
    private void updateCityAdapter() {
        AddressCore.Country country = getSelectedCountry();
        AddressCore.State state = getSelectedState();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        int index = 0;
        if (state != null && state.cities != null)
            for (int j = 0; j < state.cities.size(); j++) {
                AddressCore.City city = state.cities.get(j);
                adapter.add(city.name);
                if (editingAddress == null)
                    if (country != null && city.id_city == country.id_city_default)
                        index = j;
                    else ;
                else if (city.id_city == editingAddress.id_city_prestacart)
                    index = j;
                else ;
            }
        citySpinner.setAdapter(adapter);
        citySpinner.setSelection(index);
    }

    /**
     * Defers to the base class first and returns false whenever it does. Otherwise only
     * register_address replies are processed, and true is returned for every action.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) return false;
        if ("register_address".equals(action))
            onRegisterAddressResponse(content);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the static response the form can't be built, so the activity closes before
        // inflating any layout.
        if (addressesResponse == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_address_edit);
        // The toolbar shows the translated add title for a new address and the alias when editing.
        HomeLayoutBuilder.setupToolbarTitle(this, editingAddress == null ? Tr.trans("Add a new address") : editingAddress.alias);
        bindViews();
        initForm();
    }
}
