/*
 * Adds a toolbar cart badge, add-to-cart requests and the handling of their replies to
 * ApiActivity. handleResponse runs the base checks first, so cart, wish and alert actions are
 * handled only for a reply with the current tag that decoded successfully. An add-to-cart reply
 * updates the cookie and badge, then according to data.action shows a cart dialog, shows a message
 * or goes to checkout. Wish and alert results go to methods with empty bodies here, and the badge
 * reads nb_products from the cookie and is redrawn on every resume. bindCartButton must run after
 * the layout is set.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CartCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.contracts.ShopMarker;

import java.util.HashMap;

@SuppressLint("Registered")
public class CartAwareActivity extends ApiActivity implements ShopMarker
{
    /**
     * Stays null until bindCartButton runs, so updateCartCount does nothing on screens that never
     * bind the cart button.
     */
    private TextView cartCountView = null;

    @Override
    protected void onResume()
    {
        // Redraws the badge on return, so a cart change made on another screen shows here.
        super.onResume();
        updateCartCount();
    }

    protected void bindCartButton()
    {
        // A catalog_mode of 1 hides the cart button container; any other value shows it.
        if(G.getConfiguration().catalog_mode == 1) findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.GONE);
        else findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.VISIBLE);

        CustomButton cartIconButton = findViewById(R.id.cartIconButton);
        cartIconButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        // Tapping the cart opens checkout without a preloaded cart.
        cartIconButton.setOnClickListener(v->openCheckout());
        cartCountView = findViewById(R.id.cartIconNumber);

        updateCartCount();
    }

    protected void updateCartCount()
    {
        if(cartCountView == null) return;

        // An empty cart hides the badge completely.
        if(G.getCookie().nb_products == 0) cartCountView.setVisibility(View.GONE);
        else
        {
            int nbProducts = G.getCookie().nb_products;
            // Counts of 100 or more are capped at display: 7 shows "7", 150 shows "99+".
            String number = nbProducts < 100 ? String.valueOf(nbProducts) : "99+";
            // The rounded badge background is rebuilt on each update from the configured icon and
            // primary colors, with a 2dp primary-colored border.
            GradientDrawable cartNumberBG = new GradientDrawable();
            cartNumberBG.setShape(GradientDrawable.RECTANGLE);
            cartNumberBG.setCornerRadius(ToolsCore.dpToPx(10));
            cartNumberBG.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            cartNumberBG.setStroke(ToolsCore.dpToPx(2), ToolsCore.fromHtml(G.getConfiguration().colors.primary));

            cartCountView.setText(ToolsCore.displayDigits(number));
            cartCountView.setBackground(cartNumberBG);
            cartCountView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            cartCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty in this class; wish and alert results reach the two empty methods below.
     */
    public void onProductEvent(int productId, int productAttributeId, String text, int value)
    {
    }

    protected void onAlertResult(String content, String action)
    {
    }

    protected void onWishProductResult(String content, String action)
    {
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content)
    {
        // Stops when the base class rejected the reply; its own actions have already been handled
        // by then, and none of the cases below overlap with them.
        if(!super.handleResponse(success, tag, action, content)) return false;

        switch (action)
        {
            case "get_cart":
                handleGetCart(content);
                break;

            case "add_to_cart":
                handleAddToCart(content);
                break;

            case "add_wish_product":
            case "remove_wish_product":
                onWishProductResult(content, action);
                break;

            case "add_alert":
            case "remove_alert":
                onAlertResult(content, action);
                break;
        }

        return true;
    }

    /**
     * Error handling follows the base show methods: outer errors, missing data, then data errors.
     */
    private void handleAddToCart(String content)
    {
        CartCore.AddToCartResponse response = ToolsCore.jsonDecode(content, CartCore.AddToCartResponse.class);

        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }

            if(response.data != null)
            {
                if(response.data.hasError == false)
                {
                    // The cookie and badge are updated before branching, so every successful path
                    // shows the new count.
                    CookieCore.update(response);
                    refreshCartCount();
                    // Action 0 shows the cart dialog, 1 shows only the message and 2 opens
                    // checkout.
                    switch (response.data.action)
                    {
                        case 0:
                            showCartLayer(response);
                            return;

                        case 1:
                            ToolsCore.displayInfo(response.data.message);
                            return;

                        default:
                            // unknown actions show the message and then continue to checkout
                            ToolsCore.displayInfo(response.data.message);
                        case 2:
                            openCheckout();
                            return;
                    }
                }
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * On success the cart reply is handed to openCheckoutWithCart; errors follow the usual order.
     */
    private void handleGetCart(String content)
    {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(content, OrderCore.GetCartResponse.class);
        if(response != null)
        {
            if(response.hasError) { ToolsCore.displayErrors(this, response.errors); return; }
            if(response.data != null)
            {
                if(!response.data.hasError) openCheckoutWithCart(response);
                else ToolsCore.displayErrors(this, response.data.errors);
            }
            else ToolsCore.operationFailed();
        }
        else ToolsCore.operationFailed();
    }

    /**
     * Builds the dialog from the layer_cart layout, fills its texts from the reply and colors each
     * part from its own pair of configured background and text colors.
     */
    private void showCartLayer(CartCore.AddToCartResponse response)
    {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layer_cart);

        TextView primaryTitle = dialog.findViewById(R.id.layerCartPrimaryTitle);
        TextView primaryDisplay = dialog.findViewById(R.id.layerCartPrimaryDisplay);
        TextView secondaryTitle = dialog.findViewById(R.id.layerCartSecondaryTitle);
        TextView secondaryDisplay = dialog.findViewById(R.id.layerCartSecondaryDisplay);
        Button returnButton = dialog.findViewById(R.id.layerCartButtonReturn);
        Button checkoutButton = dialog.findViewById(R.id.layerCartButtonCheckout);
        ImageView cover = dialog.findViewById(R.id.layerCartCover);

        primaryTitle.setText(response.data.primary_title);
        primaryDisplay.setText(response.data.primary_display);
        secondaryTitle.setText(response.data.secondary_title);
        secondaryDisplay.setText(response.data.secondary_display);
        returnButton.setText(Tr.trans("Return"));
        checkoutButton.setText(Tr.trans("Checkout"));

        primaryTitle.setTypeface(HomeLayoutBuilder.loadFont(this));
        primaryDisplay.setTypeface(HomeLayoutBuilder.loadFont(this));
        secondaryTitle.setTypeface(HomeLayoutBuilder.loadFont(this));
        secondaryDisplay.setTypeface(HomeLayoutBuilder.loadFont(this));
        returnButton.setTypeface(HomeLayoutBuilder.loadFont(this));
        checkoutButton.setTypeface(HomeLayoutBuilder.loadFont(this));

        int verticalPadding = ToolsCore.dpToPx(12);
        int verticalPaddingSmall = ToolsCore.dpToPx(8);

        primaryTitle.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_title_bg));
        primaryTitle.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_title_fg));

        primaryDisplay.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_display_bg));
        primaryDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_display_fg));

        secondaryTitle.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_title_bg));
        secondaryTitle.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_title_fg));

        secondaryDisplay.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_display_bg));
        secondaryDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_display_fg));

        returnButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_return_bg));
        returnButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_return_fg));
        // 12dp top and 8dp bottom padding, the same on both buttons.
        returnButton.setPadding(0, verticalPadding, 0, verticalPaddingSmall);

        checkoutButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_checkout_bg));
        checkoutButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_checkout_fg));
        checkoutButton.setPadding(0, verticalPadding, 0, verticalPaddingSmall);

        returnButton.setOnClickListener(v->dialog.dismiss());
        // The dialog is dismissed before checkout opens.
        checkoutButton.setOnClickListener(v->{ dialog.dismiss(); openCheckout(); });

        if(response.data.cover != null)
        {
            // cover maps image type names to images; only the type configured for "home" is used,
            // and when it is missing the cover view is left as it is.
            ImageCore.Image coverImage = response.data.cover.get(G.getConfiguration().image_types.get("home"));
            if(coverImage != null) ImageLoader.loadImageWithPlaceholder(this, coverImage.url, cover, R.drawable.placeholder);
        }

        dialog.show();
        // The white window background is set after show().
        if(dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    /**
     * Public so code outside this class can redraw the badge.
     */
    public void refreshCartCount()
    {
        updateCartCount();
    }

    /**
     * Sends only the product id, with no combination or options.
     */
    public void addToCart(int productId)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(productId));
        tag = RequestHelper.sendRequest(this, "add_to_cart", params);
    }

    /**
     * Options are copied after both id keys, so an option with the same key replaces them; for
     * example, an "id_product_attribute" entry overrides combinationId.
     */
    public void addToCartWithOptions(int productId, int combinationId, HashMap<String, String> options, HashMap<String, String> files)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(productId));
        params.put("id_product_attribute", String.valueOf(combinationId));

        if(options != null)
            for(HashMap.Entry<String, String> entry : options.entrySet())
                params.put(entry.getKey(), entry.getValue());

        // Only uploads with files show the progress dialog, which handleResponse dismisses when
        // the matching reply arrives; a plain request shows none.
        if(files != null && files.size() != 0) { showProgress(); tag = RequestHelper.sendWithFiles(this, "add_to_cart", params, files); }
        else tag = RequestHelper.sendRequest(this, "add_to_cart", params);
    }
}
