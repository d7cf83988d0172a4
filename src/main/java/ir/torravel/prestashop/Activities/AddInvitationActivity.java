/*
 * Shows a form for inviting a friend by first name, last name and an email-or-mobile value, sends
 * it as an add_referralbyphone request and returns the server's reply to the calling activity.
 * onCreate needs the static referralData to be filled before launch, builds the views, then
 * handleResponse routes the matching reply to showAddResult, which either displays errors or
 * finishes with RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;

import java.util.HashMap;

public class AddInvitationActivity extends ApiActivity {

    private TextView identityLabel, firstNameLabel, lastNameLabel;
    private EditText identityBox, firstNameBox, lastNameBox;
    /**
     * Shared across instances and read in onCreate, initViews and setLabels; when it is null at
     * creation the activity closes before any view is built.
     */
    static ReferralbyphoneCore.GetReferralbyphoneData referralData;

    private void submitInvitation() {
        HashMap<String, String> data = new HashMap<>();
        data.put("firstname", firstNameBox.getText().toString());
        data.put("lastname", lastNameBox.getText().toString());
        data.put("email_or_mobile", identityBox.getText().toString());
        // Field values are sent as typed, without trimming or validation, and the returned tag is
        // kept in the inherited field.
        tag = RequestHelper.sendRequest(this, "add_referralbyphone", data);
    }

    private void initViews() {
        firstNameLabel = findViewById(R.id.addInvitationLabelFirstName);
        lastNameLabel = findViewById(R.id.addInvitationLabelLastName);
        identityLabel = findViewById(R.id.addInvitationLabelIdentity);
        firstNameBox = findViewById(R.id.addInvitationTextBoxFirstName);
        lastNameBox = findViewById(R.id.addInvitationTextBoxLastName);
        identityBox = findViewById(R.id.addInvitationTextBoxIdentity);
        Button btn = findViewById(R.id.addInvitationButtonAdvance);
        btn.setText(referralData.translate("Send invitation"));
        btn.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        btn.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        // Each click sends a new request; nothing here stops repeated taps while a reply is
        // pending.
        btn.setOnClickListener(v -> submitInvitation());
    }

    private void setLabels() {
        HomeLayoutBuilder.setStyledText(firstNameLabel, Tr.trans("First name"));
        HomeLayoutBuilder.setStyledText(lastNameLabel, Tr.trans("Last name"));
        // The identity label comes straight from the server data rather than from a translation
        // key.
        HomeLayoutBuilder.setStyledText(identityLabel, referralData.email_or_mobile_label);
    }

    private void showAddResult(String json) {
        ReferralbyphoneCore.AddReferralbyphoneResponse response = ToolsCore.jsonDecode(json, ReferralbyphoneCore.AddReferralbyphoneResponse.class);
        if (response != null) {
            // Errors can arrive at two levels, on the outer response or inside its data object;
            // both are shown and the form stays open.
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (response.data.hasError) {
                    ToolsCore.displayErrors(this, response.data.errors);
                } else {
                    Intent intent = new Intent();
                    // On success the data object is encoded back to JSON and handed to the caller
                    // under the "data" extra.
                    intent.putExtra("data", ToolsCore.jsonEncode(response.data));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // Replies the base class rejects are not processed; replies for other actions are accepted
        // but ignored.
        if (!super.handleResponse(success, tag, action, content)) return false;

        if ("add_referralbyphone".equals(action)) {
            showAddResult(content);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (referralData == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_add_invitation);
        HomeLayoutBuilder.setupToolbarTitle(this, referralData.translate("Invite a friend"));
        // initViews must run before setLabels, which uses the label fields it assigns.
        initViews();
        setLabels();
    }
}
