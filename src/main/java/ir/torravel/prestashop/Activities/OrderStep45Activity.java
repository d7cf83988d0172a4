/*
 * Shows a read-only shopping-cart summary built from the static cartResponse, then asks the server
 * for payment methods and opens OrderStep5Activity with the result. onCreate restores cartResponse
 * and carrierKey from the saved bundle when they are null, looks up the views, then renderCart
 * fills warnings, static messages and loyalty, plus totals, product cards, vouchers, carrier and
 * addresses when the cart has products. The advance button sends a get_payment_methods request.
 * handleResponse routes its reply to handlePaymentMethodsResponse, which stores the result in
 * OrderStep5Activity.paymentResponse before starting that screen. cartResponse must be set before
 * this screen is created, otherwise it reports failure and finishes.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CarrierCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderStep45Activity extends ApiActivity {
    /**
     * Converted to pixels once, when the class loads. Warning rows use the large value for
     * horizontal and the small value for vertical padding; customization boxes use the large value
     * on all sides.
     */
    private static final int PADDING_LARGE = ToolsCore.dpToPx(8);
    private static final int PADDING_SMALL = ToolsCore.dpToPx(4);

    private TextView totalDisplay;
    private TextView staticTop45Label;
    private TextView staticBottom45Label;
    private Button advanceButton;
    private CardView discountsContainer;
    private LinearLayout warningsContainer;
    private LinearLayout productsContainer;
    private LinearLayout bottomContainer;
    private LinearLayout discountsInnerContainer;
    private CardView deliveryAddressCard;
    private CardView invoiceAddressCard;
    private TextView taxLabel;
    private TextView taxDisplay;
    private TextView vouchersLabel;
    private TextView subTotalLabel;
    private TextView subTotalDisplay;
    private TextView totalBenefitLabel;
    private TextView totalBenefitDisplay;
    private TextView totalDiscountsLabel;
    private TextView totalDiscountsDisplay;
    private TextView totalShippingLabel;
    private TextView totalShippingDisplay;
    private TextView totalWrappingLabel;
    private TextView totalWrappingDisplay;
    private TextView totalProductsLabel;
    private TextView totalProductsDisplay;
    private TextView totalLabel;

    /**
     * Loaded in onCreate and applied only to the TextViews built in code (warnings and
     * customization text). It is null until onCreate runs.
     */
    private Typeface typeface = null;

    /**
     * Held statically, so the cart reaches this screen without intent extras and is shared by
     * every instance. It is copied into the saved-state bundle and read back in onCreate.
     */
    static OrderCore.GetCartResponse cartResponse;
    /**
     * Sent as delivery_option with the payment-methods request, but only when it is non-empty.
     */
    static String carrierKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before the layout is inflated and before the translated toolbar
        // title is set.
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_order_step_45);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Shopping-cart summary"));
        typeface=HomeLayoutBuilder.loadFont(this);

        // Restores only fields that are still null, so a value already held in the static fields
        // wins over the saved copy. This covers the case where the statics were lost but the
        // bundle survived.
        if(savedInstanceState!=null){
            if(cartResponse==null){
                cartResponse=ToolsCore.jsonDecode(savedInstanceState.getString("response"),OrderCore.GetCartResponse.class);
            }
            if(carrierKey==null){
                carrierKey=savedInstanceState.getString("carrierKey");
            }
        }

        // Must run before renderCart, because every bind method reads the view fields assigned
        // here.
        findViews();
        renderCart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole cart is stored as JSON so onCreate can decode it back into a GetCartResponse.
        outState.putString("response",ToolsCore.jsonEncode(cartResponse));
        outState.putString("carrierKey",carrierKey);
    }

    /**
     * Looks up the views and sets the advance button's enabled colours. renderCart runs afterwards
     * and may replace those colours with the disabled pair, so these calls must stay ahead of it.
     */
    private void findViews() {
        advanceButton=findViewById(R.id.orderStep45ButtonAdvance);
        vouchersLabel=findViewById(R.id.orderStep45LabelVouchers);
        staticTop45Label=findViewById(R.id.orderStep45LabelStaticTop45);
        staticBottom45Label=findViewById(R.id.orderStep45LabelStaticBottom45);
        warningsContainer=findViewById(R.id.orderStep45WarningsContainer);
        productsContainer=findViewById(R.id.orderStep45ProductsContainer);
        discountsContainer=findViewById(R.id.orderStep45DiscountsContainer);
        discountsInnerContainer=findViewById(R.id.orderStep45DiscountsInnerContainer);
        bottomContainer=findViewById(R.id.orderStep45BottomContainer);
        deliveryAddressCard=findViewById(R.id.orderStep45AddressDelivery);
        invoiceAddressCard=findViewById(R.id.orderStep45AddressInvoice);

        // Tapping the button only sends the request; navigation happens later, when the reply
        // arrives.
        advanceButton.setOnClickListener(v -> requestPaymentMethods());

        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        totalProductsLabel=findViewById(R.id.cartSummaryLabelTotalProductsLabel);
        totalProductsDisplay=findViewById(R.id.cartSummaryLabelTotalProductsDisplay);
        totalWrappingLabel=findViewById(R.id.cartSummaryLabelTotalWrappingLabel);
        totalWrappingDisplay=findViewById(R.id.cartSummaryLabelTotalWrappingDisplay);
        totalShippingLabel=findViewById(R.id.cartSummaryLabelTotalShippingLabel);
        totalShippingDisplay=findViewById(R.id.cartSummaryLabelTotalShippingDisplay);
        totalDiscountsLabel=findViewById(R.id.cartSummaryLabelTotalDiscountsLabel);
        totalDiscountsDisplay=findViewById(R.id.cartSummaryLabelTotalDiscountsDisplay);
        totalBenefitLabel=findViewById(R.id.cartSummaryLabelTotalBenefitLabel);
        totalBenefitDisplay=findViewById(R.id.cartSummaryLabelTotalBenefitDisplay);
        subTotalLabel=findViewById(R.id.cartSummaryLabelSubTotalLabel);
        subTotalDisplay=findViewById(R.id.cartSummaryLabelSubTotalDisplay);
        taxLabel=findViewById(R.id.cartSummaryLabelTaxLabel);
        taxDisplay=findViewById(R.id.cartSummaryLabelTaxDisplay);
        totalLabel=findViewById(R.id.cartSummaryLabelTotalLabel);
        totalDisplay=findViewById(R.id.cartSummaryLabelTotalDisplay);
    }

    /**
     * Shows the carrier card only when a carrier exists and its is_selected flag is non-zero;
     * otherwise the whole card is hidden.
     */
    private void bindCarrier(){
        CardView cardView = findViewById(R.id.carrierReadOnlyCardView);
        CarrierCore.Carrier carrier = cartResponse.data.carrier;
        if (carrier != null && carrier.is_selected != 0) {
            TextView labelTitle = cardView.findViewById(R.id.carrierReadOnlyLabelTitle);
            TextView info = cardView.findViewById(R.id.carrierReadOnlyInfo);
            TextView price = cardView.findViewById(R.id.carrierReadOnlyPrice);
            HomeLayoutBuilder.setHeadingText(labelTitle, Tr.trans("Shipping method"));
            // Name and details go on two lines, joined by a CR-LF pair.
            HomeLayoutBuilder.setStyledText(info, carrier.name + "\r\n" + carrier.details);
            // Uses shipping_display when it is non-empty and falls back to total_shipping_display.
            price.setText(!ToolsCore.isNullOrEmpty(carrier.shipping_display) ? carrier.shipping_display : carrier.total_shipping_display);
            HomeLayoutBuilder.applyDefaultTextColor(price);
            if (!ToolsCore.isNullOrEmpty(carrier.img)) {
                ImageView imageView = cardView.findViewById(R.id.carrierReadOnlyImageView);
                // The default carrier icon serves as both the loading placeholder and the error
                // image. The image is not requested at all when img is empty.
                ImageLoader.loadImageWithPlaceholders(this, carrier.img, imageView, R.mipmap.default_carrier_icon, R.mipmap.default_carrier_icon);
            }
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * The products list mixes product entries with customization entries, each customization
     * following the product it belongs to. Each product inflates a new card. The customization
     * entries after it add boxes to that card's inner block. The card is added to the container
     * once its group ends. Gifts are then rendered as separate cards after the products.
     */
    private void bindProducts(){
        int last=cartResponse.data.products.size()-1;
        // A null gift list and an empty one both count as no gifts.
        boolean hasGifts=cartResponse.data.gifts!=null&&cartResponse.data.gifts.size()>0;
        View mainView = null;
        LinearLayout mainBlock = null;
        // quantity and total hold the current parent product's values, so customization entries
        // that close a group can show them.
        int quantity = 0;
        String total = null;
        //Products
        for(int i=0;i<cartResponse.data.products.size();i++){
            ProductCore.CartProduct product=cartResponse.data.products.get(i);
            boolean isCustomization;
            // True when this entry ends a group: the next entry is a product, or this is the final
            // entry and gifts follow. For example, with [P1, C1, C2, P2] and last=3: at i=2 the
            // next entry P2 is a product, so P1's card is closed with P1's quantity and total; at
            // i=3, i==last closes P2's card.
            boolean isLast=(i<last&&cartResponse.data.products.get(i+1).isProduct())||(i==last&&hasGifts);
            if(product.isProduct()){
                isCustomization=false;
                quantity = product.quantity;
                total = product.total_display;
                mainView=getLayoutInflater().inflate(R.layout.cart_product_main,productsContainer,false);
                mainBlock=mainView.findViewById(R.id.cartProductInnerContainer);
                bindProductRow(product,mainView);
            } else{
                isCustomization=true;
                // Customization entries that come before any product have no card to attach to and
                // are skipped here.
                if(mainBlock!=null){
                    LinearLayout customizationLayout=createCustomizationLayout(product);
                    mainBlock.addView(customizationLayout);
                    // createQuantityView returns null when hide_qty is 1, so the customization box
                    // then gets no quantity row.
                    View quantityView=createQuantityView(mainBlock, product);
                    if(quantityView!=null){
                        customizationLayout.addView(quantityView);
                    }
                }
            }
            // i==last also covers the final entry when there are no gifts, since isLast alone is
            // false then.
            if(isLast||i==last){
                if(!isCustomization){
                    // For a product entry, its own total_display is the same value stored in total
                    // above.
                    bindQuantityAndTotal(mainView, quantity,product.total_display);
                } else if(mainView!=null){
                    //Customization row: reuse the parent product's quantity and total
                    bindQuantityAndTotal(mainView, quantity,total);
                }
                productsContainer.addView(mainView);
            }
        }
        //Gifts
        if(hasGifts){
            // Reuses last for the gift list. mainView still holds the last product card until the
            // first gift product inflates a new one.
            last=cartResponse.data.gifts.size()-1;
            for(int i=0;i<cartResponse.data.gifts.size();i++){
                ProductCore.CartProduct product=cartResponse.data.gifts.get(i);
                // Unlike the products loop, the final gift entry always closes its group.
                boolean isLast=(i<last&&cartResponse.data.gifts.get(i+1).isProduct())||i==last;
                // Non-product gift entries get no customization box; they only affect where a
                // group closes.
                if(product.isProduct()){
                    mainView=getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);
                    bindProductRow(product,mainView);
                }
                if(isLast&&mainView!=null){
                    // Quantity 0 makes bindQuantityAndTotal hide the quantity row for gift cards.
                    // The total comes from the entry that closes the group.
                    bindQuantityAndTotal(mainView, 0,product.total_display);
                    productsContainer.addView(mainView);
                }
            }
        }
    }

    /**
     * Each summary row is shown or hidden independently, according to which label and price
     * strings the server sent.
     */
    private void bindCartTotals() {
        bindSummaryRow(totalProductsLabel,totalProductsDisplay,cartResponse.data.total_products_label,cartResponse.data.total_products_display);
        bindSummaryRow(totalWrappingLabel,totalWrappingDisplay,cartResponse.data.total_wrapping_label,cartResponse.data.total_wrapping_display);
        bindSummaryRow(totalShippingLabel,totalShippingDisplay,cartResponse.data.total_shipping_label,cartResponse.data.total_shipping_display);
        bindSummaryRow(totalDiscountsLabel,totalDiscountsDisplay,cartResponse.data.total_discounts_label,cartResponse.data.total_discounts_display);
        bindSummaryRow(totalBenefitLabel,totalBenefitDisplay,cartResponse.data.total_profit_label,cartResponse.data.total_profit_display);
        bindSummaryRow(subTotalLabel,subTotalDisplay,cartResponse.data.sub_total_label,cartResponse.data.sub_total_display);
        bindSummaryRow(taxLabel,taxDisplay,cartResponse.data.total_tax_label,cartResponse.data.total_tax_display);
        bindSummaryRow(totalLabel,totalDisplay,cartResponse.data.total_price_label,cartResponse.data.total_price_display);
    }

    /**
     * Adds one read-only row per cart rule, showing its name and price text. It is only called
     * when hasDiscount() is true.
     */
    private void bindVouchers(){
        HomeLayoutBuilder.setStyledText(vouchersLabel, Tr.trans("Vouchers"));
        for(OrderCore.CartRule cartRule :cartResponse.data.discounts){
            ConstraintLayout layout=(ConstraintLayout)getLayoutInflater().inflate(R.layout.cart_discount_readonly, discountsInnerContainer, false);
            TextView labelName=layout.findViewById(R.id.cartDiscountLabelName);
            HomeLayoutBuilder.setStyledText(labelName, cartRule.name);
            // Voucher names follow the localization's right-to-left flag rather than the text's
            // own direction.
            labelName.setTextDirection(G.getLocalization().is_rtl==1?View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            HomeLayoutBuilder.setStyledText(layout.findViewById(R.id.cartDiscountLabelPrice), cartRule.price_display);
            discountsInnerContainer.addView(layout);
        }
    }

    /**
     * The delivery card is always passed to bindAddressCard, which hides it when its text is
     * empty. The invoice card is hidden outright when remove_invoice_address is 1.
     */
    private void bindAddresses(){
        bindAddressCard(deliveryAddressCard,cartResponse.data.delivery_title,cartResponse.data.delivery_display);
        if(cartResponse.data.remove_invoice_address==1){
            invoiceAddressCard.setVisibility(View.GONE);
        }else{
            bindAddressCard(invoiceAddressCard, cartResponse.data.invoice_title, cartResponse.data.invoice_display);
        }
    }

    /**
     * The loyalty card is made visible only when the loyalty text has something other than
     * whitespace; otherwise it is hidden.
     */
    private void bindLoyalty() {
        View cardView = findViewById(R.id.loyaltyCardView);
        if (!ToolsCore.isNullOrWhiteSpace(cartResponse.data.loyalty)) {
            TextView loyaltyText = findViewById(R.id.loyaltyText);
            loyaltyText.setText(cartResponse.data.loyalty);
            loyaltyText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_text_fg));
            TextView loyaltySymbol = findViewById(R.id.loyaltySymbol);
            loyaltySymbol.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_symbol_fg));
            cardView.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Each block is handled on its own. Blank or null text hides the label; other text replaces
     * the label with a styled web view showing that content.
     */
    private void bindStaticMessages() {
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_top_45)) {
            staticTop45Label.setVisibility(View.GONE);
        } else {
           HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticTop45Label,cartResponse.data.static_top_45);
        }
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_bottom_45)) {
            staticBottom45Label.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.replaceTextWithStyledWebView(this, staticBottom45Label, cartResponse.data.static_bottom_45);
        }
    }

    /**
     * Builds one TextView per warning string, all sharing a single LayoutParams object. The
     * container is hidden when the list is null or empty.
     */
    private void bindWarnings() {
        if (cartResponse.data.warnings != null&&cartResponse.data.warnings.size() > 0) {
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            for (String warning : cartResponse.data.warnings) {
                TextView textView = new TextView(this);
                textView.setText(warning);
                textView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
                textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
                textView.setPadding(PADDING_LARGE, PADDING_SMALL, PADDING_LARGE, PADDING_SMALL);
                textView.setTypeface(typeface);
                textView.setLayoutParams(layoutParams);
                warningsContainer.addView(textView);
            }
            warningsContainer.setVisibility(View.VISIBLE);
        } else {
            warningsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request parameters for the get_payment_methods action.
     */
    private void requestPaymentMethods(){
        HashMap<String, String> map = new HashMap<>();
        if(!ToolsCore.isNullOrEmpty(carrierKey)){
            map.put("delivery_option", carrierKey);
        }
        // back_to_app_action is always sent, carrying G.appId.
        map.put("back_to_app_action", G.appId);
        // The reply is handled asynchronously in handleResponse.
        tag = RequestHelper.sendRequest(this, "get_payment_methods", map);
    }

    @Override
    public boolean handleResponse(boolean success, String tag,String action, String content){
        // When the base class returns false, processing stops here and false is passed back to the
        // caller.
        if(!super.handleResponse(success,tag,action,content)){
            return false;
        }
        // Replies for any other action are ignored here but still return true.
        if("get_payment_methods".equals(action)){
            handlePaymentMethodsResponse(content);
        }
        return true;
    }

    /**
     * Errors are checked at two levels. An outer hasError shows result.errors. A nested
     * data.hasError shows data.errors. A failed decode or missing data shows the generic failure
     * message.
     */
    private void handlePaymentMethodsResponse(String response){
        PaymentCore.GetPaymentMethodsResponse result=ToolsCore.jsonDecode(response, PaymentCore.GetPaymentMethodsResponse.class);
        if(result!=null){
            if(result.hasError){
                ToolsCore.displayErrors(this, result.errors);
            } else{
                if(result.data!=null){
                    if(!result.data.hasError){
                        // The result is stored in OrderStep5Activity's static field before
                        // startActivity, so that screen can read it when it is created.
                        OrderStep5Activity.paymentResponse=result;
                        startActivity(new Intent(this, OrderStep5Activity.class));
                    } else{
                        ToolsCore.displayErrors(this, result.data.errors);
                    }
                } else{
                    ToolsCore.operationFailed();
                }
            }
        } else{
            ToolsCore.operationFailed();
        }
    }

    /**
     * Fills the whole screen from cartResponse. Warnings, static messages and loyalty are bound
     * even for an empty cart; totals, products, vouchers, carrier and addresses are bound only
     * when the cart has products.
     */
    private void renderCart(){
        // Checked before any access to cartResponse.data, so a missing cart ends the screen
        // instead of failing on a null.
        if(cartResponse==null){
            ToolsCore.operationFailed();
            finish();
            return;
        }
        // The button label comes from the server (cart_advance_45), not from a translation.
        advanceButton.setText(cartResponse.data.cart_advance_45);
        // In catalog mode (ps_catalog_mode 1) or when the cart has a warning, the button is
        // disabled, and its enabled colours from findViews are replaced with the disabled pair.
        if(cartResponse.data.ps_catalog_mode==1||cartResponse.data.hasWarning){
            advanceButton.setEnabled(false);
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
        bindWarnings();
        bindStaticMessages();
        bindLoyalty();
        // When the cart is empty, the product, discount and bottom containers are all hidden and
        // nothing below them is bound.
        if(cartResponse.data.noProducts()){//if cart is empty
            productsContainer.setVisibility(View.GONE);
            discountsContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
        } else{
            bindCartTotals();
            bindProducts();
            if(cartResponse.data.hasDiscount()){
                bindVouchers();
                discountsContainer.setVisibility(View.VISIBLE);
            } else{
                discountsContainer.setVisibility(View.GONE);
            }
            bindCarrier();
            bindAddresses();
            applyCartData(cartResponse.data);
        }
    }

    /**
     * Fills the quantity and total rows of a product card. The quantity is shown only when it is
     * above zero and hide_qty is 0, so gift cards, which pass 0, always hide it.
     */
    private void bindQuantityAndTotal(View mainView, int quantity, String total) {
        TextView labelQuantityLabel=mainView.findViewById(R.id.cartProductLabelQuantityLabel);
        TextView labelQuantity=mainView.findViewById(R.id.cartProductLabelQuantity);
        if(quantity>0&&cartResponse.data.hide_qty==0){
            HomeLayoutBuilder.setStyledText(labelQuantityLabel, Tr.trans("Quantity"));
            HomeLayoutBuilder.setStyledText(labelQuantity, ToolsCore.displayDigits(String.valueOf(quantity)));
        } else{
            labelQuantityLabel.setVisibility(View.GONE);
            labelQuantity.setVisibility(View.GONE);
        }

        TextView totalLabel=mainView.findViewById(R.id.cartProductLabelTotalLabel);
        totalLabel.setText(Tr.trans("Total"));
        // The total label and its value share the price colour pair.
        totalLabel.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
        totalLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));

        TextView totalText=mainView.findViewById(R.id.cartProductLabelTotal);
        totalText.setText(total);
        totalText.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
        totalText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
    }

    /**
     * Shows a label/price pair. For example, empty price hides both views; a price with an empty
     * label shows the price and hides the label; when both are set, both are shown and the early
     * return skips the final hide.
     */
    private void bindSummaryRow(TextView labelView,TextView displayView,String label, String price) {
        if(ToolsCore.isNullOrEmpty(price)) {
            displayView.setVisibility(View.GONE);
        } else{
            HomeLayoutBuilder.setStyledText(displayView, price);
            displayView.setVisibility(View.VISIBLE);
            if(!ToolsCore.isNullOrEmpty(label)) {
                HomeLayoutBuilder.setStyledText(labelView, label);
                labelView.setVisibility(View.VISIBLE);
                return;
            }
        }
        labelView.setVisibility(View.GONE);
    }

    /**
     * Builds the quantity row placed inside a customization box, using the customization entry's
     * own quantity. Returns null when hide_qty is 1.
     */
    private View createQuantityView(LinearLayout mainBlock, ProductCore.CartProduct product) {
        if(cartResponse.data.hide_qty == 1){
            return null;
        }
        ConstraintLayout layout=(ConstraintLayout)getLayoutInflater().inflate(R.layout.cart_product_quantity_read_only, mainBlock, false);
        //Weight determines item width, zero if you want fixed width
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        // Margins are cleared so the row sits flush inside the padded customization box.
        layoutParams.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(layoutParams);
        HomeLayoutBuilder.setStyledText(layout.findViewById(R.id.cartProductReadOnlyLabelSubQuantityLabel), Tr.trans("Quantity"));
        HomeLayoutBuilder.setStyledText(layout.findViewById(R.id.cartProductReadOnlyLabelSubQuantity), ToolsCore.displayDigits(String.valueOf(product.quantity)));
        return layout;
    }

    /**
     * Fills a product card: cover, name, reference, attributes, availability, price, old price and
     * reduction. Each optional section is hidden when its text is empty.
     */
    private void bindProductRow(ProductCore.CartProduct product,View view) {
        ImageView imageView = view.findViewById(R.id.cartProductCover);
        // The cover key is whichever image-type name the configuration maps to "small"; without
        // that key in the cover map, no image loads and the cover stays unclickable.
        String imageTypeName = G.getConfiguration().image_types.get("small");
        if(product.cover != null&&product.cover.containsKey(imageTypeName)){
            ImageCore.Image coverImage = product.cover.get(imageTypeName);
            if(coverImage != null){
                ImageLoader.loadImageWithPlaceholder(this, coverImage.url, imageView, R.drawable.placeholder);
            }
            // The product page opens from the cover only when cover_clickable is 1 and a matching
            // cover entry exists.
            if(cartResponse.data.cover_clickable==1){
                imageView.setOnClickListener(v -> openProductPage(product.id_product, product.id_product_attribute, product.name));
            }
        }

        //Product name
        TextView name = view.findViewById(R.id.cartProductLabelName);
        HomeLayoutBuilder.setStyledText(name, product.name);
        // Text direction follows the localization's right-to-left flag, as for reference text and
        // voucher names.
        name.setTextDirection(G.getLocalization().is_rtl==1?View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        //Product ref
        TextView reference = view.findViewById(R.id.cartProductLabelReference);
        if(ToolsCore.isNullOrEmpty(product.reference)) {
            reference.setVisibility(View.GONE);
        } else{
            HomeLayoutBuilder.setStyledText(reference, product.reference);
            reference.setTextDirection(G.getLocalization().is_rtl==1?View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        //Product attributes
        TextView attributes = view.findViewById(R.id.cartProductLabelAttributes);
        if(ToolsCore.isNullOrEmpty(product.attributes)) {
            attributes.setVisibility(View.GONE);
        } else{
            HomeLayoutBuilder.setStyledText(attributes, product.attributes);
        }
        //Product availability
        boolean hasAvailability = false;
        TextView availability = view.findViewById(R.id.cartProductLabelAvailability);
        if(!ToolsCore.isNullOrEmpty(product.availability_display)) {
            hasAvailability = true;
            availability.setText(product.availability_display);
            // "in", "out" and "oos" pick the success, danger and pre-buy colour pairs. Any other
            // status clears hasAvailability, so the container is hidden even though its text was
            // set.
            switch(product.availability_status){
                case "in":
                    availability.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.success_bg));
                    availability.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "out":
                    availability.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.danger_bg));
                    availability.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "oos":
                    availability.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.prebuy_bg));
                    availability.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
                default:
                    hasAvailability = false;
                    break;
            }
        }
        if(hasAvailability) {
            TextView labelAvailability = view.findViewById(R.id.cartProductLabelAvailabilityLabel);
            HomeLayoutBuilder.setStyledText(labelAvailability, Tr.trans("Availability"));
        } else {
            view.findViewById(R.id.cartProductAvailabilityContainer).setVisibility(View.GONE);
        }
        //Product price
        TextView labelPrice = view.findViewById(R.id.cartProductLabelPriceLabel);
        HomeLayoutBuilder.setStyledText(labelPrice, Tr.trans("Price"));
        TextView price = view.findViewById(R.id.cartProductLabelPriceDisplay);
        price.setText(product.price_display);
        // Special prices (flag 1) use the reduced-price colours; all other values use the normal
        // price colours.
        if(product.price_display_is_special==1) {
            price.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.reduced_price_bg));
            price.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduced_price_fg));
        } else {
            price.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.price_bg));
            price.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
        }
        //Product price without reduction
        if(ToolsCore.isNullOrEmpty(product.old_price_display)) {
            view.findViewById(R.id.cartProductOldPriceContainer).setVisibility(View.GONE);
        } else {
            TextView oldPrice = view.findViewById(R.id.cartProductLabelOldPriceDisplay);
            oldPrice.setText(product.old_price_display);
            oldPrice.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.old_price_bg));
            oldPrice.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            // The strike-through flag is OR-ed into the existing paint flags, so flags already set
            // are kept.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }
        //Product reduction
        if(ToolsCore.isNullOrEmpty(product.reduction_display)){
            view.findViewById(R.id.cartProductReductionContainer).setVisibility(View.GONE);
        } else{
            TextView labelReduction=view.findViewById(R.id.cartProductLabelReductionLabel);
            HomeLayoutBuilder.setStyledText(labelReduction, Tr.trans("Discount"));
            TextView reduction=view.findViewById(R.id.cartProductLabelReductionDisplay);
            reduction.setText(product.reduction_display);
            reduction.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.reduction_bg));
            reduction.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        }
    }

    /**
     * Hides the card when the address text is empty. When only the title is empty, the title and
     * its separator are hidden together and the address text stays.
     */
    private void bindAddressCard(CardView card, String addressTitle, String addressDisplay) {
        if(ToolsCore.isNullOrEmpty(addressDisplay)) {
            card.setVisibility(View.GONE);
        } else{
            TextView labelTitle = card.findViewById(R.id.addressReadOnlyLabelTitle);
            TextView labelDisplay = card.findViewById(R.id.addressReadOnlyLabelDisplay);
            ImageView separator = card.findViewById(R.id.addressReadOnlySeparator);
            HomeLayoutBuilder.setStyledText(labelDisplay, addressDisplay);
            if(ToolsCore.isNullOrEmpty(addressTitle)){
                labelTitle.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            } else{
                HomeLayoutBuilder.setHeadingText(labelTitle, addressTitle);
            }
        }
    }

    /**
     * Builds the box for one customization entry: a vertical layout 9 dp below the previous view,
     * with a rounded background of radius 5. Picture fields are added first, then text fields.
     */
    private LinearLayout createCustomizationLayout(ProductCore.CartProduct product){
        LinearLayout customizationLayout=new LinearLayout(this);
        customizationLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, ToolsCore.dpToPx(9), 0, 0);
        customizationLayout.setLayoutParams(layoutParams);
        customizationLayout.setBackground(HomeLayoutBuilder.createRoundedBackground(G.getConfiguration().colors.cart_customization_bg, 5));
        customizationLayout.setPadding(PADDING_LARGE, PADDING_LARGE, PADDING_LARGE, PADDING_LARGE);
        if(product.picture!=null){
            for(CustomizationCore.CustomizationField node: product.picture){
                ImageView imageView = new ImageView(this);
                // Image size comes from the configuration in dp, so every picture field takes the
                // same space.
                LinearLayout.LayoutParams imageLayoutParams=new LinearLayout.LayoutParams(ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width), ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height));
                imageView.setLayoutParams(imageLayoutParams);
                // An empty URL skips loading, but the ImageView is still added and keeps its
                // configured size.
                if(!ToolsCore.isNullOrEmpty(node.url)){
                    ImageLoader.loadImage(this, node.url, imageView);
                }
                customizationLayout.addView(imageView);
            }
        }
        if(product.text!=null){
            for(CustomizationCore.CustomizationField node: product.text){
                TextView textView = new TextView(this);
                // Each text field is shown as a single line built from its name and value by
                // buildCustomizationFieldLabel.
                HomeLayoutBuilder.setStyledText(textView, ToolsCore.buildCustomizationFieldLabel(node.name, node.value));
                textView.setTypeface(typeface);
                customizationLayout.addView(textView);
            }
        }
        return customizationLayout;
    }
}
