/*
 * Shows one order from a static, already-decoded detail response and lets the customer reorder it
 * or post a message about it. onCreate checks that the response and its data exist and inflates
 * the layout. It then looks up the fixed views, prepares a shared font, margin and inflater, and
 * calls bindAll, which fills each section and hides those whose data is empty. The reorder and
 * send-message buttons send requests through RequestHelper. Replies come back through
 * handleResponse, which routes them by action name to onReorderResponse or onAddMessageResponse.
 * The message spinner and productIdsByPosition are filled together, so a chosen row can be turned
 * back into a product id.
 */
package ir.torravel.prestashop.Activities;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderDetailCore;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderDetailActivity extends ApiActivity {

    /**
     * Static, so its value outlives any single instance. This class only reads it, and every
     * binder dereferences detailResponse.data without its own null check, relying on onCreate
     * having closed the activity when either is null.
     */
    static OrderDetailCore.GetOrderDetailResponse detailResponse;
    private TextView referenceLabel;
    private TextView dateAddLabel;
    private TextView carrierLabel;
    private TextView carrierValue;
    private TextView paymentLabel;
    private TextView paymentValue;
    private CustomButton reorderButton;
    private CustomButton invoiceButton;
    /**
     * Receives one or two cards per product from bindProducts, depending on how many of its units
     * carry customizations.
     */
    private LinearLayout productsContainer;
    /**
     * Holds the order's existing messages plus any appended after a successful send. bindMessages
     * hides it when the order has none.
     */
    private LinearLayout messagesContainer;
    private TextView totalProductsNoTaxLabel;
    private TextView totalProductsNoTaxDisplay;
    private TextView totalProductsLabel;
    private TextView totalProductsDisplay;
    private TextView totalDiscountsLabel;
    private TextView totalDiscountsDisplay;
    private TextView totalWrappingLabel;
    private TextView totalWrappingDisplay;
    private TextView totalShippingLabel;
    private TextView totalShippingDisplay;
    private TextView totalLabel;
    private TextView totalDisplay;
    /**
     * productSpinner and messageInput are assigned in bindMessageForm rather than bindViews, so
     * they stay null until bindAll reaches that step.
     */
    private Spinner productSpinner;
    private EditText messageInput;
    /**
     * Set in onCreate before bindAll, because addCustomizations, createMessageView, bindProducts
     * and bindCarriers inflate through it.
     */
    private LayoutInflater inflater;


    //region Reorder
    private void reorder() {
        // Only the order id is sent. The reply is decoded as a cart response in onReorderResponse.
        HashMap<String, String> params = new HashMap<>();
        params.put("id_order", String.valueOf(detailResponse.data.id_order));
        // The request is stored in tag. The reply arrives in handleResponse under the
        // "reorder" action.
        tag = RequestHelper.sendRequest(this, "reorder", params);
    }

    /**
     * The reply is checked at two levels. A null decode or missing data counts as a generic
     * failure, while an error flag on either the envelope or its data shows that level's error
     * list. Only a reply that passes all four checks opens checkout with the returned cart.
     */
    private void onReorderResponse(String response) {
        OrderCore.GetCartResponse cartResponse = ToolsCore.jsonDecode(response, OrderCore.GetCartResponse.class);
        if (cartResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (cartResponse.hasError) {
            ToolsCore.displayErrors(this, cartResponse.errors);
            return;
        }
        if (cartResponse.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (cartResponse.data.hasError) {
            ToolsCore.displayErrors(this, cartResponse.data.errors);
            return;
        }
        openCheckoutWithCart(cartResponse);
    }
    //endregion

    //region Messages
    private SparseIntArray productIdsByPosition = new SparseIntArray();

    private void sendOrderMessage() {
        String message = messageInput.getText().toString();
        // Blank or whitespace-only text sends nothing and returns the focus to the input, so the
        // user can type at once.
        if (ToolsCore.isNullOrWhiteSpace(message)) {
            messageInput.requestFocus();
            return;
        }
        // The spinner position is turned into a product id through productIdsByPosition, which
        // bindMessageForm fills. Position 0 is the "None" row, mapped to 0. With products whose
        // ids are 12 and 30, positions 1 and 2 map to 12 and 30.
        int position = productSpinner.getSelectedItemPosition();
        // A position with no entry, such as -1 when nothing is selected, falls back to 0 and is
        // treated like "None".
        int productId = productIdsByPosition.get(position, 0);
        HashMap<String, String> params = new HashMap<>();
        params.put("id_order", String.valueOf(detailResponse.data.id_order));
        params.put("message", message);
        // id_product is added only for a real product, so choosing "None" sends just the order id
        // and the message text.
        if (productId > 0) {
            params.put("id_product", String.valueOf(productId));
        }
        tag = RequestHelper.sendRequest(this, "add_message_to_order", params);
    }

    /**
     * Uses the same two-level checks as the reorder reply. Every failure path returns before the
     * input is cleared, so a failed send keeps the typed text.
     */
    private void onAddMessageResponse(String response) {
        OrderDetailCore.AddMessageResponse messageResponse = ToolsCore.jsonDecode(response, OrderDetailCore.AddMessageResponse.class);
        if (messageResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (messageResponse.hasError) {
            ToolsCore.displayErrors(this, messageResponse.errors);
            return;
        }
        if (messageResponse.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (messageResponse.data.hasError) {
            ToolsCore.displayErrors(this, messageResponse.data.errors);
            return;
        }
        messageInput.setText("");
        String messageText = messageResponse.data.message;
        // The added message is rendered with the same builder as the initial list and appended at
        // the end, so new and old messages look alike.
        OrderDetailCore.Message message = messageResponse.data.added_message;
        messagesContainer.addView(createMessageView(message));
        if (messagesContainer.getVisibility() != View.VISIBLE) {
            messagesContainer.setVisibility(View.VISIBLE);
        }
        ToolsCore.displayInfo(messageText);
    }
    //endregion

    //region Helpers
    private void bindAll() {
        // Runs once from onCreate, after bindViews and after typeface, margin and inflater are
        // set, since binders such as addCustomizations, bindHistory and createMessageView use
        // them. The header fields are set here, and each remaining section has its own binder
        // called in turn.
        HomeLayoutBuilder.applyDefaultTextColor(findViewById(R.id.orderDetailLabelReferenceIcon));
        HomeLayoutBuilder.setStyledText(referenceLabel, detailResponse.data.reference);
        HomeLayoutBuilder.setStyledText(dateAddLabel, detailResponse.data.date_add_display);
        // The invoice button appears only when has_invoice is exactly 1 and a URL exists. A flag
        // of 1 with an empty URL hides it, as does any other flag value.
        if (detailResponse.data.has_invoice == 1 && !ToolsCore.isNullOrEmpty(detailResponse.data.invoice_url)) {
            invoiceButton.setTexts(Tr.trans("Invoice"), "\uF0F6");
            HomeLayoutBuilder.styleMainButton(invoiceButton, true);
            invoiceButton.setOnClickListener(view -> ToolsCore.openLink(OrderDetailActivity.this, detailResponse.data.invoice_url, 0, null));
        } else {
            invoiceButton.setVisibility(View.GONE);
        }
        // Without a carrier name, the label, its icon and the value are hidden together, so no
        // empty row remains.
        if (ToolsCore.isNullOrEmpty(detailResponse.data.carrier)) {
            carrierLabel.setVisibility(View.GONE);
            findViewById(R.id.orderDetailLabelCarrierIcon).setVisibility(View.GONE);
            carrierValue.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(carrierLabel, Tr.trans("Carrier"));
            HomeLayoutBuilder.applyDefaultTextColor(findViewById(R.id.orderDetailLabelCarrierIcon));
            HomeLayoutBuilder.setStyledText(carrierValue, detailResponse.data.carrier);
        }
        HomeLayoutBuilder.setStyledText(paymentLabel, Tr.trans("Payment method"));
        HomeLayoutBuilder.applyDefaultTextColor(findViewById(R.id.orderDetailLabelPaymentIcon));
        HomeLayoutBuilder.setStyledText(paymentValue, detailResponse.data.payment);
        bindRecyclable();
        bindGift();
        bindHistory();
        bindFollowupButton();
        bindAddresses();
        bindPayments();
        bindProducts();
        bindDiscounts();
        bindTotals();
        bindCarriers();
        // May hide messagesContainer when there are no messages. onAddMessageResponse shows it again
        // after the first message is added.
        bindMessages();
        bindMessageForm();
        bindReorderButton();
    }

    /**
     * Adds one inflated block per customization of the product to parent, each on the configured
     * customization background. Picture fields become ImageViews with the configured dp size
     * converted to pixels, and text fields become labelled TextViews in the shared typeface. A
     * null picture or text list is skipped, so a block may show only its quantity.
     */
    private void addCustomizations(ViewGroup parent, OrderDetailCore.Product product) {
        for (OrderDetailCore.Customization customization : product.customization) {
            ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.order_detail_customization, parent, false);
            view.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.cart_customization_bg));
            LinearLayout fieldsContainer = view.findViewById(R.id.orderDetailCustomizationFieldsContainer);
            if (customization.picture != null) {
                for (CustomizationCore.CustomizationField image : customization.picture) {
                    ImageView imageView = new ImageView(this);
                    int width = ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width);
                    int height = ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    ImageLoader.loadImage(this, image.url, imageView);
                    fieldsContainer.addView(imageView);
                }
            }
            if (customization.text != null) {
                for (CustomizationCore.CustomizationField textField : customization.text) {
                    TextView textView = new TextView(this);
                    HomeLayoutBuilder.setStyledText(textView, ToolsCore.buildCustomizationFieldLabel(textField.name, textField.value));
                    textView.setTypeface(typeface);
                    fieldsContainer.addView(textView);
                }
            }
            HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailCustomizationQuantityLabel), Tr.trans("Quantity"));
            // The quantity shown is this customization's own count, not the product's, passed
            // through displayDigits for display.
            HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailCustomizationQuantity), ToolsCore.displayDigits(String.valueOf(customization.quantity)));
            parent.addView(view);
        }
    }

    /**
     * Inflates with messagesContainer as the parent for layout parameters but without attaching
     * it, so the caller adds the returned view. Used for both the initial list and a freshly sent
     * message.
     */
    private View createMessageView(final OrderDetailCore.Message message) {
        View view = inflater.inflate(R.layout.order_detail_message, messagesContainer, false);
        TextView nameLabel = view.findViewById(R.id.orderDetailMessageLabelName);
        TextView dateLabel = view.findViewById(R.id.orderDetailMessageLabelDateAdd);
        TextView messageLabel = view.findViewById(R.id.orderDetailMessageLabelMessage);
        HomeLayoutBuilder.setStyledText(nameLabel, message.name);
        HomeLayoutBuilder.setStyledText(dateLabel, message.date_add_display);
        HomeLayoutBuilder.setStyledText(messageLabel, message.message);
        return view;
    }

    /**
     * Fills the name and reference, hiding the reference when it is empty. The download button is
     * set up and made visible only when the product has a download URL; otherwise its visibility
     * stays as the layout defines it.
     */
    private void bindProductHeader(View view, OrderDetailCore.Product product) {
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelName), product.name);
        TextView labelReference = view.findViewById(R.id.orderDetailProductLabelReference);
        if (!ToolsCore.isNullOrEmpty(product.reference))
            HomeLayoutBuilder.setStyledText(labelReference, product.reference);
        else
            labelReference.setVisibility(View.GONE);
        if (!ToolsCore.isNullOrEmpty(product.download_url)) {
            CustomButton button = view.findViewById(R.id.orderDetailProductButtonDownload);
            button.setTexts(Tr.trans("Download product"), "\ue805");
            HomeLayoutBuilder.styleMainButton(button, true);
            button.setOnClickListener(v -> ToolsCore.openLink(OrderDetailActivity.this, product.download_url, 0, null));
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quantity and total are passed in rather than read from the product, so one layout serves
     * both the customized card and the plain card of a product. The unit price always comes from
     * product.price_display. The returned-quantity row is shown on every card when the order's
     * has_return is 1.
     */
    private void bindProductQuantities(View view, OrderDetailCore.Product product, int quantity, String totalPrice) {
        if (detailResponse.data.has_return == 1) {
            HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelReturnedLabel), Tr.trans("Returned"));
            HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelReturned), String.valueOf(product.returned_quantity));
            view.findViewById(R.id.orderDetailProductReturnedContainer).setVisibility(View.VISIBLE);
        }
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelQuantityLabel), Tr.trans("Quantity"));
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelQuantity), ToolsCore.displayDigits(String.valueOf(quantity)));
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelUnitPriceLabel), Tr.trans("Unit price"));
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelUnitPrice), product.price_display);
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelTotalLabel), Tr.trans("Total"));
        HomeLayoutBuilder.setStyledText(view.findViewById(R.id.orderDetailProductLabelTotal), totalPrice);
    }
    //endregion

    //region Binders
    protected void bindViews() {
        // Looks up the fixed views only. It must run after setContentView, because findViewById
        // finds nothing before the layout is set. Views built per item are looked up by their own
        // binders.
        referenceLabel = findViewById(R.id.orderDetailLabelReference);
        dateAddLabel = findViewById(R.id.orderDetailLabelDateAdd);
        carrierLabel = findViewById(R.id.orderDetailLabelCarrierLabel);
        carrierValue = findViewById(R.id.orderDetailLabelCarrier);
        paymentLabel = findViewById(R.id.orderDetailLabelPaymentLabel);
        paymentValue = findViewById(R.id.orderDetailLabelPayment);
        invoiceButton = findViewById(R.id.orderDetailButtonInvoice);
        reorderButton = findViewById(R.id.orderDetailButtonReorder);
        productsContainer = findViewById(R.id.orderDetailProductsContainer);
        messagesContainer = findViewById(R.id.orderDetailMessagesContainer);
        totalProductsNoTaxLabel = findViewById(R.id.orderDetailTotalsLabelTotalProductsNoTaxLabel);
        totalProductsNoTaxDisplay = findViewById(R.id.orderDetailTotalsLabelTotalProductsNoTaxDisplay);
        totalProductsLabel = findViewById(R.id.orderDetailTotalsLabelTotalProductsLabel);
        totalProductsDisplay = findViewById(R.id.orderDetailTotalsLabelTotalProductsDisplay);
        totalDiscountsLabel = findViewById(R.id.orderDetailTotalsLabelTotalDiscountsLabel);
        totalDiscountsDisplay = findViewById(R.id.orderDetailTotalsLabelTotalDiscountsDisplay);
        totalWrappingLabel = findViewById(R.id.orderDetailTotalsLabelTotalWrappingLabel);
        totalWrappingDisplay = findViewById(R.id.orderDetailTotalsLabelTotalWrappingDisplay);
        totalShippingLabel = findViewById(R.id.orderDetailTotalsLabelTotalShippingLabel);
        totalShippingDisplay = findViewById(R.id.orderDetailTotalsLabelTotalShippingDisplay);
        totalLabel = findViewById(R.id.orderDetailTotalsLabelTotalLabel);
        totalDisplay = findViewById(R.id.orderDetailTotalsLabelTotalDisplay);
    }

    /**
     * Both the follow-up text and the URL are required; if either is missing, the button is
     * hidden.
     */
    private void bindFollowupButton() {
        CustomButton button = findViewById(R.id.orderDetailButtonFollowup);
        if (ToolsCore.isNullOrEmpty(detailResponse.data.followup_text) || ToolsCore.isNullOrEmpty(detailResponse.data.followup_url)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setTexts(detailResponse.data.followup_text, "\ue806");
        HomeLayoutBuilder.styleMainButton(button, true);
        button.setOnClickListener(view -> ToolsCore.openLink(OrderDetailActivity.this, detailResponse.data.followup_url, 0, null));
    }

    /**
     * Delivery and invoice addresses are handled separately. An empty display string hides just
     * that address's container, so one address can show without the other.
     */
    private void bindAddresses() {
        if (ToolsCore.isNullOrEmpty(detailResponse.data.address_delivery_display)) {
            findViewById(R.id.orderDetailAddressDeliveryContainer).setVisibility(View.GONE);
        } else {
            final TextView titleLabel = findViewById(R.id.orderDetailLabelAddressDeliveryTitle);
            final TextView deliveryAddressLabel = findViewById(R.id.orderDetailLabelAddressDeliveryDisplay);
            HomeLayoutBuilder.setHeadingText(titleLabel, detailResponse.data.address_delivery_title);
            HomeLayoutBuilder.setStyledText(deliveryAddressLabel, detailResponse.data.address_delivery_display);
        }
        if (ToolsCore.isNullOrEmpty(detailResponse.data.address_invoice_display)) {
            findViewById(R.id.orderDetailAddressInvoiceContainer).setVisibility(View.GONE);
        } else {
            final TextView titleLabel = findViewById(R.id.orderDetailLabelAddressInvoiceTitle);
            final TextView invoiceAddressLabel = findViewById(R.id.orderDetailLabelAddressInvoiceDisplay);
            HomeLayoutBuilder.setHeadingText(titleLabel, detailResponse.data.address_invoice_title);
            HomeLayoutBuilder.setStyledText(invoiceAddressLabel, detailResponse.data.address_invoice_display);
        }
    }

    /**
     * With no checkout data or no payments, the title, message and payments container are left
     * untouched and keep their layout visibility. Otherwise each payment gets a card that opens
     * its URL with the checkout payment type.
     */
    private void bindPayments() {
        if (detailResponse.data.checkout_data == null) return;
        if (detailResponse.data.checkout_data.payments == null || detailResponse.data.checkout_data.payments.size() == 0)
            return;
        final TextView checkoutTitle = findViewById(R.id.orderDetailLabelCheckout);
        HomeLayoutBuilder.setHeadingText(checkoutTitle, Tr.trans("Checkout"));
        checkoutTitle.setVisibility(View.VISIBLE);
        final TextView checkoutMessage = findViewById(R.id.orderDetailLabelCheckoutMessage);
        HomeLayoutBuilder.setStyledText(checkoutMessage, detailResponse.data.checkout_data.message);
        checkoutMessage.setVisibility(View.VISIBLE);
        LinearLayout paymentsContainer = findViewById(R.id.orderDetailPaymentsContainer);
        for (PaymentCore.Payment payment : detailResponse.data.checkout_data.payments) {
            CardView paymentView = (CardView) getLayoutInflater().inflate(R.layout.payment, paymentsContainer, false);
            paymentView.setOnClickListener(v -> ToolsCore.openLink(OrderDetailActivity.this, payment.url, detailResponse.data.checkout_data.payment_type, Tr.trans("Payment")));
            TextView labelName = paymentView.findViewById(R.id.paymentLabelName);
            labelName.setText(payment.text);
            labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            TextView labelArrow = paymentView.findViewById(R.id.paymentLabelArrow);
            // The arrow glyph follows the layout direction: an is_rtl of 1 picks the first string,
            // and any other value the second.
            labelArrow.setText(G.getLocalization().is_rtl == 1 ? "\uE80E" : "\uE80F");
            labelArrow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            ImageView imageView = paymentView.findViewById(R.id.paymentImageView);
            // An image URL loads with the default icon as both placeholder and error image.
            // Without a URL, the default icon is set directly.
            if (!ToolsCore.isNullOrEmpty(payment.img)) {
                ImageLoader.loadImageWithPlaceholders(this, payment.img, imageView, R.mipmap.default_payment_icon, R.mipmap.default_payment_icon);
            } else {
                imageView.setImageResource(R.mipmap.default_payment_icon);
            }
            paymentsContainer.addView(paymentView);
        }
        paymentsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each product can yield up to two cards: one for its customized units and one for the rest.
     * Both use the same layout and header binder and differ only in the quantity and total passed.
     */
    private void bindProducts() {
        HomeLayoutBuilder.setHeadingText(findViewById(R.id.orderDetailLabelCart), Tr.trans("Shopping cart"));
        for (OrderDetailCore.Product product : detailResponse.data.products) {
            if (product.isCustomization()) {
                final CardView view = (CardView) inflater.inflate(R.layout.order_detail_product, productsContainer, false);
                bindProductHeader(view, product);
                ViewGroup customizationsContainer = view.findViewById(R.id.orderDetailProductCustomizationContainer);
                addCustomizations(customizationsContainer, product);
                bindProductQuantities(view, product, product.customization_total_quantity, product.customization_total_display);
                productsContainer.addView(view);
            }
            // Units not covered by customizations. For example, product_quantity 5 with
            // customization_total_quantity 2 gives a customized card showing 2 and a plain card
            // showing 3. If all 5 are customized, the difference is 0 and no plain card is added.
            int quantity = product.product_quantity - product.customization_total_quantity;
            if (quantity > 0) {
                final CardView view = (CardView) inflater.inflate(R.layout.order_detail_product, productsContainer, false);
                // The plain card hides the customization container, since nothing is added to it.
                view.findViewById(R.id.orderDetailProductCustomizationContainer).setVisibility(View.GONE);
                bindProductHeader(view, product);
                bindProductQuantities(view, product, quantity, product.total_display);
                productsContainer.addView(view);
            }
        }
    }

    /**
     * A null or empty list hides the whole discounts section. Otherwise each discount adds a
     * read-only row with its name and value.
     */
    private void bindDiscounts() {
        if (detailResponse.data.discounts == null || detailResponse.data.discounts.size() == 0) {
            findViewById(R.id.orderDetailDiscountsContainer).setVisibility(View.GONE);
            return;
        }
        HomeLayoutBuilder.setHeadingText(findViewById(R.id.orderDetailLabelDiscountsHeading), Tr.trans("Vouchers"));
        ViewGroup container = findViewById(R.id.orderDetailDiscountsInnerContainer);
        for (OrderDetailCore.Discount discount : detailResponse.data.discounts) {
            ConstraintLayout view = (ConstraintLayout) getLayoutInflater().inflate(R.layout.cart_discount_readonly, container, false);
            HomeLayoutBuilder.setStyledText(view.findViewById(R.id.cartDiscountLabelName), discount.name);
            HomeLayoutBuilder.setStyledText(view.findViewById(R.id.cartDiscountLabelPrice), discount.value);
            container.addView(view);
        }
    }

    /**
     * The rows for products without tax, discounts and wrapping appear only when their display
     * string is non-empty, and their label and value are hidden together. Products, shipping and
     * the grand total are always filled.
     */
    private void bindTotals() {
        if (!ToolsCore.isNullOrEmpty(detailResponse.data.total_products_no_tax_display)) {
            HomeLayoutBuilder.setStyledText(totalProductsNoTaxLabel, detailResponse.data.total_products_no_tax_label);
            HomeLayoutBuilder.setStyledText(totalProductsNoTaxDisplay, detailResponse.data.total_products_no_tax_display);
        } else {
            totalProductsNoTaxLabel.setVisibility(View.GONE);
            totalProductsNoTaxDisplay.setVisibility(View.GONE);
        }
        HomeLayoutBuilder.setStyledText(totalProductsLabel, detailResponse.data.total_products_label);
        HomeLayoutBuilder.setStyledText(totalProductsDisplay, detailResponse.data.total_products_display);
        if (!ToolsCore.isNullOrEmpty(detailResponse.data.total_discounts_display)) {
            HomeLayoutBuilder.setStyledText(totalDiscountsLabel, detailResponse.data.total_discounts_label);
            HomeLayoutBuilder.setStyledText(totalDiscountsDisplay, detailResponse.data.total_discounts_display);
        } else {
            totalDiscountsLabel.setVisibility(View.GONE);
            totalDiscountsDisplay.setVisibility(View.GONE);
        }
        if (!ToolsCore.isNullOrEmpty(detailResponse.data.total_wrapping_display)) {
            HomeLayoutBuilder.setStyledText(totalWrappingLabel, detailResponse.data.total_wrapping_label);
            HomeLayoutBuilder.setStyledText(totalWrappingDisplay, detailResponse.data.total_wrapping_display);
        } else {
            totalWrappingLabel.setVisibility(View.GONE);
            totalWrappingDisplay.setVisibility(View.GONE);
        }
        HomeLayoutBuilder.setStyledText(totalShippingLabel, detailResponse.data.total_shipping_label);
        HomeLayoutBuilder.setStyledText(totalShippingDisplay, detailResponse.data.total_shipping_display);
        HomeLayoutBuilder.setStyledText(totalLabel, detailResponse.data.total_price_label);
        HomeLayoutBuilder.setStyledText(totalDisplay, detailResponse.data.total_price_display);
    }

    /**
     * Adds one view per shipment. A null or empty list hides the container, including its heading.
     */
    private void bindCarriers() {
        ViewGroup carriersContainer = findViewById(R.id.orderDetailCarriersContainer);
        if (detailResponse.data.carriers == null || detailResponse.data.carriers.size() == 0) {
            carriersContainer.setVisibility(View.GONE);
            return;
        }
        HomeLayoutBuilder.setHeadingText(findViewById(R.id.orderDetailLabelShippingHistory), Tr.trans("Shipping history"));
        for (OrderDetailCore.Shipping shipping : detailResponse.data.carriers) {
            View view = inflater.inflate(R.layout.order_detail_carrier, carriersContainer, false);
            // The carrier layout reuses the message view ids. The view found by the message id
            // holds the translated "Date" caption next to the date value.
            TextView nameLabel = view.findViewById(R.id.orderDetailMessageLabelName);
            TextView messageLabel = view.findViewById(R.id.orderDetailMessageLabelMessage);
            TextView dateLabel = view.findViewById(R.id.orderDetailMessageLabelDateAdd);
            TextView weightLabel = view.findViewById(R.id.orderDetailCarrierLabelWeightLabel);
            TextView weightValue = view.findViewById(R.id.orderDetailCarrierLabelWeight);
            TextView costLabel = view.findViewById(R.id.orderDetailCarrierLabelShippingCostLabel);
            TextView costValue = view.findViewById(R.id.orderDetailCarrierLabelShippingCost);
            TextView trackingNumberLabel = view.findViewById(R.id.orderDetailCarrierLabelTrackingNumberLabel);
            TextView trackingNumberValue = view.findViewById(R.id.orderDetailCarrierLabelTrackingNumber);
            HomeLayoutBuilder.setStyledText(nameLabel, shipping.carrier_name);
            HomeLayoutBuilder.setStyledText(messageLabel, Tr.trans("Date"));
            HomeLayoutBuilder.setStyledText(dateLabel, shipping.date_add_display);
            HomeLayoutBuilder.setStyledText(weightLabel, Tr.trans("Weight"));
            HomeLayoutBuilder.setStyledText(weightValue, shipping.weight_display);
            HomeLayoutBuilder.setStyledText(costLabel, Tr.trans("Shipping cost"));
            HomeLayoutBuilder.setStyledText(costValue, shipping.shipping_cost_display);
            // Without a tracking number, both tracking views are hidden and no click handler is
            // set.
            if (ToolsCore.isNullOrEmpty(shipping.tracking_number)) {
                trackingNumberLabel.setVisibility(View.GONE);
                trackingNumberValue.setVisibility(View.GONE);
            } else {
                HomeLayoutBuilder.setStyledText(trackingNumberLabel, Tr.trans("Tracking number"));
                String[] items;
                // With no tracking URL, the number shows as plain text and the dialog offers only
                // the copy option. With a URL, the number is underlined and three options are
                // offered.
                if (ToolsCore.isNullOrEmpty(shipping.tracking_url)) {
                    HomeLayoutBuilder.setStyledText(trackingNumberValue, shipping.tracking_number);
                    items = new String[]{Tr.trans("Copy tracking number")};
                } else {
                    items = new String[]{Tr.trans("Copy tracking number"), Tr.trans("Copy tracking link"), Tr.trans("Open tracking link")};
                    final SpannableString spannableString = new SpannableString(shipping.tracking_number);
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                    trackingNumberValue.setText(spannableString);
                }
                final String[] finalItems = items;
                trackingNumberValue.setOnClickListener(v -> {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
                    // The option index follows the items array: 0 copies the number, 1 copies the
                    // URL, and 2 opens the URL without copying. When only one item exists, the
                    // else branch can't be reached, so an absent URL is never copied or opened.
                    builder.setItems(finalItems, (dialogInterface, option) -> {
                        String clipboardText;
                        if (option == 0) {
                            clipboardText = shipping.tracking_number;
                        } else {
                            clipboardText = shipping.tracking_url;
                            if (option != 1) {
                                ToolsCore.openLink(OrderDetailActivity.this, clipboardText, 0, null);
                                return;
                            }
                        }
                        ToolsCore.copyToClipboard(OrderDetailActivity.this, clipboardText);
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
            carriersContainer.addView(view);
        }
    }

    /**
     * The heading is set before the empty check, so it is filled even when the container is then
     * hidden.
     */
    private void bindMessages() {
        HomeLayoutBuilder.setHeadingText(findViewById(R.id.orderDetailLabelMessages), Tr.trans("Messages"));
        if (detailResponse.data.messages == null || detailResponse.data.messages.size() == 0) {
            messagesContainer.setVisibility(View.GONE);
            return;
        }
        for (OrderDetailCore.Message message : detailResponse.data.messages) {
            messagesContainer.addView(createMessageView(message));
        }
    }

    /**
     * Assigns productSpinner and messageInput, which sendOrderMessage reads. The send button is
     * wired in this same method, so it can't be clicked before they exist.
     */
    private void bindMessageForm() {
        final TextView formTitle = findViewById(R.id.orderDetailMessageFormLabelAddMessage);
        final TextView productLabel = findViewById(R.id.orderDetailMessageFormLabelProduct);
        productSpinner = findViewById(R.id.orderDetailMessageFormSpinnerProducts);
        messageInput = findViewById(R.id.orderDetailMessageFormTextBoxMessage);
        CustomButton sendButton = findViewById(R.id.orderDetailMessageFormButtonSend);
        HomeLayoutBuilder.setStyledText(formTitle, Tr.trans("If you would like to add a comment about your order, please write it in the field below."));
        HomeLayoutBuilder.setStyledText(productLabel, Tr.trans("Product"));
        // Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        // Row 0 is the "None" entry mapped to id 0. Products follow from position 1 in list order,
        // so adapter rows and productIdsByPosition keys stay aligned.
        adapter.add(Tr.trans("None"));
        productIdsByPosition.put(0, 0);
        int currentPosition = 1;
        for (OrderDetailCore.Product product : detailResponse.data.products) {
            adapter.add(product.name);
            productIdsByPosition.put(currentPosition, product.id_product);
            currentPosition++;
        }
        productSpinner.setAdapter(adapter);
        // Button
        sendButton.setText(Tr.trans("Send message"));
        HomeLayoutBuilder.styleMainButton(sendButton, true);
        sendButton.setOnClickListener(view -> sendOrderMessage());
    }

    private void bindHistory() {
        if (detailResponse.data.history == null || detailResponse.data.history.size() == 0) {
            findViewById(R.id.orderDetailHistoryContainer).setVisibility(View.GONE);
            return;
        }
        // Adds one TableRow per history entry, holding the date and then the status. A null or
        // empty list hides the history container.
        TextView historyTitle = findViewById(R.id.orderDetailLabelHistoryTitle);
        TextView dateTitle = findViewById(R.id.orderDetailLabelDateLabel);
        TextView statusTitle = findViewById(R.id.orderDetailLabelStatusLabel);
        TableLayout historyTable = findViewById(R.id.orderDetailTableHistory);
        HomeLayoutBuilder.setHeadingText(historyTitle, detailResponse.data.history_title);
        HomeLayoutBuilder.setStyledText(dateTitle, Tr.trans("Date"));
        HomeLayoutBuilder.setStyledText(statusTitle, Tr.trans("Status"));
        // A single LayoutParams instance is shared by every cell. It gives each cell a top and
        // start margin of the 8dp value that onCreate converted to pixels.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.setMargins(0, margin, 0, 0);
        layoutParams.setMarginStart(margin);
        for (OrderDetailCore.History history : detailResponse.data.history) {
            TextView dateLabel = new TextView(this);
            dateLabel.setTypeface(typeface);
            dateLabel.setLayoutParams(layoutParams);
            HomeLayoutBuilder.setStyledText(dateLabel, history.date_add_display);
            TextView statusLabel = new TextView(this);
            statusLabel.setTypeface(typeface);
            statusLabel.setPadding(ToolsCore.dpToPx(4), ToolsCore.dpToPx(2), ToolsCore.dpToPx(4), ToolsCore.dpToPx(2));
            statusLabel.setLayoutParams(layoutParams);
            statusLabel.setText(history.state);
            // Each status label takes its background and text colors from that entry's own state
            // colors, so states can be told apart by color.
            statusLabel.setBackground(HomeLayoutBuilder.createBackground(history.state_color_bg));
            statusLabel.setTextColor(ToolsCore.fromHtml(history.state_color_fg));
            TableRow row = new TableRow(this);
            row.addView(dateLabel);
            row.addView(statusLabel);
            historyTable.addView(row);
        }
    }

    private void bindRecyclable() {
        // An empty recyclable text hides its container; otherwise the text and its icon color are
        // set.
        if (ToolsCore.isNullOrEmpty(detailResponse.data.recyclable)) {
            findViewById(R.id.orderDetailAddressRecyclableContainer).setVisibility(View.GONE);
        } else {
            TextView recyclableLabel = findViewById(R.id.orderDetailLabelRecyclable);
            HomeLayoutBuilder.setStyledText(recyclableLabel, detailResponse.data.recyclable);
            HomeLayoutBuilder.applyDefaultTextColor(findViewById(R.id.orderDetailLabelRecyclableIcon));
        }
    }

    private void bindGift() {
        // An empty gift text hides its container; otherwise the text and its icon color are set.
        if (ToolsCore.isNullOrEmpty(detailResponse.data.gift_display)) {
            findViewById(R.id.orderDetailAddressGiftContainer).setVisibility(View.GONE);
        } else {
            TextView giftLabel = findViewById(R.id.orderDetailLabelGift);
            HomeLayoutBuilder.setStyledText(giftLabel, detailResponse.data.gift_display);
            HomeLayoutBuilder.applyDefaultTextColor(findViewById(R.id.orderDetailLabelGiftIcon));
        }
    }

    private void bindReorderButton() {
        // Only a reordering_allowed of 0 hides the button; any other value shows it. The trailing
        // glyph is chosen by the RTL flag.
        if (detailResponse.data.reordering_allowed == 0) {
            reorderButton.setVisibility(View.GONE);
            return;
        }
        reorderButton.setTexts(Tr.trans("Reorder"), G.getLocalization().is_rtl == 1 ? "\uE817" : "\uE819");
        HomeLayoutBuilder.styleMainButton(reorderButton, true);
        reorderButton.setOnClickListener(view -> reorder());
    }
    //endregion

    //region Setup
    private Typeface typeface = null;
    /**
     * Pixel size of the 8dp margin computed in onCreate and used by bindHistory for table cells.
     * typeface starts null and is loaded in onCreate before binding.
     */
    private int margin;

    /**
     * Without a response or its data, the activity closes before inflating anything. typeface,
     * margin and inflater are assigned before bindAll because its binders read them; moving them
     * after bindAll would leave them null or zero during binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (detailResponse == null || detailResponse.data == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_order_detail);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Order detail"));
        bindViews();
        typeface = HomeLayoutBuilder.loadFont(this);
        margin = ToolsCore.dpToPx(8);
        inflater = getLayoutInflater();
        bindAll();
    }

    /**
     * A false result from the base handler is passed on without dispatching. Otherwise the action
     * string picks the reply handler; any other action is ignored but still reported as handled by
     * returning true.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) return false;
        switch (action) {
            case "reorder":
                onReorderResponse(content);
                break;
            case "add_message_to_order":
                onAddMessageResponse(content);
                break;
        }
        return true;
    }
    //endregion
}
