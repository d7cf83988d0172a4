/*
 * Lets a signed-in customer change their password. setupViews builds the translated, color-styled
 * form, submitPasswordChange validates the three fields and sends an "UPDATE_password" request
 * with the current and new values, and handleResponse routes the reply to onUpdatePasswordResult.
 * The newPassword field carries the submitted value across that asynchronous round trip so that,
 * on success, the stored cookie can be given the new password before the screen closes with
 * RESULT_OK. onCreate ends the activity at once when no cookie exists, so none of this runs for a
 * guest.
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
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.util.HashMap;

public class PasswordActivity extends ApiActivity {
    /**
     * Static, so the code that opens this screen can set the toolbar title before onCreate reads
     * it.
     */
    static String pageTitle;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    /**
     * Captured at submit time, not at response time, so edits to the field while the request is in
     * flight do not change what is written to the cookie.
     */
    private String newPassword;

    private void setupViews(){
        TextView currentLabel=findViewById(R.id.updatePasswordLabelCurrent);
        currentPasswordField=findViewById(R.id.updatePasswordTextBoxCurrent);
        TextView newLabel=findViewById(R.id.updatePasswordLabelPassword);
        newPasswordField=findViewById(R.id.updatePasswordTextBoxPassword);
        TextView confirmLabel=findViewById(R.id.updatePasswordLabelConfirm);
        confirmPasswordField=findViewById(R.id.updatePasswordTextBoxConfirm);
        Button advanceButton=findViewById(R.id.updatePasswordButtonAdvance);
        HomeLayoutBuilder.setStyledText(currentLabel, Tr.trans("Current password"));
        HomeLayoutBuilder.setStyledText(newLabel, Tr.trans("New password"));
        HomeLayoutBuilder.setStyledText(confirmLabel, Tr.trans("Confirmation"));
        advanceButton.setText(Tr.trans("Update"));
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        advanceButton.setOnClickListener(view -> submitPasswordChange());
    }


    private void submitPasswordChange(){
        // The checks run in order and stop at the first failure: empty current password, then
        // empty new password, then mismatch. An empty confirmation with a filled new password
        // therefore fails as a mismatch.
        if (currentPasswordField.getText().toString().equals("")){
            ToolsCore.displayWarning(Tr.trans("Please enter your current password."));
            currentPasswordField.requestFocus();
            return;
        }
        if (newPasswordField.getText().toString().equals("")){
            ToolsCore.displayWarning(Tr.trans("Please enter new password."));
            newPasswordField.requestFocus();
            return;
        }
        if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())){
            ToolsCore.displayWarning(Tr.trans("Password and confirmation are not equal."));
            return;
        }
        newPassword= newPasswordField.getText().toString();
        HashMap<String, String> params=new HashMap<>();
        params.put("passwd", currentPasswordField.getText().toString());
        params.put("new_passwd", newPassword);
        // The returned tag is kept in the inherited tag field; the reply arrives later through
        // handleResponse with action "UPDATE_password".
        tag= RequestHelper.sendRequest(this, "UPDATE_password", params);
    }

    private void onUpdatePasswordResult(String json){
        SimpleResponseCore.SimpleResponse response= ToolsCore.jsonDecode(json, SimpleResponseCore.SimpleResponse.class);
        // There are three outcomes: a top-level error list, an error inside data, or success. A
        // reply that fails to decode or has no data falls through to operationFailed.
        if (response!=null){
            if (response.hasError){
                ToolsCore.displayErrors(this, response.errors);
                return;
            }
            if (response.data!=null){
                if (! response.data.hasError){
                    CookieCore.update(response);
                    // Keep the stored credentials in sync with the new password
                    CookieCore.Cookie cookie= G.getCookie();
                    cookie.password= newPassword;
                    cookie.write();
                    ToolsCore.displayInfo(response.data.message);
                    // RESULT_OK with an empty intent only tells the caller that the change
                    // succeeded; no data is returned.
                    setResult(RESULT_OK, new Intent());
                    finish();
                    return;
                }
                ToolsCore.displayErrors(this, response.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content){
        // When the base class rejects the reply, false is passed up and the result handler is not
        // called.
        if (!super.handleResponse(success, tag, action, content)) return false;
        if ("UPDATE_password".equals(action))
            onUpdatePasswordResult(content);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This is checked before the layout is inflated, so the activity finishes without ever
        // showing the form.
        if (G.isCookieMissing()){
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_update_password);
        HomeLayoutBuilder.setupToolbarTitle(this, pageTitle);
        setupViews();
    }
}
