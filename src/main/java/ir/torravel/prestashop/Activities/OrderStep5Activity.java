/*
 * Runs the payment step of checkout: it lists the methods in the static paymentResponse, set by
 * OrderStep4Activity, as cards and acts on a tap according to each method's kind. A free order
 * posts check_free_order, an internal method asks for confirmation and posts internal_payment, and
 * any other method opens its url. Replies to the first two go through handleInternalPayment, which
 * shows the server's message and runs the after-payment flow. Each onResume also posts
 * check_order_exists for the cookie's cart, so when the user comes back from an external payment
 * and the server reports an order, the same after-payment flow runs.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;

import java.util.HashMap;

public class OrderStep5Activity extends ApiActivity
{
    /**
     * Set by OrderStep4Activity before it starts this screen. If it is null when the activity is
     * recreated, onCreate decodes it from the saved JSON.
     */
    static PaymentCore.GetPaymentMethodsResponse paymentResponse;
    private TextView paymentTopLabel;
    private TextView staticTop5Label;
    private TextView staticBottom5Label;
    private LinearLayout paymentsContainer;

    private void checkFreeOrder()
    {
        // Sends no parameters; the reply is handled the same way as an internal payment.
        tag = RequestHelper.sendRequest(this, "check_free_order", null);
    }
    private void checkOrderExists()
    {
        HashMap<String, String> data = new HashMap<>();
        // Identifies the order by the cart id stored in the cookie.
        data.put("id_cart", String.valueOf(G.getCookie().id_cart));
        tag = RequestHelper.sendRequest(this, "check_order_exists", data);
    }
    private void setStaticLabels()
    {
        if (ToolsCore.isNullOrWhiteSpace(paymentResponse.data.static_top_5))
            staticTop5Label.setVisibility(View.GONE);
        else
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticTop5Label, paymentResponse.data.static_top_5);
        if (ToolsCore.isNullOrWhiteSpace(paymentResponse.data.static_bottom_5))
            staticBottom5Label.setVisibility(View.GONE);
        else
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticBottom5Label, paymentResponse.data.static_bottom_5);
    }
    private void findViews()
    {
        //find views
        paymentTopLabel = findViewById(R.id.orderStep5LabelPaymentTop);
        staticTop5Label = findViewById(R.id.orderStep5LabelStaticTop5);
        staticBottom5Label = findViewById(R.id.orderStep5LabelStaticBottom5);
        paymentsContainer = findViewById(R.id.orderStep5PaymentsContainer);
    }
    private void sendInternalPayment(String moduleName) {
        HashMap<String, String> data = new HashMap<>();
        data.put("module_name", moduleName);
        tag = RequestHelper.sendRequest(this, "internal_payment", data);
    }

    /**
     * A null response ends the activity. One card is added per payment, in the order the list
     * gives.
     */
    private void renderPayments()
    {
        if (paymentResponse == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        setStaticLabels();
        if (ToolsCore.isNullOrWhiteSpace(paymentResponse.data.payment_top))
            paymentTopLabel.setVisibility(View.GONE);
        else
        {
            HomeLayoutBuilder.setStyledText(paymentTopLabel, paymentResponse.data.payment_top);
            paymentTopLabel.setVisibility(View.VISIBLE);
        }
        for (final PaymentCore.Payment payment : paymentResponse.data.payments) {
            //add view for payment options
            CardView paymentCardView = (CardView) getLayoutInflater().inflate(R.layout.payment, paymentsContainer, false);
            // free 1 takes priority over is_internal. An internal method opens a yes/no dialog:
            // the positive button, labelled payment.button, sends internal_payment with
            // payment.module, and the other button lets the user choose again. Any remaining
            // method opens payment.url.
            paymentCardView.setOnClickListener((payment.free == 1) ? view -> checkFreeOrder() :
                    ((payment.is_internal == 1) ? view -> ToolsCore.showDialogYesNo(OrderStep5Activity.this, payment.description, (dialogInterface, i) -> sendInternalPayment(payment.module), payment.button, Tr.trans("Choose another method")) :
                    view -> openPaymentLink(payment.url)));
            TextView labelName = paymentCardView.findViewById(R.id.paymentLabelName);
            labelName.setText(payment.text);
            labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            TextView toTheEndIcon = paymentCardView.findViewById(R.id.paymentLabelArrow);
            toTheEndIcon.setText((G.getLocalization().is_rtl == 1) ? "\ue80e" : "\ue80f");
            toTheEndIcon.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            ImageView paymentIcon = paymentCardView.findViewById(R.id.paymentImageView);
            if (!ToolsCore.isNullOrEmpty(payment.img))
                ImageLoader.loadImageWithPlaceholders(this, payment.img, paymentIcon, R.mipmap.default_payment_icon, R.mipmap.default_payment_icon);
            else
                paymentIcon.setImageResource(R.mipmap.default_payment_icon);
            paymentsContainer.addView(paymentCardView);
        }
    }
    private void openPaymentLink(String paymentUrl)
    {
        // Passes the url together with the payment_type shared by all methods and a translated
        // title.
        ToolsCore.openLink(OrderStep5Activity.this, paymentUrl, paymentResponse.data.payment_type, Tr.trans("Payment"));
    }
    /**
     * Only a reply that decodes and has data 1 runs afterPayment. Anything else, including a
     * failed decode, is ignored without a message, so the list stays usable.
     */
    private void handleOrderExists(String responseJson)
    {
        OrderCore.OrderExistsResponse response;

        if ( ((response = ToolsCore.jsonDecode(responseJson, OrderCore.OrderExistsResponse.class)) != null) &&
                (response.data == 1) )
            ToolsCore.afterPayment(this);
    }
    /**
     * Shared by replies to check_free_order and internal_payment. Each failing stage shows a
     * generic failure or the errors sent; on success the server's message is shown before the
     * after-payment flow.
     */
    private void handleInternalPayment(String responseJson)
    {
        SimpleResponseCore.SimpleResponse response = ToolsCore.jsonDecode(responseJson, SimpleResponseCore.SimpleResponse.class);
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
        ToolsCore.displayInfo(response.data.message);
        ToolsCore.afterPayment(this);
    }
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // A false result from super stops here and is returned; any other action falls through and
        // still returns true.
        if (!super.handleResponse(success, tag, action, content))
            return false;
        switch(action) {
            case "check_order_exists":
                handleOrderExists(content);
                break;
            case "check_free_order":
            case "internal_payment":
                handleInternalPayment(content);
                break;
        }
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_order_step_5);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Payment"));
        if (savedInstanceState != null && paymentResponse == null) {
            String responseJson = savedInstanceState.getString("response");
            paymentResponse = ToolsCore.jsonDecode(responseJson, PaymentCore.GetPaymentMethodsResponse.class);
        }
        findViews();
        renderPayments();
    }
    @Override
    protected void onResume()
    {
        // onResume also runs on first display, so the order check is posted every time this screen
        // comes to the front.
        super.onResume();
        checkOrderExists();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the response as JSON, which may be null, for onCreate to decode if the static
        // field was lost.
        outState.putString("response", ToolsCore.jsonEncode(paymentResponse));
    }
}
