/*
 * Builds a contact form from the server response in the static contactResponse field, which a
 * caller sets along with title before starting the screen. Without contacts data the screen closes
 * at once. loadContent fills the recipient spinner, the identity field and the order section,
 * whose layout depends on the can_display_reference and is_logged flags. Spinner positions are
 * mapped back to server ids through sparse arrays filled alongside each adapter. Choosing an order
 * rebuilds the product spinner from that order's products, and sendMessage posts add_contact with
 * whichever values apply.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ContactCore;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactActivity extends ApiActivity {
    public static String title;
    public static ContactCore.GetContactResponse contactResponse;

    private TextView recipientLabel;
    private Spinner recipientSpinner;
    private TextView descriptionLabel;
    private TextView identityLabel;
    private EditText identityInput;
    private TextView orderLabel;
    private Spinner orderSpinner;
    private EditText orderInput;
    private TextView productLabel;
    private Spinner productSpinner;
    private TextView messageLabel;
    private EditText messageInput;
    /**
     * Map spinner positions to the contact, order id and product id shown there. Each is filled in
     * the same loop as its adapter, so position i in a spinner and key i here refer to the same
     * entry.
     */
    private SparseArray<ContactCore.Contact> contactByPosition = new SparseArray<>();
    private SparseIntArray orderIdByPosition = new SparseIntArray();
    private SparseIntArray productIdByPosition = new SparseIntArray();

    /**
     * Label and spinner are toggled together. GONE removes them from the layout instead of leaving
     * an empty gap.
     */
    private void setProductVisible(boolean productVisible){
        int mode = productVisible ? View.VISIBLE : View.GONE;
        productLabel.setVisibility(mode);
        productSpinner.setVisibility(mode);
    }

    /**
     * Each field is added only when it applies. The contact is sent only if the position maps to
     * one. Order and product ids are sent only when above 0; with no selection the position is -1,
     * which maps to the default 0. Guests send the typed order reference and their identity. The
     * message is always sent, even when empty.
     */
    private void sendMessage() {
        HashMap<String, String> postFields = new HashMap<>();

        ContactCore.Contact chosenContact = contactByPosition.get(recipientSpinner.getSelectedItemPosition(), null);
        if(chosenContact != null)
            postFields.put("id_contact", String.valueOf(chosenContact.id_contact));

        if(contactResponse.data.can_display_reference == 1) {
            if (contactResponse.data.is_logged == 1) {
                int idOrder = orderIdByPosition.get(orderSpinner.getSelectedItemPosition(), 0);
                if(idOrder > 0)
                    postFields.put("id_order", String.valueOf(idOrder));

                int idProduct = productIdByPosition.get(productSpinner.getSelectedItemPosition(), 0);
                if(idProduct > 0)
                    postFields.put("id_product", String.valueOf(idProduct));
            } else {
                // Guests type the reference by hand, so it is sent exactly as typed, including an
                // empty string.
                postFields.put("id_order", orderInput.getText().toString());
            }
        }
        if(contactResponse.data.is_logged == 0)
            postFields.put("email_or_mobile", identityInput.getText().toString());

        postFields.put("message", messageInput.getText().toString());
        tag = RequestHelper.sendRequest(this, "add_contact", postFields);
    }

    /**
     * Hides the description when the chosen contact has none or only whitespace. If the position
     * maps to no contact, the label is left as it was.
     */
    private void updateDescription() {
        int selectedIndex = recipientSpinner.getSelectedItemPosition();
        ContactCore.Contact contact = contactByPosition.get(selectedIndex, null);
        if(contact == null)
            return;
        if(ToolsCore.isNullOrWhiteSpace(contact.description))
            descriptionLabel.setVisibility(View.GONE);
        else{
            descriptionLabel.setText(contact.description);
            descriptionLabel.setVisibility(View.VISIBLE);
        }
    }

    private void initViews(){
        recipientLabel = findViewById(R.id.contactLabelRecipientLabel);
        recipientSpinner = findViewById(R.id.contactSpinnerRecipients);

        descriptionLabel = findViewById(R.id.contactLabelDescription);

        identityLabel = findViewById(R.id.contactLabelIdentityLabel);
        identityInput = findViewById(R.id.contactTextBoxIdentity);

        orderLabel = findViewById(R.id.contactLabelOrderLabel);
        orderSpinner = findViewById(R.id.contactSpinnerOrders);
        orderInput = findViewById(R.id.contactTextBoxOrder);

        productLabel = findViewById(R.id.contactLabelProductLabel);
        productSpinner = findViewById(R.id.contactSpinnerProducts);

        messageLabel = findViewById(R.id.contactLabelMessageLabel);
        messageInput = findViewById(R.id.contactTextBoxMessage);

        Button sendMessageButton = findViewById(R.id.contactButtonAdvance);
        sendMessageButton.setText(Tr.trans("Send message"));
        sendMessageButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        sendMessageButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        sendMessageButton.setOnClickListener(view -> sendMessage());
    }

    /**
     * A fresh adapter and map replace the old ones first, so products from a previously chosen
     * order never linger. The section stays hidden when the order maps to 0 or has no entry, or a
     * null entry, in ordered_product_list. Otherwise each product's label is listed and its value
     * stored under the same position; for example, the second product goes to position 1.
     */
    private void updateProducts() {
        ArrayAdapter<String> productAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item);
        productAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        productSpinner.setAdapter(productAdapter);
        productIdByPosition = new SparseIntArray();

        int selectedItemPosition = orderSpinner.getSelectedItemPosition();
        int orderId = orderIdByPosition.get(selectedItemPosition, 0);
        if(orderId == 0 || !contactResponse.data.ordered_product_list.containsKey(orderId)){
            setProductVisible(false);
        }
        else{
            int index = 0;
            ArrayList<ContactCore.Option> ordered_products = contactResponse.data.ordered_product_list.get(orderId);
            if(ordered_products == null) {
                setProductVisible(false);
                return;
            }
            for(ContactCore.Option option : ordered_products){
                productAdapter.add(option.label);
                productIdByPosition.put(index++, option.value);
            }
            productSpinner.setAdapter(productAdapter);
            setProductVisible(true);
        }
    }

    /**
     * Clears the message box and shows the server's message only after all four checks pass. On
     * any failure the typed message is kept so it can be sent again.
     */
    private void showSendResult(String content){
        ContactCore.AddContactResponse response = ToolsCore.jsonDecode(content, ContactCore.AddContactResponse.class);
        if(response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if(response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if(response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if(response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        messageInput.setText("");
        ToolsCore.displayInfo(response.data.message);
    }

    /**
     * Lists contacts by name in server order. The description starts empty and hidden, and each
     * selection change refreshes it through updateDescription.
     */
    private void setupRecipients() {
        HomeLayoutBuilder.setStyledText(recipientLabel, Tr.trans("Recipient"));

        ArrayAdapter<String> recipientAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item);
        recipientAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

        for(int i=0, len=contactResponse.data.contacts.size(); i<len; i++){
            recipientAdapter.add(contactResponse.data.contacts.get(i).name);
            contactByPosition.put(i, contactResponse.data.contacts.get(i));
        }
        HomeLayoutBuilder.setStyledText(descriptionLabel, "");
        descriptionLabel.setVisibility(View.GONE);

        recipientSpinner.setAdapter(recipientAdapter);
        recipientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDescription();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateDescription();
            }
        });
    }

    /**
     * Logged-in users are not asked who they are. Guests see the label supplied by the server, and
     * the input stays visible for sendMessage to read.
     */
    private void setupIdentity(){
        if(contactResponse.data.is_logged == 1){
            identityLabel.setVisibility(View.GONE);
            identityInput.setVisibility(View.GONE);
        }
        else{
            HomeLayoutBuilder.setStyledText(identityLabel, contactResponse.data.identity_label);
        }
    }

    /**
     * With references off, the whole order section is hidden. Logged-in users pick from an order
     * spinner, which is filled only when order_list has entries and is otherwise left without
     * items. Guests type a reference into orderInput. The product section starts hidden; only
     * updateProducts shows it.
     */
    private void setupOrders(){
        HomeLayoutBuilder.setStyledText(orderLabel, Tr.trans("Order reference"));
        setProductVisible(false);
        if(contactResponse.data.can_display_reference == 1) {
            if (contactResponse.data.is_logged == 1) {
                orderInput.setVisibility(View.GONE);
                if(contactResponse.data.order_list != null && contactResponse.data.order_list.size() > 0)
                {
                    HomeLayoutBuilder.setStyledText(productLabel, Tr.trans("Product"));
                    ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item);
                    orderAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
                    for (int i = 0, len = contactResponse.data.order_list.size(); i < len; i++) {
                        ContactCore.Option option = contactResponse.data.order_list.get(i);
                        orderAdapter.add(option.label);
                        orderIdByPosition.put(i, option.value);
                    }
                    orderSpinner.setAdapter(orderAdapter);
                    orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            updateProducts();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            updateProducts();
                        }
                    });
                }
            } else {
                orderSpinner.setVisibility(View.GONE);
            }
        }else{
            orderLabel.setVisibility(View.GONE);
            orderSpinner.setVisibility(View.GONE);
            orderInput.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the screen when the response, its data or its contact list is missing. initViews must
     * run before the setup steps because they use the view fields.
     */
    private void loadContent(){
        if(contactResponse == null || contactResponse.data == null || contactResponse.data.contacts == null)
        {
            finish();
            return;
        }
        initViews();
        setupRecipients();
        setupIdentity();
        setupOrders();

        HomeLayoutBuilder.setStyledText(messageLabel, Tr.trans("Message"));
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content){
        // Only add_contact replies are acted on. False is returned only when the base class
        // rejects the response.
        if(!super.handleResponse(success, tag, action, content))
            return false;
        if("add_contact".equals(action))
            showSendResult(content);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_contact);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        loadContent();
    }
}
