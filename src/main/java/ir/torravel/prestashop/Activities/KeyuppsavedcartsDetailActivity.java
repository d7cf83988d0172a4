/*
 * Shows one saved cart from the static `invoiceTitle` and `invoiceResponse`, which the list screen
 * sets before starting it for a result. The screen offers load, download and delete buttons, plus
 * a product slider when the reply includes a products layout. Load and delete ask for
 * confirmation, send a request through `RequestHelper`, and get their replies back through
 * `handleResponse`. A successful delete returns the cart id as a `RESULT_OK` extra and closes the
 * screen, which lets the list screen drop that cart. A successful load opens checkout with the
 * decoded cart.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.enums.ScreenSize;

import java.util.HashMap;

public class KeyuppsavedcartsDetailActivity extends CartAwareActivity {
    /**
     * Static fields visible to the package. The list screen writes them before starting this
     * activity, and `onCreate`, `bindData` and the button handlers read them.
     */
    static String invoiceTitle;
    static KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse invoiceResponse;

    private TextView nameLabel;
    private TextView numberLabelView;
    private TextView numberView;
    private TextView totalLabel;
    private TextView totalView;
    private TextView dateLabel;
    private TextView dateView;
    private CustomButton loadButton;
    private CustomButton downloadButton;
    private CustomButton deleteButton;
    private ViewGroup productsContainer;
    private TextView productsHeading;

    /**
     * Uses the same two-level error check as the list screen. Instead of editing a list, it
     * reports the deleted id back to the caller. A failed decode or a missing `data` ends in
     * `operationFailed`.
     */
    private void handleDeleteResponse(String response) {
        KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse r = ToolsCore.jsonDecode(response, KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse.class);
        if (r != null) {
            if (r.hasError) {
                ToolsCore.displayErrors(this, r.errors);
                return;
            }
            if (r.data != null) {
                if (r.data.hasError) {
                    ToolsCore.displayErrors(this, r.data.errors);
                    return;
                }
                ToolsCore.displayInfo(r.data.message);
                // tell the list screen which cart was deleted
                Intent intent = new Intent();
                intent.putExtra("id_keyuppsavedcarts", r.data.id_keyuppsavedcarts);
                setResult(RESULT_OK, intent);
                // `setResult` has to come before `finish` so the list screen receives the id.
                finish();
                return;
            }
        }
        ToolsCore.operationFailed();
    }


    /**
     * Must run after `setContentView` and before `bindData`, which uses every one of these fields.
     */
    private void bindDetailViews() {
        nameLabel = findViewById(R.id.keyuppsavedcartsDetailLabelName);
        numberLabelView = findViewById(R.id.keyuppsavedcartsDetailLabelNumberLabel);
        numberView = findViewById(R.id.keyuppsavedcartsDetailLabelNumber);
        totalLabel = findViewById(R.id.keyuppsavedcartsDetailLabelTotalLabel);
        totalView = findViewById(R.id.keyuppsavedcartsDetailLabelTotal);
        dateLabel = findViewById(R.id.keyuppsavedcartsDetailLabelDateLabel);
        dateView = findViewById(R.id.keyuppsavedcartsDetailLabelDate);
        loadButton = findViewById(R.id.keyuppsavedcartsDetailButtonLoad);
        downloadButton = findViewById(R.id.keyuppsavedcartsDetailButtonDownload);
        deleteButton = findViewById(R.id.keyuppsavedcartsDetailButtonDelete);
        productsContainer = findViewById(R.id.keyuppsavedcartsDetailProductsContainer);
        productsHeading = findViewById(R.id.keyuppsavedcartsLabelProductsHeading);
    }


    /**
     * Same checks as the delete handler. A good reply is passed whole to `openCheckoutWithCart`.
     */
    private void handleGetCart(String response) {
        OrderCore.GetCartResponse r = ToolsCore.jsonDecode(response, OrderCore.GetCartResponse.class);
        if (r != null) {
            if (r.hasError) {
                ToolsCore.displayErrors(this, r.errors);
                return;
            }
            if (r.data != null) {
                if (r.data.hasError) {
                    ToolsCore.displayErrors(this, r.data.errors);
                    return;
                }
                openCheckoutWithCart(r);
                return;

            }
        }

        ToolsCore.operationFailed();

    }

    /**
     * All label text comes from `invoiceResponse.data.translate`, and the values come from
     * `data.cart`. Each button gets a translated label plus a second string through `setTexts`.
     */
    private void bindData() {
        HomeLayoutBuilder.setHeadingText(nameLabel, invoiceResponse.data.cart.name);
        HomeLayoutBuilder.setStyledText(numberLabelView, invoiceResponse.data.translate("Number"));
        HomeLayoutBuilder.setStyledText(numberView, String.valueOf(invoiceResponse.data.cart.id_cart));
        HomeLayoutBuilder.setStyledText(totalLabel, invoiceResponse.data.translate("Total"));
        HomeLayoutBuilder.setStyledText(totalView, invoiceResponse.data.cart.total_display);
        HomeLayoutBuilder.setStyledText(dateLabel, invoiceResponse.data.translate("Date"));
        HomeLayoutBuilder.setStyledText(dateView, invoiceResponse.data.cart.date_add_display);
        loadButton.setTexts(invoiceResponse.data.translate("Load"), "\ue802");
        downloadButton.setTexts(invoiceResponse.data.translate("Download"), "\ue805");
        deleteButton.setTexts(invoiceResponse.data.translate("Delete"), "\ue807");
        HomeLayoutBuilder.styleMainButton(loadButton, true);
        HomeLayoutBuilder.styleMainButton(downloadButton, true);
        HomeLayoutBuilder.styleMainButton(deleteButton, true);
        // These handlers read `invoiceResponse` when the button is clicked, not when it is bound,
        // so they use whatever the static field holds at that moment.
        loadButton.setOnClickListener(v -> confirmLoad(invoiceResponse.data.cart.id_keyuppsavedcarts));
        downloadButton.setOnClickListener(v -> ToolsCore.openLink(this, invoiceResponse.data.cart.url, 0, invoiceResponse.data.cart.name));
        deleteButton.setOnClickListener(v -> confirmDelete(invoiceResponse.data.cart.id_keyuppsavedcarts, invoiceResponse.data.cart.name));
        // The products section is hidden when the layout is missing or its product list is null or
        // empty. In that case the heading is left unset and no slider is built.
        if (invoiceResponse.data.layout == null || invoiceResponse.data.layout.products == null || invoiceResponse.data.layout.products.size() == 0) {
            productsContainer.setVisibility(View.GONE);
            return;
        }
        HomeLayoutBuilder.setHeadingText(productsHeading, invoiceResponse.data.layout.name);
        // the container width is only known after layout
        productsContainer.post(() -> {
            // The measured width and the detected screen size are both passed to
            // `addProductSlider` to size the slider.
            int parentWidth=productsContainer.getWidth();
            ScreenSize screenSize = ToolsCore.detectScreenSize(KeyuppsavedcartsDetailActivity.this);
            HomeLayoutBuilder.addProductSlider(KeyuppsavedcartsDetailActivity.this, productsContainer, invoiceResponse.data.layout, screenSize,parentWidth);

        });
    }


    /**
     * Only `delete_keyuppsavedcarts` and `load_keyuppsavedcarts` have handlers on this screen.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // A rejection from the base class stops dispatch. Any action other than delete or load is
        // ignored.
        if (!super.handleResponse(success, tag, action, content))
            return false;
        switch (action) {
            case "delete_keyuppsavedcarts":
                handleDeleteResponse(content);
                break;
            case "load_keyuppsavedcarts":
                handleGetCart(content);
                break;
        }
        return true;
    }

    /**
     * The request is built only inside the callback given to `showDialogYesNo`. Its reply goes to
     * `handleDeleteResponse`.
     */
    public void confirmDelete(int id, String name) {

        String message = Tr.trans("Delete \"%s\"?");
        message = String.format(message, name);
        ToolsCore.showDialogYesNo(this, message, (dialog, which) -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("id_keyuppsavedcarts", String.valueOf(id));
            tag = RequestHelper.sendRequest(this, "delete_keyuppsavedcarts", map);
        });

    }


    /**
     * The dialog text is the server's `load_warning` from the detail reply. The reply goes to
     * `handleGetCart`.
     */
    public void confirmLoad(int id) {
        ToolsCore.showDialogYesNo(this, invoiceResponse.data.load_warning, (dialog, which) -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("id_keyuppsavedcarts", String.valueOf(id));
            tag = RequestHelper.sendRequest(this, "load_keyuppsavedcarts", map);

        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes before `setContentView`, so nothing is inflated when the list screen did
        // not provide the data.
        if (invoiceResponse == null || invoiceResponse.data == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_keyuppsavedcarts_detail);
        HomeLayoutBuilder.setupToolbarTitle(this, invoiceTitle);
        bindDetailViews();
        bindData();
    }
}
