/*
 * Shows the shopping cart as the first checkout step and lets the user change it. A cart reply is
 * kept in the static cartResponse, which every instance shares, and renderCart draws it into
 * product cards, discounts, vouchers, warnings and totals. onCreate draws a cached reply if there
 * is one, or else calls loadCart. Each user action (a quantity change, removing a product or
 * voucher, adding a voucher) sends a request through sendCartRequest, and handleResponse routes
 * the reply by action name, so a successful cart reply replaces cartResponse and redraws
 * everything. The advance button asks for addresses, whose reply is handed to OrderStep3Activity
 * through its static field, or opens login first.
 */
package ir.torravel.prestashop.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.HashMap;

public class OrderStep1Activity extends ApiActivity {
    /**
     * Shared by all instances and read by the drawing methods below, so it must be non-null before
     * renderCart runs. Only error-free replies are stored here, and onCreate draws it directly
     * instead of loading when it is already set.
     */
    public static OrderCore.GetCartResponse cartResponse;

    /**
     * These spacings are converted from dp once, when the class loads. marginSpacing is the top
     * margin of customization boxes, and paddingSpacing and verticalPadding pad warnings,
     * customization boxes and quantity rows.
     */
    private static final int marginSpacing = ToolsCore.dpToPx(8);
    private static final int paddingSpacing = ToolsCore.dpToPx(8);
    private static final int verticalPadding = ToolsCore.dpToPx(4);

    private TextView staticBottomLabel;
    private TextView staticTopLabel;
    private LinearLayout discountsContainer;
    private LinearLayout productsContainer;
    private LinearLayout warningsContainer;
    private LinearLayout offersContainer;
    private EditText discountNameInput;
    private CustomButton addDiscountButton;
    private Button advanceButton;
    private View discountsView;
    private View vouchersView;
    private ScrollView scrollView;
    private LinearLayout mainContainer;
    private ViewGroup bodyView;
    private TextView vouchersLabel;
    private TextView offersLabel;
    private LinearLayout bottomContainer;
    private CheckBox allowSeparatePackageCheckBox;
    private CustomButton restrictionButton;

    private TextView totalProductsLabel;
    private TextView totalProductsDisplay;
    private TextView totalWrappingLabel;
    private TextView totalWrappingDisplay;
    private TextView totalShippingLabel;
    private TextView totalShippingDisplay;
    private TextView totalDiscountsLabel;
    private TextView totalDiscountsDisplay;
    private TextView totalBenefitLabel;
    private TextView totalBenefitDisplay;
    private TextView subTotalLabel;
    private TextView subTotalDisplay;
    private TextView taxLabel;
    private TextView taxDisplay;
    private TextView totalLabel;
    private TextView totalDisplay;

    /**
     * Loaded in onCreate before initViews. Text views built in code (warnings, customization
     * texts) and the separate-package checkbox take it, so it stays null if those run earlier.
     */
    private Typeface typeface = null;

    /**
     * Colors come from the configuration in both states, so the disabled look is not left to the
     * platform default. renderCart calls this with false in catalog mode or when the cart carries
     * a warning.
     */
    private void setAdvanceEnabled(boolean enabled) {
        advanceButton.setEnabled(enabled);
        if (enabled) {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    /**
     * Fills the static parts of one card for a product or gift: cover, name, reference,
     * attributes, availability, unit price, old price and reduction. Each optional field that is
     * empty hides its view or container, so a product with no old price shows no struck-through
     * row.
     */
    private void bindProductView(ProductCore.CartProduct cartProduct, View view) {
        ImageView imageView = view.findViewById(R.id.cartProductCover);
        // The configuration maps the key small to an image type name, and the cover map is keyed
        // by that name. With no matching entry the image call is skipped and the view keeps what
        // the layout gives it.
        String type = G.getConfiguration().image_types.get("small");
        if (cartProduct.cover != null && cartProduct.cover.containsKey(type)) {
            ImageCore.Image image = cartProduct.cover.get(type);
            if (image != null) {
                ImageLoader.loadImageWithPlaceholder(this, image.url, imageView, R.drawable.placeholder);
                // The cover opens the product page only when the reply marks covers as clickable;
                // otherwise no listener is set.
                if (cartResponse.data.cover_clickable == 1) {
                    imageView.setOnClickListener(v -> openProductPage(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.name));
                }
            }
        }

        TextView textView = view.findViewById(R.id.cartProductLabelName);
        HomeLayoutBuilder.setStyledText(textView, cartProduct.name);
        textView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        TextView reference = view.findViewById(R.id.cartProductLabelReference);
        if (ToolsCore.isNullOrEmpty(cartProduct.reference)) {
            reference.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(reference, cartProduct.reference);
            reference.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        TextView textViewAttribute = view.findViewById(R.id.cartProductLabelAttributes);
        if (ToolsCore.isNullOrEmpty(cartProduct.attributes)) {
            textViewAttribute.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(textViewAttribute, cartProduct.attributes);
        }

        // Set to true only by one of the three known statuses. Any other status leaves the
        // availability container hidden, even if display text was set.
        boolean displayAvailability = false;

        TextView textViewAvailability = view.findViewById(R.id.cartProductLabelAvailability);
        if (!ToolsCore.isNullOrEmpty(cartProduct.availability_display)) {
            textViewAvailability.setText(cartProduct.availability_display);
            switch (cartProduct.availability_status) {
                case "in":
                    displayAvailability = true;
                    textViewAvailability.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.success_bg));
                    textViewAvailability.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "out":
                    displayAvailability = true;
                    textViewAvailability.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.danger_bg));
                    textViewAvailability.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "oos":
                    displayAvailability = true;
                    textViewAvailability.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.prebuy_bg));
                    textViewAvailability.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
            }
        }

        if (displayAvailability) {
            TextView textViewAvailabilityLabel = view.findViewById(R.id.cartProductLabelAvailabilityLabel);
            HomeLayoutBuilder.setStyledText(textViewAvailabilityLabel, Tr.trans("Availability"));
        } else {
            view.findViewById(R.id.cartProductAvailabilityContainer).setVisibility(View.GONE);
        }

        TextView textViewPriceLabel = view.findViewById(R.id.cartProductLabelPriceLabel);
        HomeLayoutBuilder.setStyledText(textViewPriceLabel, Tr.trans("Price"));

        TextView textViewPrice = view.findViewById(R.id.cartProductLabelPriceDisplay);
        textViewPrice.setText(cartProduct.price_display);
        // A price_display_is_special of 1 paints the reduced-price colors; any other value falls
        // back to the default text color.
        if (cartProduct.price_display_is_special == 1) {
            textViewPrice.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.reduced_price_bg));
            textViewPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduced_price_fg));
        } else {
            HomeLayoutBuilder.applyDefaultTextColor(textViewPrice);
        }

        if (ToolsCore.isNullOrEmpty(cartProduct.old_price_display)) {
            view.findViewById(R.id.cartProductOldPriceContainer).setVisibility(View.GONE);
        } else {
            TextView textViewOldPrice = view.findViewById(R.id.cartProductLabelOldPriceDisplay);
            textViewOldPrice.setText(cartProduct.old_price_display);
            textViewOldPrice.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.old_price_bg));
            textViewOldPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            // Adds the strike-through flag to the existing paint flags instead of replacing them.
            textViewOldPrice.setPaintFlags(textViewOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (ToolsCore.isNullOrEmpty(cartProduct.reduction_display)) {
            view.findViewById(R.id.cartProductReductionContainer).setVisibility(View.GONE);
        } else {
            TextView textViewReductionLabel = view.findViewById(R.id.cartProductLabelReductionLabel);
            HomeLayoutBuilder.setStyledText(textViewReductionLabel, Tr.trans("Discount"));

            TextView textViewReductionDisplay = view.findViewById(R.id.cartProductLabelReductionDisplay);
            textViewReductionDisplay.setText(cartProduct.reduction_display);
            textViewReductionDisplay.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.reduction_bg));
            textViewReductionDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        }
    }

    /**
     * Fills the quantity and total row at the bottom of a card. A quantity of zero hides the
     * quantity pair, and so does hide_qty equal to 1; showProducts passes zero for plain products
     * and gifts.
     */
    private void bindProductTotals(View view, int quantity, String totalDisplay) {
        TextView textViewQuantityLabel = view.findViewById(R.id.cartProductLabelQuantityLabel);
        TextView textViewQuantity = view.findViewById(R.id.cartProductLabelQuantity);
        // Example: a customized product with quantity 3 and hide_qty 0 shows Quantity 3 here,
        // while a plain product passes 0 and shows only the total.
        if (quantity > 0 && cartResponse.data.hide_qty == 0) {
            HomeLayoutBuilder.setStyledText(textViewQuantityLabel, Tr.trans("Quantity"));
            HomeLayoutBuilder.setStyledText(textViewQuantity, ToolsCore.displayDigits(String.valueOf(quantity)));
        } else {
            textViewQuantityLabel.setVisibility(View.GONE);
            textViewQuantity.setVisibility(View.GONE);
        }

        TextView textViewTotalLabel = view.findViewById(R.id.cartProductLabelTotalLabel);
        textViewTotalLabel.setText(Tr.trans("Total"));
        textViewTotalLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
        textViewTotalLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));

        TextView textViewTotal = view.findViewById(R.id.cartProductLabelTotal);
        textViewTotal.setText(totalDisplay);
        textViewTotal.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
        textViewTotal.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
    }

    /**
     * Asks first. Only the yes button sends delete_discount, with the rule id under the
     * deleteDiscount key, and handleCartResponse redraws from the reply.
     */
    private void confirmRemoveDiscount(int idCartRule) {
        ToolsCore.showDialogYesNo(this, Tr.trans("Remove cart rule?"), (dialogInterface, i) -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("deleteDiscount", String.valueOf(idCartRule));
            sendCartRequest("delete_discount", params);
        });
    }

    /**
     * Adds one offer row to offersContainer. Its button only copies the voucher code into the
     * input field; the user still submits it with the OK button, which runs addDiscount.
     */
    private void addHighlightedVoucher(OrderCore.CartRule discount) {
        View view = getLayoutInflater().inflate(R.layout.cart_highlight_voucher, offersContainer, false);

        TextView textView = view.findViewById(R.id.cartHighlightVoucherLabel);
        CustomButton button = view.findViewById(R.id.cartHighlightVoucherButton);

        HomeLayoutBuilder.setStyledText(textView, discount.name);
        textView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        button.setText(Tr.trans("Insert code"));
        HomeLayoutBuilder.styleMainButton(button, true);

        button.setOnClickListener(v -> discountNameInput.setText(discount.code));

        offersContainer.addView(view);
    }

    /**
     * Each of the eight summary rows pairs a label with a display string from the reply, and
     * bindSummaryRow decides for each row whether it is shown.
     */
    private void showCartTotals() {
        bindSummaryRow(totalProductsLabel, totalProductsDisplay, cartResponse.data.total_products_label, cartResponse.data.total_products_display);
        bindSummaryRow(totalWrappingLabel, totalWrappingDisplay, cartResponse.data.total_wrapping_label, cartResponse.data.total_wrapping_display);
        bindSummaryRow(totalShippingLabel, totalShippingDisplay, cartResponse.data.total_shipping_label, cartResponse.data.total_shipping_display);
        bindSummaryRow(totalDiscountsLabel, totalDiscountsDisplay, cartResponse.data.total_discounts_label, cartResponse.data.total_discounts_display);
        bindSummaryRow(totalBenefitLabel, totalBenefitDisplay, cartResponse.data.total_profit_label, cartResponse.data.total_profit_display);
        bindSummaryRow(subTotalLabel, subTotalDisplay, cartResponse.data.sub_total_label, cartResponse.data.sub_total_display);
        bindSummaryRow(taxLabel, taxDisplay, cartResponse.data.total_tax_label, cartResponse.data.total_tax_display);
        bindSummaryRow(totalLabel, totalDisplay, cartResponse.data.total_price_label, cartResponse.data.total_price_display);
    }

    /**
     * The value decides visibility: an empty value hides both views, while an empty label hides
     * only the label. Visibility is set both ways because renderCart can run again on the same
     * views, so a row hidden by one reply must show again for a later one.
     */
    private void bindSummaryRow(TextView labelView, TextView displayView, String label, String value) {
        if (ToolsCore.isNullOrEmpty(value)) {
            displayView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);
            return;
        }

        HomeLayoutBuilder.setStyledText(displayView, value);
        displayView.setVisibility(View.VISIBLE);

        if (ToolsCore.isNullOrEmpty(label)) {
            labelView.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(labelView, label);
            labelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends one row per cart rule. clearContainers empties discountsContainer beforehand, so
     * rows from a previous reply do not pile up.
     */
    private void showDiscounts() {
        for (OrderCore.CartRule cartRule : cartResponse.data.discounts) {
            ConstraintLayout constraintLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.cart_discount, discountsContainer, false);

            TextView name = constraintLayout.findViewById(R.id.cartDiscountLabelName);
            HomeLayoutBuilder.setStyledText(name, cartRule.name);
            name.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            TextView price = constraintLayout.findViewById(R.id.cartDiscountLabelPrice);
            HomeLayoutBuilder.setStyledText(price, cartRule.price_display);

            CustomButton button = constraintLayout.findViewById(R.id.cartDiscountButtonDelete);
            if (cartRule.deletable == 1) {
                button.setText(Tr.trans("Delete voucher"));
                HomeLayoutBuilder.styleMainButton(button, true);
                button.setOnClickListener(v -> confirmRemoveDiscount(cartRule.id_cart_rule));
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the row.
                button.setVisibility(View.INVISIBLE);
            }

            discountsContainer.addView(constraintLayout);
        }
    }

    /**
     * Whitespace-only text counts as no loyalty text and hides the card. Otherwise the card is
     * shown, with the text and the symbol in their configured colors.
     */
    private void showLoyalty() {
        View loyaltyCard = findViewById(R.id.loyaltyCardView);
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.loyalty)) {
            loyaltyCard.setVisibility(View.GONE);
            return;
        }

        TextView loyaltyText = findViewById(R.id.loyaltyText);
        loyaltyText.setText(cartResponse.data.loyalty);
        loyaltyText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_text_fg));

        TextView loyaltySymbol = findViewById(R.id.loyaltySymbol);
        loyaltySymbol.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_symbol_fg));

        loyaltyCard.setVisibility(View.VISIBLE);
    }

    /**
     * A blank or whitespace-only message hides its label. Otherwise
     * HomeLayoutBuilder.replaceTextWithStyledWebView is given the label and the message text.
     */
    private void showStaticMessages() {
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_top_1)) {
            staticTopLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticTopLabel, cartResponse.data.static_top_1);
        }

        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_bottom_1)) {
            staticBottomLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticBottomLabel, cartResponse.data.static_bottom_1);
        }
    }

    /**
     * initViews inflates vouchersView detached, so it is in mainContainer only after this runs.
     * Removing it first keeps a second render from adding a view that already has a parent, which
     * Android rejects, and makes the indexes below count only the other children.
     */
    private void placeVouchers() {
        if (mainContainer.indexOfChild(vouchersView) != -1) {
            mainContainer.removeView(vouchersView);
        }

        // 0: before the products, 1: after the products, otherwise after the discounts
        int index;
        // Example: with productsContainer at child index 2, position 0 inserts at 2 and pushes the
        // products to 3, position 1 inserts at 3, and any other value goes right after
        // discountsView.
        switch (cartResponse.data.voucher_position) {
            case 0:
                index = mainContainer.indexOfChild(productsContainer);
                break;
            case 1:
                index = mainContainer.indexOfChild(productsContainer) + 1;
                break;
            default:
                index = mainContainer.indexOfChild(discountsView) + 1;
                break;
        }
        mainContainer.addView(vouchersView, index);
    }

    /**
     * A voucher_allowed of 1 shows the voucher block. Highlighted vouchers without a code are
     * skipped, but the offers label still shows whenever the list is non-empty.
     */
    private void showVouchers() {
        if (cartResponse.data.voucher_allowed == 1) {
            HomeLayoutBuilder.setStyledText(vouchersLabel, Tr.trans("Vouchers"));
            addDiscountButton.setText(Tr.trans("OK"));

            if (cartResponse.data.highlighted_vouchers != null && cartResponse.data.highlighted_vouchers.size() > 0) {
                HomeLayoutBuilder.setStyledText(offersLabel, Tr.trans("Take advantage of our exclusive offers:"));
                for (OrderCore.CartRule discount : cartResponse.data.highlighted_vouchers) {
                    if (ToolsCore.isNullOrEmpty(discount.code)) continue;

                    addHighlightedVoucher(discount);
                }

                offersLabel.setVisibility(View.VISIBLE);
            } else {
                offersLabel.setVisibility(View.GONE);
            }

            vouchersView.setVisibility(View.VISIBLE);
        } else {
            vouchersView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one styled text view per non-empty warning. clearContainers empties warningsContainer
     * first, so each render starts with no warnings.
     */
    private void showWarnings() {
        if (cartResponse.data.warnings != null && cartResponse.data.warnings.size() > 0) {
            for (String warning : cartResponse.data.warnings) {
                if (ToolsCore.isNullOrEmpty(warning)) continue;

                TextView textView = new TextView(this);
                textView.setText(warning);
                textView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
                textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
                textView.setPadding(paddingSpacing, verticalPadding, paddingSpacing, verticalPadding);
                textView.setTypeface(typeface);
                warningsContainer.addView(textView);
            }

            warningsContainer.setVisibility(View.VISIBLE);
        } else {
            warningsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * renderCart runs on the same views after every successful cart reply, and each show method
     * appends children, so without this step every update would duplicate rows. The summary rows
     * and fixed views are not cleared because they are overwritten in place.
     */
    private void clearContainers() {
        warningsContainer.removeAllViews();
        offersContainer.removeAllViews();
        discountsContainer.removeAllViews();
        productsContainer.removeAllViews();
    }

    /**
     * Width and height come from the configuration in dp, so all customization pictures share one
     * fixed size.
     */
    private void createCustomizationImageView(ViewGroup layout, String url) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width),
                ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height));
        imageView.setLayoutParams(layoutParams);
        ImageLoader.loadImage(this, url, imageView);
        layout.addView(imageView);
    }

    /**
     * ToolsCore.buildCustomizationFieldLabel joins the field name and value into one styled line.
     */
    private void createCustomizationTextView(ViewGroup layout, String name, String value) {
        TextView textView = new TextView(this);
        HomeLayoutBuilder.setStyledText(textView, ToolsCore.buildCustomizationFieldLabel(name, value));
        textView.setTypeface(typeface);
        layout.addView(textView);
    }

    /**
     * Builds the rounded box for one customization entry: pictures first, then text fields, with
     * each list skipped when null. showProducts adds the box to the inner container of the product
     * card that precedes it.
     */
    private ViewGroup createCustomizationLayout(ProductCore.CartProduct cartProduct) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        linearLayoutParams.setMargins(0, marginSpacing, 0, 0);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setBackground(HomeLayoutBuilder.createRoundedBackground(G.getConfiguration().colors.cart_customization_bg, 5));
        linearLayout.setPadding(paddingSpacing, paddingSpacing, paddingSpacing, paddingSpacing);

        if (cartProduct.picture != null) {
            for (CustomizationCore.CustomizationField customizationField : cartProduct.picture) {
                createCustomizationImageView(linearLayout, customizationField.url);
            }
        }

        if (cartProduct.text != null) {
            for (CustomizationCore.CustomizationField customizationField : cartProduct.text) {
                createCustomizationTextView(linearLayout, customizationField.name, customizationField.value);
            }
        }

        return linearLayout;
    }

    /**
     * Each new request replaces tag, so only the latest request's id is kept.
     */
    private void sendCartRequest(String operation, HashMap<String, String> extraValues) {
        // All cart-changing calls go through here. Each reply comes back to handleResponse under
        // its operation name, and add_to_cart, delete_from_cart, add_discount and delete_discount
        // all end in handleCartResponse.
        tag = RequestHelper.sendRequest(this, operation, extraValues);
    }

    /**
     * Confirms before removing. The four ids sent to identify the cart line are the same ones
     * updateProductQuantity sends.
     */
    private void confirmRemoveProduct(int idProduct, int idProductAttribute, int idAddressDelivery, int idCustomization) {
        ToolsCore.showDialogYesNo(this, Tr.trans("Remove product?"), (dialogInterface, i) -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("id_product", String.valueOf(idProduct));
            params.put("id_product_attribute", String.valueOf(idProductAttribute));
            params.put("id_address_delivery", String.valueOf(idAddressDelivery));
            params.put("id_customization", String.valueOf(idCustomization));
            sendCartRequest("delete_from_cart", params);
        });
    }

    /**
     * Request code 1 is used when addresses need a login, and code 2 comes from the empty-cart
     * login button. After RESULT_OK, onActivityResult retries the matching request.
     */
    private void openLoginForResult(int requestCode) {
        startActivityForResult(new Intent(OrderStep1Activity.this, LoginActivity.class), requestCode);
    }

    /**
     * Lets the user type a quantity for one cart line. It reuses the get_identity layout for a
     * label and a number field, prefilled with the current quantity and fully selected.
     */
    private void showQuantityDialog(ProductCore.CartProduct cartProduct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.get_identity, null);

        TextView title = dialogView.findViewById(R.id.getIdentityLabel);
        // Example: a minimal_quantity of 3 fills the format with 3 after displayDigits, while 0 or
        // 1 shows the plain Quantity title.
        HomeLayoutBuilder.setStyledText(title, cartProduct.minimal_quantity > 1 ? String.format(Tr.trans("Quantity (At least %s items)"), ToolsCore.displayDigits(String.valueOf(cartProduct.minimal_quantity))) : Tr.trans("Quantity"));

        final EditText editText = dialogView.findViewById(R.id.getIdentityEditText);
        editText.setText(String.valueOf(cartProduct.quantity));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        editText.selectAll();

        builder.setView(dialogView);

        // Only whole numbers above zero are sent, with op direct and the typed value. Empty text,
        // zero, negatives and numbers beyond int range are dropped without notice.
        builder.setPositiveButton(Tr.trans("OK"), (dialogInterface, i) -> {
            String value = editText.getText().toString();
            try {
                int newQuantity = Integer.parseInt(value);
                if (newQuantity > 0) {
                    updateProductQuantity(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.id_address_delivery, cartProduct.id_customization, "direct", newQuantity);
                }
            } catch (NumberFormatException ignored) {
            }
        });

        builder.setNegativeButton(Tr.trans("Cancel"), (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        HomeLayoutBuilder.showDialog(dialog, true);

        // The keyboard action closes the dialog before parsing, so an invalid entry also closes it
        // and returns false. A valid entry sends the same update as the OK button.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            dialog.dismiss();
            String value = editText.getText().toString();
            try {
                int newQuantity = Integer.parseInt(value);
                if (newQuantity > 0) {
                    updateProductQuantity(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.id_address_delivery, cartProduct.id_customization, "direct", newQuantity);
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
            return false;
        });
    }

    /**
     * Builds the controls for one cart line. It returns null when quantities are hidden and the
     * line cannot be deleted, since nothing would be left to show. With hide_qty 1 the result is a
     * lone delete button; otherwise it is the inflated row with minus, value, plus and delete.
     */
    private View createQuantityView(LinearLayout innerContainer, ProductCore.CartProduct cartProduct, boolean showTopMargin) {
        if (cartResponse.data.hide_qty == 1 && cartProduct.deletable == 0) {
            return null;
        }

        View view;
        CustomButton deleteButton;
        if (cartResponse.data.hide_qty == 1) {
            deleteButton = new CustomButton(this);
            // The use_delete_text branch below replaces this glyph string with a Delete caption.
            deleteButton.setTexts(null, "\ue807");
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(0, paddingSpacing, 0, 0);
            deleteButton.setLayoutParams(buttonParams);
            view = deleteButton;
        } else {
            view = getLayoutInflater().inflate(R.layout.cart_product_quantity, innerContainer, false);
            view.setPadding(0, paddingSpacing, 0, 0);

            TextView quantityLabel = view.findViewById(R.id.cartProductLabelSubQuantityLabel);
            TextView quantityValue = view.findViewById(R.id.cartProductLabelSubQuantity);
            CustomButton minusButton = view.findViewById(R.id.cartProductButtonMinus);
            CustomButton plusButton = view.findViewById(R.id.cartProductButtonPlus);
            deleteButton = view.findViewById(R.id.cartProductButtonDelete);

            HomeLayoutBuilder.setStyledText(quantityLabel, Tr.trans("Quantity"));

            HomeLayoutBuilder.styleTripleButton(plusButton, true);
            // Plus and minus send steps of 1 with op up or down; tapping the number opens
            // showQuantityDialog for a typed value.
            plusButton.setOnClickListener(v -> updateProductQuantity(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.id_address_delivery, cartProduct.id_customization, "up", 1));
            HomeLayoutBuilder.setStyledText(quantityValue, ToolsCore.displayDigits(String.valueOf(cartProduct.quantity)));
            quantityValue.setOnClickListener(v -> showQuantityDialog(cartProduct));

            // A quantity_reducible of 0 styles minus as inactive and disables it without a
            // listener, so the quantity cannot go down from this row.
            if (cartProduct.quantity_reducible == 0) {
                HomeLayoutBuilder.styleTripleButton(minusButton, false);
                minusButton.setEnabled(false);
            } else {
                HomeLayoutBuilder.styleTripleButton(minusButton, true);
                minusButton.setOnClickListener(v -> updateProductQuantity(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.id_address_delivery, cartProduct.id_customization, "down", 1));
            }
        }

        // The delete button comes from either branch above, so deletability is applied the same
        // way to both layouts.
        if (cartProduct.deletable == 0) {
            HomeLayoutBuilder.styleTripleButton(deleteButton, false);
            deleteButton.setEnabled(false);
        } else {
            HomeLayoutBuilder.styleTripleButton(deleteButton, true);
            deleteButton.setOnClickListener(v -> confirmRemoveProduct(cartProduct.id_product, cartProduct.id_product_attribute, cartProduct.id_address_delivery, cartProduct.id_customization));
        }

        // Switches the delete button to a text caption, with a wrap-content width so the word is
        // not held to the icon's size.
        if (cartResponse.data.use_delete_text == 1) {
            deleteButton.setTexts(Tr.trans("Delete"), null);
            deleteButton.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            deleteButton.setPadding(ToolsCore.dpToPx(4), 0, ToolsCore.dpToPx(4), 0);
        }

        return view;
    }

    /**
     * Walks the cart lines in order: a product entry starts a card, and the non-product entries
     * after it are its customizations. A card is added to productsContainer only at its last
     * entry, so its customization boxes are attached before it is shown. Example: for entries P1,
     * C1, C2, P2, nothing is added at P1 or C1. At C2, P1's totals are bound with P1's quantity
     * and P1's card is added. P2 then gets its own quantity controls and is added at the end.
     */
    private void showProducts() {
        View view = null;

        int max = cartResponse.data.products.size() - 1;
        boolean hasGifts = cartResponse.data.gifts != null && cartResponse.data.gifts.size() > 0;

        String totalDisplay = null;
        int quantity = 0;
        LinearLayout inner = null;

        for (int i = 0; i < cartResponse.data.products.size(); i++) {
            ProductCore.CartProduct cartProduct = cartResponse.data.products.get(i);

            // A product card is complete when the next entry is another product or the list ends
            boolean lastChildOfRoot = (i < max && cartResponse.data.products.get(i + 1).isProduct()) || (i == max && hasGifts);
            // The final entry always closes a card, whatever the test above gave.
            if (i == max) {
                lastChildOfRoot = true;
            }
            boolean isCustomization;
            if (cartProduct.isProduct()) {
                // The current product's quantity and total are kept so that its last customization
                // entry can show them on the card.
                quantity = cartProduct.quantity;
                totalDisplay = cartProduct.total_display;

                view = getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);
                inner = view.findViewById(R.id.cartProductInnerContainer);
                bindProductView(cartProduct, view);

                isCustomization = false;
            } else {
                ViewGroup customizationLayout = createCustomizationLayout(cartProduct);
                // A customization with no preceding product has no card and is dropped.
                if (inner != null) {
                    inner.addView(customizationLayout);

                    View subQuantityView = createQuantityView(inner, cartProduct, true);
                    if (subQuantityView != null) {
                        customizationLayout.addView(subQuantityView);
                    }
                }

                isCustomization = true;
            }

            if (lastChildOfRoot) {
                // A customized product shows its overall quantity in the totals row, while each
                // customization box carries its own controls.
                if (isCustomization) {
                    bindProductTotals(view, quantity, totalDisplay);
                } else {
                    // A plain product gets its controls inside the card and passes quantity 0, so
                    // the totals row shows only the price.
                    View quantityView = createQuantityView(inner, cartProduct, false);
                    if (quantityView != null) {
                        inner.addView(quantityView);
                    }

                    bindProductTotals(view, 0, cartProduct.total_display);
                }
                productsContainer.addView(view);
            }
        }

        // Gifts get cards with the product details and a total, but no quantity or delete
        // controls.
        if (hasGifts) {
            max = cartResponse.data.gifts.size() - 1;
            for (int i = 0; i < cartResponse.data.gifts.size(); i++) {
                ProductCore.CartProduct cartProduct = cartResponse.data.gifts.get(i);

                boolean lastChildOfRoot = i < max && cartResponse.data.gifts.get(i + 1).isProduct();
                if (i == max) {
                    lastChildOfRoot = true;
                }

                if (cartProduct.isProduct()) {
                    view = getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);
                    bindProductView(cartProduct, view);
                }

                if (lastChildOfRoot && view != null) {
                    bindProductTotals(view, 0, cartProduct.total_display);
                    productsContainer.addView(view);
                }
            }
        }
    }

    /**
     * Every quantity change, whether up, down or direct, goes out as add_to_cart with mod update.
     * qty carries 1 for up and down, and the typed number for direct.
     */
    private void updateProductQuantity(int idProduct, int idProductAttribute, int idAddressDelivery, int idCustomization, String operation, int qty) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(idProduct));
        params.put("id_product_attribute", String.valueOf(idProductAttribute));
        params.put("id_address_delivery", String.valueOf(idAddressDelivery));
        params.put("id_customization", String.valueOf(idCustomization));
        params.put("op", operation);
        params.put("qty", String.valueOf(qty));
        params.put("mod", "update");
        sendCartRequest("add_to_cart", params);
    }

    /**
     * Order matters: old rows are cleared and the vouchers view is repositioned before anything is
     * drawn. showEmptyState hides the content, so the empty-cart branch never shows the lists.
     */
    private void renderCart() {
        clearContainers();
        placeVouchers();

        bodyView.setVisibility(View.VISIBLE);

        if (cartResponse.data.noProducts()) {
            // The first warning becomes the empty-state text. The button reads Back when a
            // customer is shown and Login otherwise, and onMessageButtonClick acts on the same
            // test.
            showEmptyState(cartResponse.data.warnings.get(0), Tr.trans(G.hasCustomerDisplay() ? "Back" : "Login"), null);
        } else {
            advanceButton.setText(cartResponse.data.cart_advance_1);
            // Catalog mode or any warning keeps the advance button visible but disabled.
            if (cartResponse.data.ps_catalog_mode == 1 || cartResponse.data.hasWarning) {
                setAdvanceEnabled(false);
            } else {
                setAdvanceEnabled(true);
            }

            productsContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);

            // hideEmptyView also shows the scroll view and advance button again after an empty or
            // retry state hid them.
            hideEmptyView();
            showWarnings();
            setupRestriction();
            showStaticMessages();
            showCartTotals();
            showLoyalty();
            setupSeparatePackage();
            showVouchers();
            showProducts();
            if (cartResponse.data.hasDiscount()) {
                showDiscounts();
                discountsView.setVisibility(View.VISIBLE);
            } else {
                discountsView.setVisibility(View.GONE);
            }
            // The whole reply data is handed on last, after the views have been drawn.
            applyCartData(cartResponse.data);
        }
    }

    /**
     * Shows the restriction button only when a restriction is present and its action is
     * url_browser or url_app. Any other action, a missing restriction or any exception during
     * setup hides it.
     */
    private void setupRestriction() {
        try {
            boolean available;
            if (cartResponse.data.restriction == null || ToolsCore.isNullOrEmpty(cartResponse.data.restriction.action)) {
                available = false;
            } else {
                switch (cartResponse.data.restriction.action) {
                    case "url_browser":
                    case "url_app":
                        restrictionButton.setOnClickListener((v -> {
                            // The third argument is 1 for url_app and 0 for url_browser.
                            // restrictionLinkOpened makes onResume reload the cart when the user
                            // comes back.
                            ToolsCore.openLink(this, cartResponse.data.restriction.url, !cartResponse.data.restriction.action.equals("url_browser") ? 1 : 0, cartResponse.data.restriction.text, cartResponse.data.restriction.customer_centric == 1);
                            restrictionLinkOpened = true;
                        }));
                        available = true;
                        break;
                    default:
                        available = false;
                }
            }
            if (!available || cartResponse.data.restriction == null) {
                restrictionButton.setVisibility(View.GONE);
            } else {
                HomeLayoutBuilder.styleMainButton(restrictionButton, true);
                restrictionButton.setText(cartResponse.data.restriction.text);
                restrictionButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            restrictionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Case 0 either closes the screen or opens login, matching the Back or Login caption that
     * renderCart sets. Case 1 is the retry button and loads the cart again. Other states do
     * nothing.
     */
    private void onMessageButtonClick() {
        switch (emptyViewState) {
            case 0:
                if (G.hasCustomerDisplay()) {
                    finish();
                } else {
                    openLoginForResult(2);
                }
                break;
            case 1:
                loadCart();
                break;
        }
    }

    /**
     * When offline, shows the retry state without sending anything. Otherwise the body stays
     * hidden behind the progress bar until handleRefreshedCart hides the bar on reply.
     */
    private void loadCart() {
        if (RequestHelper.isNetworkUnavailable(this)) {
            showRetryState(Tr.trans("Please check your internet connection."));
        } else {
            hideEmptyView();
            showProgressBar();

            bodyView.setVisibility(View.GONE);
            tag = RequestHelper.sendRequest(this, "get_cart", null);
        }
    }

    /**
     * The separate-package choice is sent only while its checkbox is visible, which is when the
     * reply offered the option. The reply goes to handleAddressResponse.
     */
    private void requestAddresses() {
        HashMap<String, String> params = new HashMap<>();
        if (allowSeparatePackageCheckBox.getVisibility() == View.VISIBLE) {
            params.put("allow_separated_package", allowSeparatePackageCheckBox.isChecked() ? "1" : "0");
        }
        tag = RequestHelper.sendRequest(this, "get_addresses", params);
    }

    private void initViews() {
        // bindViews runs first so that emptyViewButton exists before its listener is set.
        bindViews();

        emptyViewButton.setOnClickListener(v -> onMessageButtonClick());

        scrollView = findViewById(R.id.orderStep1ScrollView);
        bodyView = findViewById(R.id.orderStep1Body);
        mainContainer = findViewById(R.id.orderStep1MainContainer);
        productsContainer = findViewById(R.id.orderStep1ProductsContainer);
        discountsView = findViewById(R.id.orderStep1DiscountsContainer);
        // Inflated without attaching, so it has no parent until placeVouchers inserts it. Its
        // children are looked up on vouchersView itself because the activity's findViewById cannot
        // reach a detached view.
        vouchersView = getLayoutInflater().inflate(R.layout.order_step_1_vouchers, mainContainer, false);
        offersContainer = vouchersView.findViewById(R.id.orderStep1OffersContainer);
        vouchersLabel = vouchersView.findViewById(R.id.orderStep1LabelVouchers);
        offersLabel = vouchersView.findViewById(R.id.orderStep1LabelOffers);
        staticTopLabel = findViewById(R.id.orderStep1LabelStaticTop1);
        staticBottomLabel = findViewById(R.id.orderStep1LabelStaticBottom1);
        discountNameInput = vouchersView.findViewById(R.id.orderStep1TextBoxDiscountName);

        restrictionButton = findViewById(R.id.orderStep1ButtonRestrictionAction);

        addDiscountButton = vouchersView.findViewById(R.id.orderStep1ButtonSubmitAddDiscount);
        addDiscountButton.setOnClickListener(v -> addDiscount());
        HomeLayoutBuilder.styleMainButton(addDiscountButton, true);

        advanceButton = findViewById(R.id.orderStep1ButtonAdvance);
        advanceButton.setOnClickListener(v -> requestAddresses());
        // Starts in the enabled colors; setAdvanceEnabled may change them once a cart is drawn.
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));

        allowSeparatePackageCheckBox = findViewById(R.id.orderStep1CheckBoxAllowSeparatePackage);

        warningsContainer = findViewById(R.id.orderStep1WarningsContainer);
        discountsContainer = findViewById(R.id.orderStep1DiscountsInnerContainer);

        bottomContainer = findViewById(R.id.orderStep1BottomContainer);

        totalProductsLabel = findViewById(R.id.cartSummaryLabelTotalProductsLabel);
        totalProductsDisplay = findViewById(R.id.cartSummaryLabelTotalProductsDisplay);
        totalWrappingLabel = findViewById(R.id.cartSummaryLabelTotalWrappingLabel);
        totalWrappingDisplay = findViewById(R.id.cartSummaryLabelTotalWrappingDisplay);
        totalShippingLabel = findViewById(R.id.cartSummaryLabelTotalShippingLabel);
        totalShippingDisplay = findViewById(R.id.cartSummaryLabelTotalShippingDisplay);
        totalDiscountsLabel = findViewById(R.id.cartSummaryLabelTotalDiscountsLabel);
        totalDiscountsDisplay = findViewById(R.id.cartSummaryLabelTotalDiscountsDisplay);
        totalBenefitLabel = findViewById(R.id.cartSummaryLabelTotalBenefitLabel);
        totalBenefitDisplay = findViewById(R.id.cartSummaryLabelTotalBenefitDisplay);
        subTotalLabel = findViewById(R.id.cartSummaryLabelSubTotalLabel);
        subTotalDisplay = findViewById(R.id.cartSummaryLabelSubTotalDisplay);
        taxLabel = findViewById(R.id.cartSummaryLabelTaxLabel);
        taxDisplay = findViewById(R.id.cartSummaryLabelTaxDisplay);
        totalLabel = findViewById(R.id.cartSummaryLabelTotalLabel);
        totalDisplay = findViewById(R.id.cartSummaryLabelTotalDisplay);
    }

    /**
     * Hides every content area for the empty and retry states. hideEmptyView brings back the
     * scroll view and advance button, and renderCart restores the rest.
     */
    private void hideContent() {
        vouchersView.setVisibility(View.GONE);
        productsContainer.setVisibility(View.GONE);
        discountsView.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        advanceButton.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * The checked state is set both ways from the reply, so a redraw never keeps a stale tick from
     * an earlier reply.
     */
    private void setupSeparatePackage() {
        if (cartResponse.data.show_option_allow_separate_package == 1) {
            allowSeparatePackageCheckBox.setText(cartResponse.data.allow_separated_package_label);
            if (cartResponse.data.allow_separated_package == 1) {
                allowSeparatePackageCheckBox.setChecked(true);
            } else {
                allowSeparatePackageCheckBox.setChecked(false);
            }
            allowSeparatePackageCheckBox.setVisibility(View.VISIBLE);
            allowSeparatePackageCheckBox.setTypeface(typeface);
        } else {
            allowSeparatePackageCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showEmptyState(String text, String buttonText, String buttonIcon) {
        // Any exception from the base call or from hideContent is ignored, leaving the screen as
        // far as it got.
        try {
            super.showEmptyState(text, buttonText, buttonIcon);
            hideContent();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only successful results reach the dispatch below. On failure, get_cart is the only
     * operation that shows an error here: the retry state, whose button loads the cart again.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) {
            switch (action) {
                case "get_cart":
                    showRetryState(Tr.trans("Operation failed."));
                    break;
            }
            return false;
        }

        // Action names are mapped to steps first. add_to_cart, delete_from_cart, add_discount and
        // delete_discount share one handler, and an unknown action keeps step -1, does nothing and
        // still returns true.
        int step = -1;
        switch (action) {
            case "add_to_cart":
                step = 0;
                break;
            case "delete_from_cart":
                step = 1;
                break;
            case "add_discount":
                step = 2;
                break;
            case "delete_discount":
                step = 3;
                break;
            case "get_addresses":
                step = 4;
                break;
            case "get_cart":
                step = 5;
                break;
        }

        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
                handleCartResponse(content);
                break;
            case 4:
                handleAddressResponse(content);
                break;
            case 5:
                handleRefreshedCart(content);
                break;
        }

        return true;
    }

    private void addDiscount() {
        // Leading and trailing spaces are trimmed. An empty code only moves focus back to the
        // field and sends nothing.
        String discountName = discountNameInput.getText().toString().trim();
        if (ToolsCore.isNullOrEmpty(discountName)) {
            discountNameInput.requestFocus();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("discount_name", discountName);
        sendCartRequest("add_discount", params);
    }

    /**
     * Only a reply without errors replaces the shared cartResponse, so the cart on screen and a
     * later onCreate keep the last good cart. Cookies are updated only on success, right before
     * drawing.
     */
    private void handleCartResponse(String data) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(data, OrderCore.GetCartResponse.class);
        if (response != null) {
            // Errors can sit on the outer reply or inside data. Both kinds are shown and leave the
            // current cart untouched, while a missing data block or an undecodable reply reports a
            // generic failure.
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (response.data.hasError) {
                    ToolsCore.displayErrors(this, response.data.errors);
                } else {
                    cartResponse = response;
                    CookieCore.update(cartResponse);
                    renderCart();
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * Handles get_cart replies started by loadCart or onActivityResult. Unlike handleCartResponse,
     * it hides the progress bar first, and on every error path it calls hideEmptyView before
     * showing the error.
     */
    private void handleRefreshedCart(String data) {
        hideProgressBar();
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(data, OrderCore.GetCartResponse.class);
        if (response != null) {
            if (response.hasError) {
                hideEmptyView();
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (response.data.hasError) {
                    hideEmptyView();
                    ToolsCore.displayErrors(this, response.data.errors);
                } else {
                    cartResponse = response;
                    CookieCore.update(cartResponse);
                    renderCart();
                }
            } else {
                hideEmptyView();
                ToolsCore.operationFailed();
            }
        } else {
            hideEmptyView();
            ToolsCore.operationFailed();
        }
    }

    /**
     * A reply without errors is handed to OrderStep3Activity through its static response field
     * before that screen starts. An error inside data opens LoginActivity with request code 1, and
     * onActivityResult asks for addresses again after a successful login.
     */
    private void handleAddressResponse(String data) {
        AddressCore.GetAddressesResponse addressesResponse = ToolsCore.jsonDecode(data, AddressCore.GetAddressesResponse.class);
        if (addressesResponse != null) {
            if (addressesResponse.hasError) {
                ToolsCore.displayErrors(this, addressesResponse.errors);
            } else if (addressesResponse.data != null) {
                if (addressesResponse.data.hasError) {
                    openLoginForResult(1);
                } else {
                    OrderStep3Activity.response = addressesResponse;
                    startActivity(new Intent(this, OrderStep3Activity.class));
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    @Override
    protected void hideEmptyView() {
        // Besides the base behavior, brings back the scroll view and advance button that
        // hideContent hid.
        super.hideEmptyView();

        advanceButton.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showRetryState(String text) {
        // Hides the cart content so the retry message is not shown beside an old cart.
        super.showRetryState(text);
        hideContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK do nothing. After login, code 1 asks for addresses again,
        // and code 2 reloads the cart without the progress bar and hidden body that loadCart sets
        // up.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 1:
                requestAddresses();
                break;
            case 2:
                tag = RequestHelper.sendRequest(this, "get_cart", null);
                break;
        }
    }

    /**
     * Set when the restriction link is opened and read by onResume, which reloads the cart on
     * return.
     */
    private boolean restrictionLinkOpened = false;

    /**
     * The locale is applied before the layout is set, and the typeface and views are ready before
     * any drawing. A cached cartResponse is drawn at once without a request; otherwise loadCart
     * fetches the cart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_order_step_1);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Your shopping cart"));
        typeface = HomeLayoutBuilder.loadFont(this);
        initViews();
        if (cartResponse == null) {
            loadCart();
        } else {
            renderCart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so only the first resume after opening the link
        // reloads the cart.
        if (restrictionLinkOpened) {
            restrictionLinkOpened = false;
            loadCart();
        }
    }
}
