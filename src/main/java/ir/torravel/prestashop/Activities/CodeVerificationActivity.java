/*
 * Lets a user enter a verification code the server has already sent, and ask for it to be sent
 * again. The screen takes its starting state from the static sendCodeResponse and purpose fields,
 * which a caller sets before starting it. onCreate builds the views and then binds that response.
 * The resend and OK buttons post send_verification_code and verify_code requests, and
 * handleResponse routes each reply by action to onResendResult or onVerifyResult. An accepted code
 * ends the screen with RESULT_OK, handing data back through LoginActivity's static field or an
 * intent extra, depending on purpose.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.ResendCountdown;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.HashMap;

public class CodeVerificationActivity extends ApiActivity {
    /**
     * Decides which extra flag verifyCode sends and how onVerifyResult hands back its result. It
     * is static and nothing in this class resets it, so it keeps whatever value was last set.
     */
    static int purpose = CustomerCore.AfterVerificationActions.GetRegistrationSettings;
    /**
     * Null makes bindSendCodeResponse close the screen. It is replaced only by a fully successful
     * resend response.
     */
    static CustomerCore.SendVerificationCodeResponse sendCodeResponse;

    /** Private fields */
    private TextView messageLabel;
    private TextView promptLabel;
    private EditText codeTextBox;
    private CustomButton resendButton;
    private ResendCountdown resendCountdown;

    private void initViews() {
        messageLabel = findViewById(R.id.codeVerificationLabelMessage);

        promptLabel = findViewById(R.id.codeVerificationLabelPrompt);
        codeTextBox = findViewById(R.id.codeVerificationTextBoxCode);
        resendButton = findViewById(R.id.codeVerificationButtonResend);
        resendButton.setOnClickListener(view -> {
            resendCode();
        });
        // The countdown must exist before bindSendCodeResponse calls start or stop on it.
        resendCountdown = new ResendCountdown(resendButton);

        Button verifyButton = findViewById(R.id.codeVerificationButtonAdvance);
        verifyButton.setText(Tr.trans("OK"));
        verifyButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        verifyButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        verifyButton.setOnClickListener(view -> {
            verifyCode();
        });
    }

    /**
     * Shows the server message and the prompt, then sets up resending. When can_resend is 1 the
     * button is shown disabled and the countdown is started with data.seconds. Any other value
     * hides the button and stops the countdown.
     */
    private void bindSendCodeResponse() {
        if(sendCodeResponse == null){
            ToolsCore.operationFailed();
            finish();
            return;
        }
        HomeLayoutBuilder.setStyledText(messageLabel, sendCodeResponse.data.message);
        HomeLayoutBuilder.setStyledText(promptLabel, Tr.trans("Please enter verification code:"));

        CustomerCore.SendVerificationCodeData data = sendCodeResponse.data;
        if(data.can_resend == 1){
            // onResendResult calls this method again with the new response, so each successful
            // resend restarts the countdown with its own seconds value.
            resendCountdown.start(data.seconds);
            HomeLayoutBuilder.styleMainButton(resendButton, false);
            resendButton.setEnabled(false);
            resendButton.setVisibility(View.VISIBLE);
        }
        else{
            resendCountdown.stop();
            resendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the original send request from the values echoed back in sendCodeResponse.data.
     * Email, mobile and identity are added only when non-null. The three flags are copied as
     * numbers, for example new_customer 1 becomes "1".
     */
    private void resendCode() {
        HashMap<String, String> postFields = new HashMap<>();

        String email = sendCodeResponse.data.email;
        if(email != null)
            postFields.put("email", email);

        String mobile = sendCodeResponse.data.mobile;
        if(mobile != null)
            postFields.put("mobile", mobile);

        String emailOrMobile = sendCodeResponse.data.identity;
        if(emailOrMobile != null)
            postFields.put("email_or_mobile", emailOrMobile);

        postFields.put("auto_login", "0");
        postFields.put("can_ignore_verification", "0");
        postFields.put("new_customer", String.valueOf(sendCodeResponse.data.new_customer));
        postFields.put("recover_password", String.valueOf(sendCodeResponse.data.recover_password));
        postFields.put("get_registration_settings", String.valueOf(sendCodeResponse.data.get_registration_settings));

        // The reply comes back through handleResponse under this same action and is routed to
        // onResendResult.
        tag = RequestHelper.sendRequest(this, "send_verification_code", postFields);

    }

    /**
     * An empty code only moves focus to the text box and sends nothing. The purpose adds at most
     * one flag set to "1": get_registration_settings or recover_password. Any other purpose value
     * adds neither.
     */
    private void verifyCode() {
        String code = codeTextBox.getText().toString();
        if(ToolsCore.isNullOrEmpty(code)){
            codeTextBox.requestFocus();
            return;
        }

        HashMap<String, String> postFields = new HashMap<>();
        postFields.put("auto_login", "0");
        postFields.put("email_or_mobile", sendCodeResponse.data.identity);
        postFields.put("verification_code", code);
        if(purpose == CustomerCore.AfterVerificationActions.GetRegistrationSettings)
             postFields.put("get_registration_settings", "1");
        else if(purpose == CustomerCore.AfterVerificationActions.RecoverPassword)
            postFields.put("recover_password", "1");

        tag = RequestHelper.sendRequest(this, "verify_code", postFields);
    }

    /**
     * Runs four checks in order: undecodable reply, top-level errors, missing data, data errors.
     * Any failure leaves the stored response and the screen unchanged; only a reply passing all
     * four replaces sendCodeResponse.
     */
    private void onResendResult(String result) {
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(result, CustomerCore.SendVerificationCodeResponse.class);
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
        sendCodeResponse = response;
        bindSendCodeResponse();
    }

    /**
     * Decodes the reply as the same type a send returns and applies the same four checks. After
     * any failure the screen stays open, so the user can correct the code and try again.
     */
    private void onVerifyResult(String result) {
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(result, CustomerCore.SendVerificationCodeResponse.class);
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
        Intent intent = new Intent();

        // For GetRegistrationSettings the whole response goes through LoginActivity's static field
        // and the intent carries no extras. Any other purpose returns only the server message as
        // the "message" extra.
        if(purpose == CustomerCore.AfterVerificationActions.GetRegistrationSettings)
            LoginActivity.verificationResponse = response;
        else
            intent.putExtra("message", response.data.message);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content){
        // Actions are dispatched only when the base class accepts the response. Unknown actions
        // are ignored but still count as handled.
        if(!super.handleResponse(success, tag, action, content))
            return false;
        switch (action){
            case "send_verification_code":
                onResendResult(content);
                break;
            case "verify_code":
                onVerifyResult(content);
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_code_verification);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Verification code"));
        initViews();
        // initViews must run first because bindSendCodeResponse uses the view fields.
        bindSendCodeResponse();
    }
}
