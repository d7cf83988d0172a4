/*
 * Shows one shop product by id and lets the user pick a combination, customize it and add it to
 * the cart. onCreate reads the ids from the intent, binds views and sends get_product_by_id;
 * handleResponse passes the reply to handleProductResponse, which stores it and, through a task
 * posted to the content container, calls bindProduct to fill every section. Later spinner and
 * swatch choices go through findSelectedCombination, which matches the chosen attributes against
 * the combination details and refreshes price, stock, images and buttons. The wish and alert
 * buttons' current icon doubles as their on/off state when a click picks which request to send.
 */
package ir.torravel.prestashop.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CartAwareActivity;
import ir.torravel.prestashop.Classes.CircleIndicator;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.DrawerHelper;
import ir.torravel.prestashop.Classes.FabController;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.AttributeItem;
import ir.torravel.prestashop.Classes.ProductCountdown;
import ir.torravel.prestashop.Classes.ProductImageShare;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.Classes.StringListHolder;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.ImageCore.Image;
import ir.torravel.prestashop.CoreClasses.LayoutCore.Layout;
import ir.torravel.prestashop.CoreClasses.ProductCustomButtonCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ProductAlert.SwitchAlertResponse;
import ir.torravel.prestashop.Modules.WishProduct.SwitchWishProductResponse;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore.Attribute;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore.AttributeGroup;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore.Combination;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore.CombinationDetail;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore.CartCustomization;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore.CustomizationField;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore.FullyLoadedProduct;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore.FullyLoadedProductResponse;
import ir.torravel.prestashop.PrestaShopClasses.ProductionCore;
import ir.torravel.prestashop.PrestaShopClasses.SpecificPriceCore;
import ir.torravel.prestashop.productlist.AlbumThumbAdapter;
import ir.torravel.prestashop.productlist.AttributeAdapter;
import ir.torravel.prestashop.productlist.ImagePagerAdapter;
import ir.torravel.prestashop.productlist.PathAdapter;
import ir.torravel.prestashop.productlist.TagAdapter;
import ir.torravel.prestashop.productlist.VideoAdapter;
import ir.torravel.prestashop.enums.ScreenSize;
import ir.torravel.prestashop.contracts.ActivityHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static ir.torravel.prestashop.Classes.HomeLayoutBuilder.createBackground;
import static ir.torravel.prestashop.Classes.HomeLayoutBuilder.loadFont;
import static ir.torravel.prestashop.Classes.HomeLayoutBuilder.setHeadingText;
import static ir.torravel.prestashop.Classes.HomeLayoutBuilder.setStyledText;
import static ir.torravel.prestashop.Classes.HomeLayoutBuilder.setupToolbarTitle;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.displayDigits;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.displayErrors;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.displayInfo;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.displayWarning;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.dpToPx;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.fromHtml;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrWhiteSpace;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.jsonDecode;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.makePhoneCall;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.openLink;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.operationFailed;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.showDialogOk;
import static ir.torravel.prestashop.CoreClasses.ToolsCore.stripTags;

public class ProductPageActivity extends CartAwareActivity implements ActivityHost {

    /**
     * Product id from the intent extra "id_product", 0 when the extra is missing; loadProduct
     * posts it with productAttributeId.
     */
    private int productId;

    /**
     * Combination id from the intent extra "id_product_attribute", 0 when absent; sent with the
     * product request in loadProduct.
     */
    private int productAttributeId;

    /**
     * The decoded product; null until bindProduct runs, which is why findSelectedCombination and
     * openFullScreenImage check it. Its liked and alerted sets are changed in place by the wish
     * and alert replies.
     */
    private FullyLoadedProduct product;

    private ScreenSize screenSize;

    /**
     * Id of the image last shown in the pager. updateImages uses it to keep the same picture on
     * screen when the image list is rebuilt for another combination, and openFullScreenImage
     * starts at it. 0 means none yet; selectImage never stores a non-positive id.
     */
    private int selectedImageId = 0;

    private CustomButton likeButton;
    private CustomButton alertButton;
    private CustomButton resetImagesButton;
    private CustomButton shareButton;

    /**
     * Bound only when the product has customization fields; buildCustomizationFields appends a
     * label and an input for each field into it.
     */
    private LinearLayout customizationContainer = null;
    private CardView loyaltyCardView = null;

    private TextView nameLabel;
    private TextView referenceLabel;
    private TextView quantityLabel;
    private TextView availabilityLabel;
    private TextView lastQuantitiesLabel;
    private TextView availabilityDateLabel;
    private TextView priceLabel;
    private TextView oldPriceLabel;
    private TextView reductionLabel;
    private TextView packPriceLabel;
    private TextView ecoTaxPriceLabel;
    private TextView unitPriceLabel;
    private TextView shortDescriptionLabel;
    private TextView descriptionLabel;
    private TextView descriptionPreviewLabel;
    private TextView loyaltyLabel;
    private CustomButton addToCartButton;
    private CustomButton callButton;
    private CustomButton switchDescriptionButton;
    private CustomButton featuresButton;
    private CustomButton reviewsButton;

    private ViewGroup contentContainer;

    /**
     * Width of the content container in pixels, read inside the task posted in bindProductDetails
     * just before bindProduct runs, so product sliders and the video row can size their items from
     * it.
     */
    private int contentWidth;

    private ViewPager viewPager = null;

    private LinearLayout fullSizeContainer;

    private RecyclerView thumbnailRecycler;

    /**
     * Image ids in the same order as the pager pages and thumbnails, right-to-left reversal
     * included, so selectImage can turn a page position into an image id. updateImages replaces
     * the list on every call instead of clearing it.
     */
    private ArrayList<Integer> imageIds = new ArrayList<>();

    /**
     * Created at the end of bindProduct and null before it, which onRequestPermissionsResult
     * checks before passing a share permission result on.
     */
    private ProductImageShare imageShare;

    private TableLayout discountsTable;

    /**
     * Set the first time showDescription runs, so the full description, possibly a WebView, is
     * built only once; later toggles only switch visibility.
     */
    private boolean descriptionLoaded = false;

    private CardView discountsCardView = null;

    private LinearLayout descriptionContainer;

    /**
     * The whole decoded reply, kept so the task posted in bindProductDetails can bind its data
     * after the current call returns.
     */
    private FullyLoadedProductResponse productResponse;

    /**
     * Pager adapter created in buildImageViews; updateImages gives it a new image list and
     * attaches it to the pager again each time.
     */
    private ImagePagerAdapter imageAdapter = null;

    private AlbumThumbAdapter albumAdapter;

    private CircleIndicator imageIndicator = null;

    private LinearLayout bottomContainer;

    private ViewGroup quantityAndAvailabilityContainer;

    private LinearLayout viewsBlock;

    /**
     * True while selectCombinationAttributes sets widgets in code; findSelectedCombination returns
     * null at once while it is set, so a half-applied selection is never matched or shown.
     */
    private boolean loadingCombinations = false;

    private LinearLayout combinationsContainer;

    private SimpleRatingBar ratingBar = null;

    private LinearLayout primaryButtonsContainer;

    private Typeface typeface = null;

    /**
     * Eight dp converted to pixels, used as the common gap and padding across the page.
     */
    private int spacing = dpToPx(8);

    /**
     * Spinner per attribute group id, for groups of type "select"; filled by createSpinnerGroup
     * and read when matching and preselecting combinations.
     */
    private SparseArray<Spinner> groupSpinners = new SparseArray<>();

    /**
     * Swatch adapter per attribute group id, for "radio" and "color" groups; createSwatchGroup
     * fills it and the adapter holds that group's selection.
     */
    private SparseArray<AttributeAdapter> groupAdapters = new SparseArray<>();

    /**
     * Per attribute group id, a map from attribute id to its row index in that group's spinner or
     * swatch list. Example: attributes 5, 8 and 9 in that order give {5:0, 8:1, 9:2}.
     */
    private SparseArray<SparseIntArray> groupPositions = new SparseArray<>();

    private View countDownView;

    /**
     * Picture button waiting for a chosen image; pickImageFor sets it and onActivityResult writes
     * the file name and path onto it.
     */
    private View pendingImageView = null;

    /**
     * WebViews made for HTML short and full descriptions; onDestroy detaches and destroys
     * whichever of them is set.
     */
    private WebView shortDescWebView = null;

    private WebView descriptionWebView = null;


    /**
     * Opens the image picker once reading external storage is allowed. From Android M on, a
     * missing grant shows an explanation whose OK button requests the permission with code 1, and
     * onRequestPermissionsResult opens the picker if it is granted. Below M no runtime check is
     * made and the picker opens directly.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showDialogOk(
                        this,
                        Tr.trans("File read permission required in order to upload an image. Please grant required permission."),
                        (dialog, which) -> requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1), null);
                return;
            }
        }
        pickImage();
    }

    /**
     * AttachmentsActivity gets its title and list through static fields, so both are assigned
     * before the activity is started.
     */
    private void openAttachments() {
        AttachmentsActivity.pageTitle = product.attachments_text;
        AttachmentsActivity.attachments = product.attachments;
        startActivity(new Intent(this, AttachmentsActivity.class));
    }

    /**
     * A non-empty reviews_warning replaces the comments screen with a warning. Otherwise the
     * screen starts with request code 2, whose result onActivityResult reads to update the average
     * rating.
     */
    private void openComments() {
        // Open comments activity
        if (!isNullOrEmpty(product.reviews_warning)) {
            displayWarning(product.reviews_warning);
            return;
        }
        Intent intent = new Intent(this, ProductCommentsActivity.class);
        intent.putExtra("title", product.reviews_text);
        intent.putExtra("id_product", product.id_product);
        startActivityForResult(intent, 2);
    }

    /**
     * Counterpart of showDescription: shows the preview again, hides the full text and puts back
     * the expand label or icon chosen by use_icon_for_description_switch.
     */
    private void collapseDescription() {
        descriptionPreviewLabel.setVisibility(View.VISIBLE);
        descriptionContainer.setVisibility(View.GONE);
        if (G.getConfiguration().use_icon_for_description_switch == 0) {
            switchDescriptionButton.setText(Tr.trans("Show more"));
        } else {
            switchDescriptionButton.setTexts(null, "\ue80a");
        }
    }

    private void hideLoyalty() {
        loyaltyCardView.setVisibility(View.GONE);
    }

    /**
     * Hides every price label. The pack, eco-tax and unit price labels are only looked up in
     * updatePrices when first needed, so each may still be null here and is then skipped.
     */
    private void hideOptionalLabels() {
        priceLabel.setVisibility(View.GONE);
        oldPriceLabel.setVisibility(View.GONE);
        reductionLabel.setVisibility(View.GONE);
        if (packPriceLabel != null) {
            packPriceLabel.setVisibility(View.GONE);
        }
        if (ecoTaxPriceLabel != null) {
            ecoTaxPriceLabel.setVisibility(View.GONE);
        }
        if (unitPriceLabel != null) {
            unitPriceLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Used when quantity entry is off but a stock warning exists: the dialog shows only the
     * warning and the add-to-cart button. The button passes a null quantity, so requestAddToCart
     * asks the server to force the minimal quantity.
     */
    private void showQuantityWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.quantity_wanted, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextView warningSymbol = dialogView.findViewById(R.id.quantityWantedWarningSymbol);
        TextView warningLabel = dialogView.findViewById(R.id.quantityWantedWarningLabel);
        warningSymbol.setTextColor(fromHtml(product.dmt_stock_color_warning));
        warningLabel.setTextColor(fromHtml(product.dmt_stock_color_warning));
        warningLabel.setText(product.dmt_stock_warning);
        warningSymbol.setVisibility(View.VISIBLE);
        warningLabel.setVisibility(View.VISIBLE);

        dialogView.findViewById(R.id.quantityWantedLabelQuantity).setVisibility(View.GONE);
        dialogView.findViewById(R.id.quantityWantedTextBoxQuantity).setVisibility(View.GONE);

        CustomButton addToCart = dialogView.findViewById(R.id.quantityWantedButtonAddToCart);
        addToCart.setTexts(this.product.add_to_cart_text, "\uf217");
        addToCart.setBackground(createBackground(G.getConfiguration().colors.add_to_cart_bg));
        addToCart.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        addToCart.makeBold();
        addToCart.setOnClickListener(view -> {
            dialog.dismiss();
            requestAddToCart(null);
        });
        HomeLayoutBuilder.showDialog(dialog, false);
    }

    /**
     * Missing extras leave the ids at 0, which loadProduct still sends. The toolbar shows the
     * "name" extra until bindProductDetails replaces it with the loaded product name.
     */
    private void readIntentExtras() {
        // Retrieve ids and title
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        productId = intent.getIntExtra("id_product", 0);
        productAttributeId = intent.getIntExtra("id_product_attribute", 0);
        setupToolbarTitle(this, intent.getStringExtra("name"));
    }

    /**
     * Asks for a quantity before adding to cart. The prefilled value and the label use the
     * selected combination's minimal quantity, or the product's when no combination matches.
     */
    private void showQuantityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.quantity_wanted, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Display stock warning if any
        if (!isNullOrEmpty(product.dmt_stock_warning)) {
            TextView warningSymbol = dialogView.findViewById(R.id.quantityWantedWarningSymbol);
            TextView warningLabel = dialogView.findViewById(R.id.quantityWantedWarningLabel);
            warningSymbol.setTextColor(fromHtml(product.dmt_stock_color_warning));
            warningLabel.setTextColor(fromHtml(product.dmt_stock_color_warning));
            warningLabel.setText(product.dmt_stock_warning);
            warningSymbol.setVisibility(View.VISIBLE);
            warningLabel.setVisibility(View.VISIBLE);
        }

        // Select minimal quantity
        int minimal_quantity;
        CombinationCore.Combination combination = this.findSelectedCombination(true, true);
        if (combination == null) {
            minimal_quantity = this.product.minimal_quantity;
        } else {
            minimal_quantity = combination.minimal_quantity;
        }

        // Build quantity label
        TextView label = dialogView.findViewById(R.id.quantityWantedLabelQuantity);
        // Example: a minimal quantity of 3 gives "Quantity (At least 3 items):", while 1 or less
        // gives just "Quantity:"; a combination's attribute designation, when set, goes on a line
        // above it.
        String labelText = (minimal_quantity > 1 ? String.format(Tr.trans("Quantity (At least %s items)"), displayDigits(String.valueOf(minimal_quantity))) : Tr.trans("Quantity")) + ":";
        setStyledText(label, (combination != null && !isNullOrEmpty(combination.attribute_designation)) ? (combination.attribute_designation + "\n" + labelText) : labelText);

        EditText quantityText = dialogView.findViewById(R.id.quantityWantedTextBoxQuantity);
        quantityText.setText(String.valueOf(minimal_quantity));
        // Focus plus select-all lets the user overwrite the default just by typing.
        quantityText.requestFocus();
        quantityText.selectAll();
        // The keyboard's done action submits like the button; any other action returns false so
        // the system handles it.
        quantityText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            submitQuantity(dialog, quantityText);
            return true;
        });


        CustomButton addToCart = dialogView.findViewById(R.id.quantityWantedButtonAddToCart);
        addToCart.setTexts(this.product.add_to_cart_text, "\uf217");
        addToCart.setBackground(createBackground(G.getConfiguration().colors.add_to_cart_bg));
        addToCart.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        addToCart.makeBold();
        addToCart.setOnClickListener(view -> submitQuantity(dialog, quantityText));
        HomeLayoutBuilder.showDialog(dialog, true);
    }

    /**
     * Binds the fixed views and listeners. It has to run before loadProduct, since the empty view,
     * progress state and bindProduct all use these fields. The pack, eco-tax, unit price, last
     * quantities, availability date and loyalty labels are found later, only when the product
     * needs them.
     */
    protected void bindViews() {
        // Set up nav button and onclick listener for this button
        super.bindViews();
        // emptyViewState 0 closes the page and 1 reloads the product; other values do nothing.
        emptyViewButton.setOnClickListener(view -> {
            if (ProductPageActivity.this.emptyViewState == 0) {
                ProductPageActivity.this.finish();
            } else if (ProductPageActivity.this.emptyViewState == 1) {
                ProductPageActivity.this.loadProduct();
            }
        });
        this.nameLabel = findViewById(R.id.productPageLabelName);
        this.referenceLabel = findViewById(R.id.productPageLabelReference);
        this.quantityLabel = findViewById(R.id.productPageLabelQuantity);
        this.availabilityLabel = findViewById(R.id.productPageLabelAvailability);
        this.priceLabel = findViewById(R.id.productPageLabelPrice);
        this.oldPriceLabel = findViewById(R.id.productPageLabelOldPrice);
        this.reductionLabel = findViewById(R.id.productPageLabelReduction);
        this.shortDescriptionLabel = findViewById(R.id.productPageLabelDescriptionShort);
        this.descriptionLabel = findViewById(R.id.productPageLabelDescription);
        this.descriptionPreviewLabel = findViewById(R.id.productPageLabelDescriptionPreview);
        this.likeButton = findViewById(R.id.productPageButtonLiked);
        this.alertButton = findViewById(R.id.productPageButtonAlerted);
        this.shareButton = findViewById(R.id.productPageButtonShare);
        this.resetImagesButton = findViewById(R.id.productPageButtonResetImages);
        this.addToCartButton = findViewById(R.id.productPageButtonAddToCart);
        this.callButton = findViewById(R.id.productPageButtonCall);
        this.featuresButton = findViewById(R.id.productPageButtonFeatures);
        this.reviewsButton = findViewById(R.id.productPageButtonReviews);
        this.switchDescriptionButton = findViewById(R.id.productPageButtonSwitchDescription);
        this.switchDescriptionButton.setPadding(this.spacing, this.spacing, this.spacing, this.spacing);
        this.primaryButtonsContainer = findViewById(R.id.productPagePrimaryButtonsContainer);
        this.fullSizeContainer = findViewById(R.id.productPageViewFullSizeContainer);
        this.viewsBlock = findViewById(R.id.productPageViewsBlock);

        // The old price is always struck through; the flag is OR-ed in so the label's other paint
        // flags stay.
        this.oldPriceLabel.setPaintFlags(oldPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.contentContainer = findViewById(R.id.productPageContainer);
        this.quantityAndAvailabilityContainer = findViewById(R.id.productPageQuantityAndAvailabilityContainer);
        this.descriptionContainer = findViewById(R.id.productPageLabelDescriptionContainer);
        this.countDownView = findViewById(R.id.productPageCountDown);
        this.combinationsContainer = findViewById(R.id.productPageCombinationsContainer);
        this.bottomContainer = findViewById(R.id.productPageBottomContainer);
        this.loyaltyCardView = findViewById(R.id.loyaltyCardView);

        hideEmptyView();

        likeButton.setOnClickListener(view -> onWishClicked());
        alertButton.setOnClickListener(view -> onAlertClicked());
        resetImagesButton.setOnClickListener(view -> refreshImages());
    }

    /**
     * Request code 1 marks the picker result in onActivityResult; the storage permission request
     * also uses 1, but its answer comes through onRequestPermissionsResult instead.
     */
    private void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    /**
     * Appends the accessories slider only when it holds at least one product; a null or empty list
     * adds nothing.
     */
    private void addAccessories() {
        if (this.product.accessories != null && this.product.accessories.products != null && this.product.accessories.products.size() != 0) {
            addLayoutSection(this.product.accessories);
        }
    }

    private void addCrossSelling() {
        if (this.product.cross_selling != null && this.product.cross_selling.products != null && this.product.cross_selling.products.size() != 0) {
            addLayoutSection(this.product.cross_selling);
        }
    }

    /**
     * Shows up to two stock state rows. A row appears only when its text is set, and its checked
     * flag picks the checked or unchecked color and icon code, 0 meaning unchecked. With both
     * texts empty the containers are left as the layout has them.
     */
    private void updateStockIndicators() {
        if (isNullOrEmpty(this.product.dmt_stock_state1) && isNullOrEmpty(this.product.dmt_stock_state2)) {
            return;
        }
        ViewGroup container1 = findViewById(R.id.productPageLabelDmtStock1Container);
        ViewGroup container2 = findViewById(R.id.productPageLabelDmtStock2Container);
        TextView stateLabel1 = findViewById(R.id.productPageLabelDmtStockState1);
        TextView symbolLabel1 = findViewById(R.id.productPageLabelDmtStockSymbol1);
        TextView stateLabel2 = findViewById(R.id.productPageLabelDmtStockState2);
        TextView symbolLabel2 = findViewById(R.id.productPageLabelDmtStockSymbol2);
        Integer checkedColor = fromHtml(this.product.dmt_stock_color_checked);
        Integer uncheckedColor = fromHtml(this.product.dmt_stock_color_unchecked);
        if (!isNullOrEmpty(this.product.dmt_stock_state1)) {
            stateLabel1.setText(this.product.dmt_stock_state1);
            if (this.product.dmt_stock_checked1 == 0) {
                stateLabel1.setTextColor(uncheckedColor);
                symbolLabel1.setTextColor(uncheckedColor);
                symbolLabel1.setText("\uf096");
            } else {
                stateLabel1.setTextColor(checkedColor);
                symbolLabel1.setTextColor(checkedColor);
                symbolLabel1.setText("\ue826");
            }
            container1.setVisibility(View.VISIBLE);
        }
        if (!isNullOrEmpty(this.product.dmt_stock_state2)) {
            stateLabel2.setText(this.product.dmt_stock_state2);
            if (this.product.dmt_stock_checked2 == 0) {
                stateLabel2.setTextColor(uncheckedColor);
                symbolLabel2.setTextColor(uncheckedColor);
                symbolLabel2.setText("\uf096");
            } else {
                stateLabel2.setTextColor(checkedColor);
                symbolLabel2.setTextColor(checkedColor);
                symbolLabel2.setText("\ue826");
            }
            container2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the bottom sections in the order the product's layouts list names them, so that list
     * decides which sections appear and in what order. Unknown names are ignored and a repeated
     * name adds its section again. It runs inside bindProduct, after contentWidth is known, which
     * the sliders size from.
     */
    private void addLayouts() {
        if (this.product.layouts == null || this.product.layouts.size() == 0) {
            return;
        }
        for (String layout : this.product.layouts) {
            switch (layout) {
                case "pack":
                    addPackItems();
                    break;
                case "accessories":
                    addAccessories();
                    break;
                case "path":
                    addPathSection();
                    break;
                case "tags":
                    addTags();
                    break;
                case "products_category":
                    addProductsCategory();
                    break;
                case "cross_selling":
                    addCrossSelling();
                    break;
                case "ppb_sliders":
                    addPpbSliders();
                    break;
                case "videos":
                    addVideos();
                    break;
            }
        }
    }

    /**
     * Each slider that has products gets its own heading and slider, in list order; sliders
     * without products are skipped.
     */
    private void addPpbSliders() {
        if (this.product.ppb_sliders == null || this.product.ppb_sliders.size() == 0) {
            return;
        }
        for (Layout layout : this.product.ppb_sliders) {
            if (layout.products != null && layout.products.size() > 0) {
                addLayoutSection(layout);
            }
        }
    }

    private void addPackItems() {
        if (product.pack_items == null || product.pack_items.products == null || product.pack_items.products.size() == 0) {
            return;
        }
        addLayoutSection(product.pack_items);
    }

    /**
     * Horizontal row of path entries drawn by PathAdapter in the configured path colors; added
     * only when the path has entries.
     */
    private void addPathSection() {
        if (this.product.path != null && this.product.path.size() != 0) {
            String bg = G.getConfiguration().colors.path_bg;
            String fg = G.getConfiguration().colors.path_fg;
            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(dpToPx(4), 0, dpToPx(4), 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, 0, 0);
            recyclerView.setLayoutParams(layoutParams);
            recyclerView.setAdapter(new PathAdapter(this, this.product.path, true, bg, fg));
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            this.bottomContainer.addView(recyclerView);
        }
    }

    private void addProductsCategory() {
        if (product.products_category == null || product.products_category.products == null || product.products_category.products.size() == 0) {
            return;
        }
        addLayoutSection(product.products_category);
    }

    /**
     * ratingBar is bound only here, so it stays null when can_display_rating isn't 1;
     * onActivityResult checks can_display_rating before using it. In right-to-left locales the
     * stars are aligned right.
     */
    private void updateRating() {
        if (this.product.can_display_rating == 1) {
            this.ratingBar = findViewById(R.id.productPageRatingAverage);
            this.ratingBar.setStarBackgroundColor(fromHtml(product.rating_empty_color));
            this.ratingBar.setFillColor(fromHtml(product.rating_fill_color));
            if (G.getLocalization().is_rtl == 1) {
                ratingBar.setGravity(SimpleRatingBar.Gravity.Right);
            }
            this.ratingBar.setRating(product.rating_average);
            this.ratingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after a successful product reply. Listeners are set first; the width read and
     * bindProduct are posted to the content container rather than run now. The progress bar is
     * hidden and the container shown right away, before that posted task runs.
     */
    private void bindProductDetails() {
        setupToolbarTitle(this, this.productResponse.data.name);
        // Customization is checked first, so required-field errors show before any quantity dialog
        // opens. requestAddToCart checks it again before sending.
        this.addToCartButton.setOnClickListener((view) -> {
            // Retrieve customization
            CustomizationCore.CartCustomization customization = collectCustomization();
            if (customization == null) {
                return;
            }
            // Three paths: with quantity entry on, the quantity dialog opens; otherwise a stock
            // warning opens the warning dialog; otherwise the item is added at once with the
            // minimal quantity forced.
            if (this.product.quantity_wanted_enabled == 1) {
                showQuantityDialog();
            } else if (!isNullOrEmpty(this.product.dmt_stock_warning)) {
                showQuantityWarningDialog();
            } else {
                requestAddToCart(null);
            }
        });
        // The feature groups reach FeaturesActivity through a static field set before it starts.
        this.featuresButton.setOnClickListener(view -> {
            FeaturesActivity.featureGroups = this.product.feature_groups;
            Intent intent = new Intent(this, FeaturesActivity.class);
            intent.putExtra("title", product.features_text);
            startActivity(intent);
        });
        this.contentContainer.post(() -> {
            this.contentWidth = contentContainer.getWidth();
            bindProduct(productResponse.data);
        });
        // Floating buttons are refreshed only when show_fabs is 1.
        if (productResponse.data.show_fabs == 1) {
            new FabController(ProductPageActivity.this).refreshFabs();
        }
        hideProgressBar();
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Horizontal tag row with a top and bottom margin of spacing; nothing is added when there are
     * no tags.
     */
    private void addTags() {
        if (this.product.tags == null || this.product.tags.size() == 0) {
            return;
        }

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, this.spacing, 0, this.spacing);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setAdapter(new TagAdapter(this, product.tags, true));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.bottomContainer.addView(recyclerView);
    }

    /**
     * Adds a heading and a horizontal video row sized for the screen class. The content width,
     * less both side margins, is split among the configured items per row, with fewer than one
     * item counted as one; a non-positive height falls back to 100 dp.
     */
    private void addVideos() {
        if (this.product.videos == null || this.product.videos.videos == null || this.product.videos.videos.size() == 0) {
            return;
        }
        TextView txt = new TextView(this);
        setHeadingText(txt, Tr.trans("Related videos"));
        txt.setTypeface(loadFont(this), Typeface.BOLD);
        txt.setPadding(this.spacing, this.spacing, this.spacing, 0);
        this.bottomContainer.addView(txt);
        int items, height;
        switch (screenSize) {
            case Mobile:
                items = this.product.videos.items_in_mobile;
                height = this.product.videos.height_in_mobile;
                break;
            case Phablet:
                items = this.product.videos.items_in_phablet;
                height = this.product.videos.height_in_phablet;
                break;
            default:
                items = this.product.videos.items_in_tablet;
                height = this.product.videos.height_in_tablet;
                break;
        }
        int spacing2x = dpToPx(4);
        // Example: contentWidth 1080, dpToPx(4) giving 12 and 3 items per row give (1080 - 12 -
        // 12) / 3 = 352 pixels per item.
        int itemWidth = (this.contentWidth - spacing2x - spacing2x) / (items < 1 ? 1 : items);
        height = dpToPx(height <= 0 ? 100 : height);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setHasFixedSize(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        layoutParams.setMargins(spacing2x, this.spacing, spacing2x, this.spacing);
        recyclerView.setLayoutParams(layoutParams);
        VideoAdapter adapter;
        adapter = new VideoAdapter(this, this.product.videos.videos, itemWidth, this.product.videos.stretch_image == 1, this.product.videos.display_name == 1);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.bottomContainer.addView(recyclerView);
    }

    /**
     * Hides the content, then shows the retry state when offline, or shows progress and posts
     * get_product_by_id. The returned tag goes into the inherited tag field and the reply comes
     * back through handleResponse. The empty view's reload action calls this method again.
     */
    private void loadProduct() {
        // Display waiting mode
        this.contentContainer.setVisibility(View.INVISIBLE);
        if (RequestHelper.isNetworkUnavailable(this)) {
            showRetryState(Tr.trans("Please check your internet connection."));
            return;
        }
        showProgress();
        hideEmptyView();
        // Prepare options for POST request
        HashMap<String, String> map = new HashMap<>();
        map.put("id_product", String.valueOf(productId));
        map.put("id_product_attribute", String.valueOf(productAttributeId));
        // Start loading product
        this.tag = RequestHelper.sendRequest(ProductPageActivity.this, "get_product_by_id", map);
    }

    private void updateButtons() {
        // Share button choice: link sharing only, image sharing only, or, with both enabled, a
        // dialog offering both. With neither enabled the button is hidden.
        if (this.product.can_share != 0 || this.product.can_share_image != 0) {
            this.shareButton.setTextColor(fromHtml(G.getConfiguration().colors.icon_share_f));
            if (this.product.can_share == 0) {
                this.shareButton.setOnClickListener(view -> shareImage());
            } else if (this.product.can_share_image == 0) {
                this.shareButton.setOnClickListener(view -> shareText());
            } else {
                this.shareButton.setOnClickListener(view -> showShareDialog());
            }
            this.shareButton.setVisibility(View.VISIBLE);
        } else {
            this.shareButton.setVisibility(View.GONE);
        }
        // The primary row holds add-to-cart and call side by side, weighted by shop_phone_width,
        // which defaults to 30. Example: width 30 gives weights 70 and 30, so add-to-cart takes
        // 70% of the row when both show. The whole row is hidden when neither applies.
        if (this.product.can_add_to_cart != 0 || !isNullOrWhiteSpace(this.product.shop_phone)) {
            int phoneSize = 30;
            if (G.getConfiguration().shop_phone_width > 0) {
                phoneSize = G.getConfiguration().shop_phone_width;
            }
            if (this.product.can_add_to_cart == 0) {
                this.addToCartButton.setVisibility(View.GONE);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (100 - phoneSize)
                );
                this.addToCartButton.setLayoutParams(params);
                // A minimal quantity above 1 is appended to the text, e.g. a minimal quantity of 3
                // adds " (3)".
                this.addToCartButton.setTexts((this.product.minimal_quantity > 1) ? String.format(Locale.getDefault(), "%s (%d)", this.product.add_to_cart_text, this.product.minimal_quantity) : this.product.add_to_cart_text, "\uf217");
                this.addToCartButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.add_to_cart_bg));
                this.addToCartButton.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_fg));
                this.addToCartButton.makeBold();
            }
            if (!isNullOrWhiteSpace(this.product.shop_phone)) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (phoneSize)
                );
                this.callButton.setLayoutParams(params);
                this.callButton.setOnClickListener(view -> makePhoneCall(this, this.product.shop_phone));
                this.callButton.setTexts(isNullOrWhiteSpace(this.product.shop_phone_text) ? null : this.product.shop_phone_text, "\ue80c");
                if (!isNullOrEmpty(G.getConfiguration().colors.shop_phone_bg)) {
                    this.callButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.shop_phone_bg));
                }
                if (!isNullOrEmpty(G.getConfiguration().colors.shop_phone_fg)) {
                    this.callButton.setTextColor(fromHtml(G.getConfiguration().colors.shop_phone_fg));
                }
            } else {
                this.callButton.setVisibility(View.GONE);
            }
        } else {
            this.primaryButtonsContainer.setVisibility(View.GONE);
        }

        boolean disabledFeatures = this.product.feature_groups == null || this.product.feature_groups.size() == 0;
        boolean disabledReviews = this.product.reviews_enabled == 0;
        boolean disabledAttachments = this.product.attachments == null || this.product.attachments.size() == 0;

        int padding12 = dpToPx(12);

        // Features and reviews share a row: with both off, both containers are hidden; with only
        // one off, that button stays in place but is disabled and drawn in the disabled colors.
        if (disabledFeatures && disabledReviews) {
            findViewById(R.id.productPageFeaturesContainer).setVisibility(View.GONE);
            findViewById(R.id.productPageReviewsContainer).setVisibility(View.GONE);
        } else {
            this.featuresButton.setTexts(this.product.features_text, "\uf274");
            this.featuresButton.setPadding(0, padding12, 0, padding12);
            if (disabledFeatures) {
                this.featuresButton.setEnabled(false);
                this.featuresButton.setTextColor(fromHtml(G.getConfiguration().colors.default_button_disabled_fg));
                this.featuresButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.default_button_disabled_bg));
            } else {
                this.featuresButton.setTextColor(fromHtml(G.getConfiguration().colors.default_text_fg));
            }

            this.reviewsButton.setTexts(this.product.reviews_text, "\uf0e6");
            this.reviewsButton.setPadding(0, padding12, 0, padding12);
            if (disabledReviews) {
                this.reviewsButton.setTextColor(fromHtml(G.getConfiguration().colors.default_button_disabled_fg));
                this.reviewsButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.default_button_disabled_bg));
                this.reviewsButton.setEnabled(false);
            } else {
                this.reviewsButton.setTextColor(fromHtml(G.getConfiguration().colors.default_text_fg));
                this.reviewsButton.setOnClickListener(view -> openComments());
            }
        }

        // The attachments button shows the file count, e.g. three files append " (3)", the digits
        // formatted by displayDigits.
        if (!disabledAttachments) {
            CustomButton btnAttachments = findViewById(R.id.productPageButtonAttachments);
            btnAttachments.setTexts(String.format(Locale.getDefault(), "%s (%s)", this.product.attachments_text, displayDigits(String.valueOf(this.product.attachments.size()))), "\ue805");
            btnAttachments.setTextColor(fromHtml(G.getConfiguration().colors.default_text_fg));
            btnAttachments.setPadding(0, padding12, 0, padding12);
            btnAttachments.setOnClickListener(view -> openAttachments());
            findViewById(R.id.productPageAttachmentsContainer).setVisibility(View.VISIBLE);
        }

        // Only custom button keys 1 and 2 have slots in the layout; other keys are skipped. A
        // url_app action opens the link with mode 1, any other action with mode 0.
        if (this.product.custom_buttons != null) {
            for (Map.Entry<Integer, ProductCustomButtonCore.Button> entry : this.product.custom_buttons.entrySet()) {
                ProductCustomButtonCore.Button btn = entry.getValue();
                int id, containerId;
                int key = entry.getKey();
                if (key == 1) {
                    id = R.id.productPageCustomButton1;
                    containerId = R.id.productPageCustomButton1Container;
                } else if (key == 2) {
                    id = R.id.productPageCustomButton2;
                    containerId = R.id.productPageCustomButton2Container;
                } else continue;
                CustomButton button = findViewById(id);
                button.setTexts(btn.text, btn.icon);
                button.setTextColor(fromHtml(G.getConfiguration().colors.default_text_fg));
                button.setPadding(0, padding12, 0, padding12);
                button.setOnClickListener(view -> {
                    if (btn.action.equals("url_app"))
                        openLink(this, btn.url, 1, btn.text, btn.customer_centric == 1);
                    else
                        openLink(this, btn.url, 0, btn.text, btn.customer_centric == 1);
                });
                findViewById(containerId).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The countdown appears only when enabled and the specific price has an active countdown;
     * ProductCountdown is built on the view with the price's end time and isn't kept in a field.
     */
    private void updateCountDown() {
        if (this.product.can_display_countdown == 1 && this.product.specificPrice != null && this.product.specificPrice.hasActiveCountDown()) {
            new ProductCountdown(this.countDownView, this.product.specificPrice.getTo());
            this.countDownView.setVisibility(View.VISIBLE);
        } else {
            this.countDownView.setVisibility(View.GONE);
        }
    }

    /**
     * Header for one attribute group: its public name plus a count label that is hidden when the
     * count text is empty.
     */
    private View createGroupLabel(ViewGroup parent, AttributeGroup attributeGroup) {
        View view = getLayoutInflater().inflate(R.layout.attribute_group, parent, false);
        TextView nameLabel = view.findViewById(R.id.attributeGroupLabelName);
        TextView countLabel = view.findViewById(R.id.attributeGroupLabelCount);
        HomeLayoutBuilder.setStyledText(nameLabel, attributeGroup.public_name);
        if (isNullOrEmpty(attributeGroup.attributes_count)) {
            countLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(countLabel, attributeGroup.attributes_count);
        }
        return view;
    }

    /**
     * Builds a spinner for a "select" group and registers it and its id-to-index map under the
     * group id. The attribute with default_on "1" is preselected; if several have it the last
     * wins, and with none the first row is used. Every later choice runs findSelectedCombination
     * to refresh the page.
     */
    private View createSpinnerGroup(AttributeGroup attributeGroup) {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        container.setBackgroundResource(R.drawable.spinner_container_bg);
        Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(layoutParams);
        this.groupSpinners.put(attributeGroup.id_attribute_group, spinner);
        int counter = 0;
        int defaultOnIndex = 0;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        SparseIntArray positions = new SparseIntArray();
        for (Attribute attribute : attributeGroup.attributes) {
            if (attribute.default_on != null && attribute.default_on.equals("1")) {
                defaultOnIndex = counter;
            }
            positions.put(attribute.id_attribute, counter);
            adapter.add(attribute.name);
            counter++;
        }
        this.groupPositions.put(attributeGroup.id_attribute_group, positions);
        spinner.setAdapter(adapter);
        // Passing false selects without animation.
        spinner.setSelection(defaultOnIndex, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                findSelectedCombination(false, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                findSelectedCombination(false, true);
            }
        });
        if (G.getLocalization().is_rtl == 1) {
            spinner.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        }
        container.addView(spinner);
        return container;
    }

    /**
     * isColor is true for color groups and false for radio groups.
     */
    private View createSwatchGroup(AttributeGroup attributeGroup, boolean isColor) {
        // Each attribute with default_on "1" is marked selected and the list scrolls to the last
        // of them. The adapter, not a view, holds the selection that findSelectedCombination reads
        // back.
        int defaultOnIndex = 0;
        int counter = 0;
        ArrayList<AttributeItem> items = new ArrayList<>();
        SparseIntArray positions = new SparseIntArray();
        for (Attribute attribute : attributeGroup.attributes) {
            AttributeItem item = new AttributeItem();
            item.id_attribute = attribute.id_attribute;
            item.title = attribute.name;
            item.color = attribute.color;
            item.pattern = attribute.pattern;
            if (attribute.default_on != null && attribute.default_on.equals("1")) {
                defaultOnIndex = counter;
                item.selected = true;
            } else {
                item.selected = false;
            }
            items.add(item);
            positions.put(attribute.id_attribute, counter);
            counter++;
        }
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AttributeAdapter adapter = new AttributeAdapter(this, items, isColor);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.scrollToPosition(defaultOnIndex);
        this.groupAdapters.put(attributeGroup.id_attribute_group, adapter);
        this.groupPositions.put(attributeGroup.id_attribute_group, positions);
        return recyclerView;
    }

    /**
     * Builds the form key for a customization value: for id 12, type 0 gives "file12" and type 1
     * gives "textField12"; any other type gives null.
     */
    private String getFieldName(int id, byte type) {
        // Locale.US keeps the id in ASCII digits whatever the phone's language.
        switch (type) {
            case 0:
                return String.format(Locale.US, "file%d", id);
            case 1:
                return String.format(Locale.US, "textField%d", id);
        }
        return null;
    }

    /**
     * Dismisses the dialog first, then adds to cart only for a positive whole number. Example: "3"
     * sends qty 3 and "007" sends 7, while "0", "-2", empty or non-numeric text only close the
     * dialog.
     */
    private void submitQuantity(AlertDialog dialog, EditText quantityTextBox) {
        dialog.dismiss();
        String txt = quantityTextBox.getText().toString();
        try {
            int qty = Integer.parseInt(txt);
            if (qty > 0) {
                requestAddToCart(String.valueOf(qty));
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Tear-down order: detach from the parent, clear history and cache, load a blank page, pause,
     * drop child views, then destroy. The parent cast requires the view to still sit inside a
     * ViewGroup.
     */
    private void destroyWebView(WebView webView) {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.clearHistory();
        webView.clearCache(false);
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * Each product slider gets a bold heading with the layout's name, then the slider itself, both
     * appended to the bottom container in call order.
     */
    private void addLayoutSection(Layout layout) {
        TextView txt = new TextView(this);
        setHeadingText(txt, layout.name);
        txt.setTypeface(loadFont(this), Typeface.BOLD);
        txt.setPadding(ProductPageActivity.this.spacing, ProductPageActivity.this.spacing, ProductPageActivity.this.spacing, 0);
        this.bottomContainer.addView(txt);
        HomeLayoutBuilder.addProductSlider(this, this.bottomContainer, layout, screenSize, contentWidth);
    }

    /**
     * Shows only the discount rows that apply to the combination: discount i is visible when the
     * combination's quantity_discounts contains i. The table child at i + 2 is treated as discount
     * i's row, leaving the first two children untouched. The card hides when no row is visible.
     */
    private void updateQuantityDiscounts(Combination combination) {
        if (!this.product.hasQuantityDiscount()) {
            return;
        }
        int visibles = 0;
        for (int i = 0; i < this.product.quantity_discounts.size(); i++) {
            boolean visible = combination.quantity_discounts != null && combination.quantity_discounts.contains(i);
            if (visible) {
                visibles++;
            }
            View row = discountsTable.getChildAt(i + 2);
            if (row != null) {
                row.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        discountsCardView.setVisibility((visibles == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the page in a fixed order. buildImageViews must come before the page listener and
     * ProductImageShare below, which use viewPager and imageAdapter. With attribute groups, the
     * widgets are built, the preselected combination applied, and findSelectedCombination
     * refreshes stock, prices, images and buttons; without them the same updates come straight
     * from the product, using combination id 0.
     */
    private void bindProduct(FullyLoadedProduct loadedProduct) {
        this.product = loadedProduct;
        updateButtons();
        bindNameAndPrices();
        updateDescriptions();
        buildImageViews();
        updateCountDown();
        if (loadedProduct.hasQuantityDiscount()) {
            buildDiscounts();
        }
        boolean hasCombinations = loadedProduct.attribute_groups != null && loadedProduct.attribute_groups.size() > 0;
        if (hasCombinations) {
            buildAttributeGroups();
            selectCombinationAttributes(loadedProduct.id_product_attribute);
            // When all images must stay visible, the refresh skips image syncing and refreshImages
            // shows the unfiltered set.
            if (loadedProduct.display_all_images == 1) {
                findSelectedCombination(false, false);
                refreshImages();
            } else {
                findSelectedCombination(false, true);
            }
        } else {
            updateQuantity(loadedProduct.quantity_display, loadedProduct.quantity, loadedProduct.minimal_quantity);
            updateAvailabilityDate(loadedProduct);
            updateLoyalty(loadedProduct.loyalty);
            if (loadedProduct.wish_type == 0) {
                updateWishButton(false, false);
            } else {
                updateWishButton(loadedProduct.isLiked(0), true);
            }
            // && binds tighter than ||: the alert button is hidden when alert_type is 0, or when
            // it is 1 and G.hasCustomerDisplay() is false. Otherwise it shows only while the
            // product is out of stock, ordering out of stock isn't allowed, and the product is
            // available for order.
            if (loadedProduct.alert_type == 0 || loadedProduct.alert_type == 1 && !G.hasCustomerDisplay()) {
                updateAlertButton(false, false);
            } else {
                updateAlertButton(loadedProduct.isAlerted(0), loadedProduct.quantity < 1 && loadedProduct.allow_oosp == 0 && loadedProduct.available_for_order == 1);
            }
        }
        // Customization inputs are built only for a customizable product that has fields;
        // collectCustomization later reads them back.
        boolean hasCustomization = loadedProduct.customizable > 0 && loadedProduct.customization_fields != null && loadedProduct.customization_fields.size() > 0;
        if (hasCustomization) {
            this.customizationContainer = findViewById(R.id.productPageCustomizationContainer);
            buildCustomizationFields();
            findViewById(R.id.productPageCustomizationCardView).setVisibility(View.VISIBLE);
        }
        updateRating();
        updateStockIndicators();
        addLayouts();
        // Swiping scrolls the thumbnail strip, when there is one, and records the shown image id.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (thumbnailRecycler != null) {
                    thumbnailRecycler.scrollToPosition(position);
                }
                selectImage(position);
            }
        });

        // ProductImageShare gets the pager and adapter to share the shown image; permission
        // results for it are routed from onRequestPermissionsResult.
        imageShare = new ProductImageShare(this, viewPager, imageAdapter, loadedProduct.name, loadedProduct.link);

    }

    /**
     * Takes the product or a combination; its date and isComingSoon decide the text, while the
     * prefix label always comes from the loaded product. The label is found in bindNameAndPrices
     * only when can_display_availability_date is 1, which this early return matches.
     */
    private void updateAvailabilityDate(ProductionCore product) {
        if (product.can_display_availability_date == 0) {
            return;
        }
        if (product.isComingSoon()) {
            availabilityDateLabel.setText(
                    isNullOrEmpty(this.product.availability_date_label) ?
                            product.availability_date_display :
                            String.format("%s %s", this.product.availability_date_label, product.availability_date_display)
            );
            availabilityDateLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            availabilityDateLabel.setVisibility(View.VISIBLE);
        } else {
            availabilityDateLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the quantity text, last-quantities hint, availability badge and add-to-cart state
     * for the product or a combination. quantityText is the display string shown to the user,
     * while quantity drives the comparisons.
     */
    private void updateQuantity(String quantityText, int quantity, int minQuantity) {
        boolean hideQuantityBox = false;
        boolean hideAvailabilityBox = false;
        if (this.product.can_display_quantity != 1 || (quantity <= 0)) {
            quantityLabel.setVisibility(View.GONE);
            hideQuantityBox = true;
        } else {
            String quantityWithUnit;
            // Example: quantity 1 shows the translated "one item"; quantity 5 with quantityText
            // "5" and label "In stock" shows "In stock: 5 items".
            if (quantity == 1) {
                quantityWithUnit = Tr.trans("one item");
            } else {
                quantityWithUnit = String.format(Tr.trans("%s items"), quantityText);
            }
            String labelText = isNullOrWhiteSpace(this.product.quantity_available_label) ? quantityWithUnit : String.format("%s: %s", this.product.quantity_available_label, quantityWithUnit);
            this.quantityLabel.setText(labelText);
            this.quantityLabel.setVisibility(View.VISIBLE);
        }

        if (this.lastQuantitiesLabel != null) {
            // The hint shows only when 1 <= quantity <= last_quantities; e.g. last_quantities 3
            // shows it at quantity 2 or 3 and hides it at 0 or 4.
            if (this.product.can_display_last_quantities != 1 || (quantity <= 0) || (quantity > this.product.last_quantities) || isNullOrEmpty(this.product.last_quantities_label)) {
                lastQuantitiesLabel.setVisibility(View.GONE);
            } else {
                lastQuantitiesLabel.setVisibility(View.VISIBLE);
            }
        }

        boolean canBuy = false;

        // Display availability warning if needed
        String[] availabilityStatus = ProductCore.detectAvailabilityStatus(this.product, quantity);
        String availabilityWarning = availabilityStatus[0];
        String availabilityType = availabilityStatus[1];

        // detectAvailabilityStatus returns the warning text and a type. Types "in" and "oos" allow
        // buying while "out" and "other" don't, and an empty or unknown type leaves canBuy false;
        // each known type also picks the badge colors.
        if (!isNullOrEmpty(availabilityType)) {
            switch (availabilityType) {
                case "in": {
                    // Order is allowed
                    canBuy = true;
                    availabilityLabel.setBackground(createBackground(G.getConfiguration().colors.success_bg));
                    availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                }
                case "out": {
                    // Order is not allowed
                    availabilityLabel.setBackground(createBackground(G.getConfiguration().colors.danger_bg));
                    availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                }
                case "other": {
                    availabilityLabel.setBackground(createBackground(G.getConfiguration().colors.warning_bg));
                    availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.warning_fg));
                    break;
                }
                case "oos": {
                    canBuy = true;
                    availabilityLabel.setBackground(createBackground(G.getConfiguration().colors.prebuy_bg));
                    availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
                }
            }
        }

        // Set availability warning text
        if ((this.product.can_display_availability == 0) || isNullOrEmpty(availabilityWarning)) {
            availabilityLabel.setVisibility(View.GONE);
            hideAvailabilityBox = true;
        } else {
            availabilityLabel.setText(availabilityWarning);
            availabilityLabel.setVisibility(View.VISIBLE);
        }

        // Display or hide quantity and availability section
        if (hideQuantityBox && hideAvailabilityBox) {
            quantityAndAvailabilityContainer.setVisibility(View.GONE);
        } else {
            quantityAndAvailabilityContainer.setVisibility(View.VISIBLE);
        }

        // Enable or disable add to cart button
        if (canBuy) {
            addToCartButton.setEnabled(true);
            addToCartButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.add_to_cart_bg));
            addToCartButton.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        } else {
            addToCartButton.setEnabled(false);
            addToCartButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.add_to_cart_disabled_bg));
            addToCartButton.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_disabled_fg));
        }

        // The minimal quantity is appended only when buying is possible; a disabled button shows
        // the plain text.
        if (minQuantity > 1 && canBuy) {
            addToCartButton.setTexts(String.format(Locale.getDefault(), "%s (%s)", product.add_to_cart_text, displayDigits(String.valueOf(minQuantity))), "\uf217");
        } else
            addToCartButton.setTexts(this.product.add_to_cart_text, "\uf217");
    }

    /**
     * Rebuilds the pager and thumbnails. An id from image_orders is kept only if it has both the
     * cart and large image types and, when allowedImageIds is non-empty, is in that list; an id
     * excluded by the list turns on the reset button. imageIds is built in step with the two URL
     * lists.
     */
    private void updateImages(ArrayList<Integer> allowedImageIds, int product_attribute_id) {
        imageIds = new ArrayList<>();
        ArrayList<String> scrollingImages = new ArrayList<>();
        ArrayList<String> popupImages = new ArrayList<>();
        String smallImagesType = G.getConfiguration().image_types.get("cart");
        String bigImagesType = G.getConfiguration().image_types.get("large");
        Image cover_image = product.getProductImage(product_attribute_id, smallImagesType);
        int defaultPosition = -1;
        int selectedPosition = -1;
        boolean hasImagesNotDisplayed = false;
        // Id of the cover image for the given combination, or 0 when there is none; it is the
        // fallback page.
        int temp = cover_image == null ? 0 : cover_image.id_image;
        for (int id_image : product.image_orders) {
            HashMap<String, Image> image = product.images.get(id_image);
            if (image == null) continue;
            boolean small_image_exists = image.containsKey(smallImagesType);
            boolean big_image_exists = image.containsKey(bigImagesType);
            if (!small_image_exists || !big_image_exists) {
                continue;
            }
            Image small_image = image.get(smallImagesType);
            Image big_image = image.get(bigImagesType);
            if (small_image == null || big_image == null) {
                continue;
            }
            if (allowedImageIds == null || allowedImageIds.size() == 0 || allowedImageIds.contains(id_image)) {
                scrollingImages.add(small_image.url);
                popupImages.add(big_image.url);
                imageIds.add(id_image);
            } else {
                hasImagesNotDisplayed = true;
            }
            // The previously shown image wins if it passed the filter, then the cover, then page
            // 0. Only the cover case calls selectImage, since in the first case selectedImageId
            // already holds the right id.
            if (imageIds.contains(selectedImageId) && id_image == selectedImageId) {
                selectedPosition = imageIds.size() - 1;
            }
            if (temp > 0 && id_image == temp && imageIds.contains(temp)) {
                defaultPosition = imageIds.size() - 1;
            }
        }
        if (selectedPosition <= -1) {
            if (defaultPosition > -1) {
                selectedPosition = defaultPosition;
                selectImage(selectedPosition);
            } else {
                selectedPosition = 0;
            }
        }
        // Right-to-left locales reverse all three lists and mirror the position. Example: 4 images
        // with position 1 selected end at position 4 - 1 - 1 = 2.
        if (G.getLocalization().is_rtl == 1) {
            Collections.reverse(scrollingImages);
            Collections.reverse(popupImages);
            Collections.reverse(imageIds);
            selectedPosition = imageIds.size() - 1 - selectedPosition;
        }
        imageAdapter.setImages(popupImages);
        this.viewPager.setAdapter(imageAdapter);
        this.viewPager.setCurrentItem(selectedPosition, false);
        // Album type 2 uses the thumbnail strip from buildImageViews; other types use the dot
        // indicator, so only one of thumbnailRecycler and imageIndicator is created.
        if (product.album_type == 2) {
            albumAdapter.setImages(scrollingImages);
            this.thumbnailRecycler.scrollToPosition(selectedPosition);
        } else {
            this.imageIndicator.setViewPager(this.viewPager);
        }
        // A single-image product hides the block; fewer than two images after filtering make it
        // INVISIBLE, which keeps its space, so the layout holds its height between combinations.
        if (product.isSingleImage()) {
            this.viewsBlock.setVisibility(View.GONE);
        } else {
            if (popupImages.size() >= 2) {
                this.viewsBlock.setVisibility(View.VISIBLE);
            } else {
                this.viewsBlock.setVisibility(View.INVISIBLE);
            }
        }
        resetImagesButton.setVisibility(hasImagesNotDisplayed ? View.VISIBLE : View.GONE);
    }

    private void shareImage() {
        imageShare.share();
    }

    /**
     * Takes the product or a combination. can_display_price comes from the loaded product, and 0
     * hides every price label. Each label shows only when its display text is non-empty; the pack
     * price always comes from the loaded product and is struck through.
     */
    private void updatePrices(ProductionCore product) {
        // Set product prices
        if (this.product.can_display_price == 0) {
            hideOptionalLabels();
            return;
        }
        if (isNullOrEmpty(product.price_display)) {
            priceLabel.setVisibility(View.GONE);
        } else {
            priceLabel.setText(product.price_display);
            priceLabel.setVisibility(View.VISIBLE);
        }
        if (isNullOrEmpty(product.unit_price_display)) {
            if (unitPriceLabel != null) {
                unitPriceLabel.setVisibility(View.GONE);
            }
        } else {
            if (unitPriceLabel == null) {
                unitPriceLabel = findViewById(R.id.productPageLabelUnitPrice);
            }
            setStyledText(unitPriceLabel, product.unit_price_display);
            unitPriceLabel.setVisibility(View.VISIBLE);
        }
        if (isNullOrEmpty(this.product.pack_price_display)) {
            if (this.packPriceLabel != null) {
                this.packPriceLabel.setVisibility(View.GONE);
            }
        } else {
            if (this.packPriceLabel == null) {
                this.packPriceLabel = findViewById(R.id.productPageLabelPackPrice);
            }
            this.packPriceLabel.setPaintFlags(packPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            setStyledText(this.packPriceLabel, this.product.pack_price_display);
            this.packPriceLabel.setVisibility(View.VISIBLE);
        }
        if (isNullOrEmpty(product.old_price_display)) {
            oldPriceLabel.setVisibility(View.GONE);
        } else {
            oldPriceLabel.setText(product.old_price_display);
            oldPriceLabel.setVisibility(View.VISIBLE);
        }
        if (isNullOrEmpty(product.reduction_display)) {
            reductionLabel.setVisibility(View.GONE);
        } else {
            reductionLabel.setText(product.reduction_display);
            reductionLabel.setVisibility(View.VISIBLE);
        }
        if (isNullOrEmpty(product.ecotax_price_display)) {
            if (ecoTaxPriceLabel != null) {
                ecoTaxPriceLabel.setVisibility(View.GONE);
            }
        } else {
            if (ecoTaxPriceLabel == null) {
                ecoTaxPriceLabel = findViewById(R.id.productPageLabelEcoTaxPrice);
            }
            setStyledText(ecoTaxPriceLabel, product.ecotax_price_display);
            ecoTaxPriceLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon set here doubles as state: onAlertClicked and submitAlert compare alertButton's
     * icon with these codes to choose between adding and removing the alert.
     */
    private void updateAlertButton(boolean isAlerted, boolean displayAlertButton) {
        if (displayAlertButton) {
            if (isAlerted) {
                alertButton.setTextColor(fromHtml(G.getConfiguration().colors.icon_alert_fill_f));
                alertButton.setTexts(null, "\uf0f3");
            } else {
                alertButton.setTextColor(fromHtml(G.getConfiguration().colors.icon_alert_empty_f));
                alertButton.setTexts(null, "\ue815");
            }
            alertButton.setVisibility(View.VISIBLE);
        } else {
            alertButton.setVisibility(View.GONE);
        }
    }

    /**
     * The placeholders {product_name} and {product_link} in the configured subject and text are
     * replaced, a null or empty name or link becoming an empty string; an empty template leaves
     * that extra out.
     */
    private void shareText() {
        Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        if (!isNullOrEmpty(G.getConfiguration().share_link_subject)) {
            txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, G.getConfiguration().share_link_subject.replace("{product_name}", isNullOrEmpty(this.product.name) ? "" : this.product.name));
        }
        if (!isNullOrEmpty(G.getConfiguration().share_link_text)) {
            txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, G.getConfiguration().share_link_text.replace("{product_name}", isNullOrEmpty(this.product.name) ? "" : this.product.name).replace("{product_link}", isNullOrEmpty(this.product.link) ? "" : this.product.link));
        }
        startActivity(Intent.createChooser(txtIntent, Tr.trans("Share using...")));
    }

    /**
     * Uses the combination's own image list when it has a non-empty one; otherwise, and always for
     * products with no image or a single image, shows every image.
     */
    private void updateImagesForCombination(int id) {
        if (this.product.hasNotImage() || this.product.isSingleImage() || this.product.combination_images == null || !this.product.combination_images.containsKey(id)) {
            refreshImages();
        } else {
            ArrayList<Integer> combinationImageIds = this.product.combination_images.get(id);
            if (combinationImageIds == null || combinationImageIds.size() == 0) {
                refreshImages();
            } else {
                updateImages(combinationImageIds, id);
            }
        }
    }

    /**
     * The icon doubles as state: onWishClicked sends add_wish_product while the not-liked icon is
     * shown and remove_wish_product otherwise.
     */
    private void updateWishButton(boolean isLiked, boolean displayLikeButton) {
        if (displayLikeButton) {
            if (isLiked) {
                likeButton.setTextColor(fromHtml(G.getConfiguration().colors.icon_wish_fill_f));
                likeButton.setTexts(null, "\ue812");
            } else {
                likeButton.setTextColor(fromHtml(G.getConfiguration().colors.icon_wish_empty_f));
                likeButton.setTexts(null, "\ue813");
            }
            likeButton.setVisibility(View.VISIBLE);
        } else {
            likeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the full description, building it on first use: HTML goes into a WebView kept in
     * descriptionWebView for onDestroy, plain text into the label with the configured size and
     * color.
     */
    private void showDescription() {
        if (!this.descriptionLoaded) {
            this.descriptionLoaded = true;
            if (this.product.description_allow_html == 1) {
                this.descriptionWebView = HomeLayoutBuilder.replaceTextWithVideoWebView(this, this.descriptionLabel, this.product.description, this.product.description_css);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description > 0) {
                    this.descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description);
                }
                this.descriptionLabel.setText(this.product.description);
                this.descriptionLabel.setTextColor(fromHtml(G.getConfiguration().colors.description_fg));
            }
        }
        this.descriptionPreviewLabel.setVisibility(View.GONE);
        this.descriptionContainer.setVisibility(View.VISIBLE);
        if (G.getConfiguration().use_icon_for_description_switch == 0) {
            this.switchDescriptionButton.setText(Tr.trans("Show less"));
        } else {
            this.switchDescriptionButton.setTexts(null, "\ue809");
        }
    }

    /**
     * Sets each group widget to the attributes of the given combination, skipping id 0. Each
     * combinations_detail row with that id names one group and attribute; an attribute missing
     * from the group's map is skipped. The flag blocks findSelectedCombination while widgets
     * change, and bindProduct calls it once this returns.
     */
    private void selectCombinationAttributes(int product_attribute_id) {
        if (product_attribute_id == 0 || this.product.combinations == null) {
            return;
        }
        loadingCombinations = true;
        for (CombinationDetail combinationDetail : this.product.combinations_detail) {
            if (combinationDetail.id_product_attribute == product_attribute_id) {
                int position = this.groupPositions.get(combinationDetail.id_attribute_group).get(combinationDetail.id_attribute, -1);
                if (position == -1) {
                    continue;
                }
                switch (combinationDetail.group_type) {
                    case "select":
                        this.groupSpinners.get(combinationDetail.id_attribute_group).setSelection(position, false);
                        break;
                    case "radio":
                        this.groupAdapters.get(combinationDetail.id_attribute_group).select(position);
                        break;
                    case "color":
                        this.groupAdapters.get(combinationDetail.id_attribute_group).select(position);
                        break;
                }
            }
        }
        loadingCombinations = false;
    }

    /**
     * Submits at once when G.hasCustomerDisplay() is true or the alert is already on. Otherwise,
     * unless alert_type is 1, the user is first asked for an email or mobile number, and blank
     * input sends nothing. With alert_type 1 in that case nothing happens, and updateAlertButton
     * keeps the button hidden then.
     */
    private void onAlertClicked() {
        if (G.hasCustomerDisplay() || alertButton.getIcon().equals("\uf0f3")) {
            // Submit alert
            submitAlert(null);
        } else if (product.alert_type != 1) {
            // Get customer email or mobile number then send alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.get_identity, null);
            TextView labelView = dialogView.findViewById(R.id.getIdentityLabel);
            setStyledText(
                    labelView,
                    G.getConfiguration().registration_settings.email_or_mobile_label
            );
            EditText editText = dialogView.findViewById(R.id.getIdentityEditText);
            builder.setView(dialogView);
            builder.setPositiveButton(Tr.trans("OK"), (dialog, which) -> {
                String identity = editText.getText().toString();
                if (isNullOrWhiteSpace(identity)) {
                    return;
                }
                submitAlert(identity);
            });
            builder.setNegativeButton(Tr.trans("Cancel"), (dialog, which) -> dialog.cancel());
            AlertDialog dialog = builder.create();
            HomeLayoutBuilder.showDialog(dialog, true);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Turns a pager position into an image id through imageIds and stores it only when positive,
     * so a non-positive id never replaces the selection.
     */
    private void selectImage(int position) {
        int idImage = imageIds.get(position);
        if (idImage > 0) {
            selectedImageId = idImage;
        }
    }

    /**
     * wish_type 2 likes per combination: the matched combination's id is sent, and nothing is sent
     * when none matches; a type 2 product without combinations sends 0. Type 1 likes the whole
     * product with id 0, and any other type sends nothing.
     */
    private void onWishClicked() {
        int attribute_id = 0;
        if (this.product.wish_type == 2) {
            if (this.product.combinations != null && this.product.combinations.size() > 0) {
                Combination combination = this.findSelectedCombination(true, false);
                if (combination == null) {
                    return;
                }
                attribute_id = combination.id_product_attribute;
            }
        } else if (this.product.wish_type != 1) {
            return;
        }
        HashMap<String, String> formParts = new HashMap<>();
        formParts.put("id_product", String.valueOf(product.id_product));
        formParts.put("id_product_attribute", String.valueOf(attribute_id));
        tag = RequestHelper.sendRequest(
                ProductPageActivity.this,
                likeButton.getIcon().equals("\ue813") ? "add_wish_product" : "remove_wish_product",
                formParts
        );
    }

    /**
     * Remembers which picture button asked, then goes through the permission check to the picker.
     */
    private void pickImageFor(View imageView) {
        pendingImageView = imageView;
        checkStoragePermission();
    }

    /**
     * Sends the cart request. A product with combinations needs a match or a warning is shown;
     * customization is collected again and a missing required field stops here. A null quantity
     * means none was entered, so force_minimal_quantity is sent instead of qty.
     */
    private void requestAddToCart(String quantity) {
        // Retrieve selected combination
        int id_product_attribute = 0;
        Combination combination;
        if (this.product.combinations != null && this.product.combinations.size() > 0) {
            combination = this.findSelectedCombination(true, true);
            if (combination == null) {
                displayWarning(Tr.trans("Attributes not selected!"));
                return;
            }
            id_product_attribute = combination.id_product_attribute;
        }
        CartCustomization customization = collectCustomization();
        if (customization == null) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, String> attachments = new HashMap<>();

        // Iterate over text fields
        int colIndex;
        // Text values go into the form map and picture paths into attachments, each keyed by
        // getFieldName; empty values are left out.
        if (customization.hasText()) {
            for (CustomizationField field : customization.text) {
                if (isNullOrEmpty(field.value)) {
                    continue;
                }
                colIndex = field.id_customization_field;
                map.put(getFieldName(colIndex, (byte) 1), field.value);
            }
        }
        // Send uploaded pictures
        if (customization.hasPicture()) {
            for (CustomizationField picture : customization.picture) {
                if (isNullOrEmpty(picture.value)) {
                    continue;
                }
                colIndex = picture.id_customization_field;
                attachments.put(getFieldName(colIndex, (byte) 0), picture.value);
            }
        }
        // The submitCustomizedDatas flag is added when at least one text or picture is sent.
        if (customization.hasText() || customization.hasPicture()) {
            map.put("submitCustomizedDatas", "1");
        }
        if (quantity == null) {
            map.put("force_minimal_quantity", "1");
        } else {
            map.put("qty", quantity);
        }
        super.addToCartWithOptions(this.product.id_product, id_product_attribute, map, attachments);
    }

    /**
     * Shows the reference, prefixed by reference_label when set, e.g. label "Ref" and value "A12"
     * give "Ref: A12"; hidden when display is off or the value is empty.
     */
    private void updateReference(String reference) {
        if (product.can_display_reference == 0 || isNullOrEmpty(reference)) {
            referenceLabel.setVisibility(View.GONE);
        } else {
            String refText = isNullOrEmpty(product.reference_label) ?
                    reference :
                    String.format("%s: %s", this.product.reference_label, reference);
            referenceLabel.setText(refText);
            referenceLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when the selected attributes match no combination: hides stock, date and discount
     * info, shows a warning, disables add-to-cart, shows every image and hides prices and loyalty.
     */
    private void showUnavailable() {
        referenceLabel.setVisibility(View.GONE);
        quantityLabel.setVisibility(View.GONE);
        if (lastQuantitiesLabel != null) {
            lastQuantitiesLabel.setVisibility(View.GONE);
        }
        if (availabilityDateLabel != null) {
            availabilityDateLabel.setVisibility(View.GONE);
        }
        if (discountsCardView != null) {
            discountsCardView.setVisibility(View.GONE);
        }
        availabilityLabel.setText(Tr.trans("Product does not exist with the selected options."));
        availabilityLabel.setBackground(createBackground(G.getConfiguration().colors.warning_bg));
        availabilityLabel.setTextColor(fromHtml(G.getConfiguration().colors.warning_fg));
        availabilityLabel.setVisibility(View.VISIBLE);
        addToCartButton.setEnabled(false);
        addToCartButton.setBackgroundColor(fromHtml(G.getConfiguration().colors.add_to_cart_disabled_bg));
        addToCartButton.setTextColor(fromHtml(G.getConfiguration().colors.add_to_cart_disabled_fg));
        addToCartButton.setTexts(product.add_to_cart_text, "\uf217");
        refreshImages();
        hideOptionalLabels();
        hideLoyalty();
    }

    /**
     * Decodes the product reply. An undecodable reply or one without data gives a retry state;
     * errors at either level give an empty state with a Back button; otherwise the reply is stored
     * and bound. The retry message is translated only at the end.
     */
    private void handleProductResponse(String response) {
        String retryMessage;
        FullyLoadedProductResponse decodedResponse = ToolsCore.jsonDecode(response, FullyLoadedProductResponse.class);
        if (decodedResponse == null) {
            retryMessage = "Operation failed.";
        } else if (decodedResponse.hasError) {
            showEmptyState(ToolsCore.joinLines(decodedResponse.errors), Tr.trans("Back"), null);
            return;
        } else if (decodedResponse.data == null) {
            retryMessage = "Retry";
        } else if (!decodedResponse.data.hasError) {
            this.productResponse = decodedResponse;
            bindProductDetails();
            return;
        } else {
            showEmptyState(ToolsCore.joinLines(decodedResponse.data.errors), Tr.trans("Back"), null);
            return;
        }
        showRetryState(Tr.trans(retryMessage));
    }

    /**
     * Builds one labeled block per attribute group. hide_attribute_groups only hides the
     * container, so the widgets still exist for findSelectedCombination to read. Groups of any
     * other type get no widget, and findSelectedCombination records attribute 0 for them.
     */
    private void buildAttributeGroups() {
        if (product.hide_attribute_groups == 1) {
            combinationsContainer.setVisibility(View.GONE);
        }
        for (AttributeGroup attributeGroup : product.attribute_groups) {
            View groupView = null;
            LinearLayout container = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            container.setLayoutParams(layoutParams);
            container.setOrientation(LinearLayout.VERTICAL);
            switch (attributeGroup.group_type) {
                case "select":
                    groupView = createSpinnerGroup(attributeGroup);
                    break;
                case "radio":
                    groupView = createSwatchGroup(attributeGroup, false);
                    break;
                case "color":
                    groupView = createSwatchGroup(attributeGroup, true);
                    break;
            }
            if (groupView == null) {
                continue;
            }
            container.addView(createGroupLabel(container, attributeGroup));
            container.addView(groupView);
            this.combinationsContainer.addView(container);
        }
    }

    /**
     * Sends add_alert while the empty alert icon shows and remove_alert otherwise. The combination
     * id is 0 when the product has no combinations or none matches, and the customer identifier is
     * added only when given.
     */
    private void submitAlert(String customerIdentifier) {
        int attribute_id = 0;
        if (this.product.combinations != null && this.product.combinations.size() > 0) {
            Combination combination = this.findSelectedCombination(true, true);
            if (combination != null) {
                attribute_id = combination.id_product_attribute;
            }
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("firebase_id", G.getFirebaseId());
        map.put("id_product", String.valueOf(this.product.id_product));
        map.put("id_product_attribute", String.valueOf(attribute_id));
        if (!isNullOrEmpty(customerIdentifier)) {
            map.put("email_or_mobile", customerIdentifier);
        }
        tag = RequestHelper.sendRequest(
                this,
                alertButton.getIcon().equals("\ue815") ? "add_alert" : "remove_alert",
                map
        );
    }

    /**
     * Type 0 fields get a picture button and type 1 a single-line text box; other types are
     * skipped. Each input is stored on its field for collectCustomization and refreshCartCount.
     * Required fields get an asterisk, and every label after the first gets a top margin of
     * spacing.
     */
    private void buildCustomizationFields() {
        boolean isFirst = true;
        for (CustomizationField field : product.customization_fields) {
            View fieldView = null;
            switch (field.type) {
                case 0:
                    Button btnChooseFile = new Button(this);
                    btnChooseFile.setText(Tr.trans("Choose picture..."));
                    btnChooseFile.setTypeface(typeface);
                    TypedValue outValue = new TypedValue();
                    this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    btnChooseFile.setBackgroundResource(outValue.resourceId);
                    btnChooseFile.setOnClickListener((view) -> pickImageFor(view));
                    fieldView = btnChooseFile;
                    break;
                case 1:
                    EditText txtEdit = new EditText(this);
                    txtEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    txtEdit.setMaxLines(1);
                    txtEdit.setTypeface(typeface);
                    fieldView = txtEdit;
                    break;
            }
            if (fieldView == null) {
                continue;
            }
            field.input = fieldView;
            TextView txtLabel = new TextView(this);
            txtLabel.setTypeface(typeface);
            HomeLayoutBuilder.setStyledText(txtLabel, stripTags(field.name) + ((field.required == 1) ? "*" : ""));
            this.customizationContainer.addView(txtLabel);
            this.customizationContainer.addView(fieldView);
            if (!isFirst) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins(0, this.spacing, 0, 0);
                txtLabel.setLayoutParams(layoutParams);
            }
            isFirst = false;
        }
    }

    /**
     * Empty or blank loyalty text hides the card. The label and symbol colors are set once, when
     * the label is first looked up.
     */
    private void updateLoyalty(String loyalty) {
        if (isNullOrWhiteSpace(loyalty)) {
            hideLoyalty();
        } else {
            if (loyaltyLabel == null) {
                loyaltyLabel = findViewById(R.id.loyaltyText);
                loyaltyLabel.setTextColor(fromHtml(G.getConfiguration().colors.product_loyalty_text_fg));
                ((TextView) findViewById(R.id.loyaltySymbol)).setTextColor(fromHtml(G.getConfiguration().colors.product_loyalty_symbol_fg));
            }
            loyaltyLabel.setText(loyalty);
            loyaltyCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the discounts card: a heading, three column titles from discount_table_columns indexes
     * 0 to 2, then one inflated row per quantity discount with quantity, price and saving. Called
     * only when the product has quantity discounts; updateQuantityDiscounts later filters these
     * rows per combination.
     */
    private void buildDiscounts() {
        discountsCardView = findViewById(R.id.productPageDiscountsCardView);
        discountsTable = findViewById(R.id.productPageTableDiscounts);
        TextView heading = findViewById(R.id.productPageLabelDiscountsHeading);
        TextView colQuantity = findViewById(R.id.productPageLabelDiscountTableColumn0);
        TextView colPrice = findViewById(R.id.productPageLabelDiscountTableColumn1);
        TextView colDiscount = findViewById(R.id.productPageLabelDiscountTableColumn2);
        heading.setText(product.discounts_heading_text);
        colQuantity.setText(product.discount_table_columns.get(0));
        colPrice.setText(product.discount_table_columns.get(1));
        colDiscount.setText(product.discount_table_columns.get(2));
        for (SpecificPriceCore.QuantityDiscount discount : this.product.quantity_discounts) {
            TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.quantity_discount_row, discountsTable, false);
            TextView textQuantity = (TextView) tableRow.getChildAt(0);
            TextView textPrice = (TextView) tableRow.getChildAt(1);
            TextView textDiscount = (TextView) tableRow.getChildAt(2);
            textQuantity.setText(discount.quantity_display);
            textPrice.setText(discount.display);
            textDiscount.setText(discount.save);
            discountsTable.addView(tableRow);
        }
        discountsCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the pager with an empty adapter and either a thumbnail strip for album type 2 or a
     * dot indicator, with the block laid out left to right in every locale, then fills them with
     * all images. updateImages reverses the lists itself for right-to-left locales.
     */
    private void buildImageViews() {
        this.imageAdapter = new ImagePagerAdapter(this, null);
        this.viewPager = new ViewPager(this);
        viewPager.setAdapter(this.imageAdapter);
        this.fullSizeContainer.addView(this.viewPager);
        if (product.album_type == 2) {
            this.thumbnailRecycler = new RecyclerView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(80)
            );
            layoutParams.gravity = Gravity.CENTER;
            this.thumbnailRecycler.setLayoutParams(layoutParams);
            this.viewsBlock.addView(this.thumbnailRecycler);
            this.viewsBlock.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            this.albumAdapter = new AlbumThumbAdapter(this, null);
            this.thumbnailRecycler.setAdapter(this.albumAdapter);
            this.thumbnailRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            this.thumbnailRecycler.setHasFixedSize(true);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER;
            this.imageIndicator = new CircleIndicator(this);
            this.imageIndicator.setLayoutParams(layoutParams);
            this.imageIndicator.setIndicatorSizes(dpToPx(6), dpToPx(6), dpToPx(4));
            this.viewsBlock.addView(this.imageIndicator);
            this.viewsBlock.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        }
        refreshImages();
    }

    private void refreshImages() {
        updateImages(null, 0);
    }

    /**
     * Sets up the short description, the collapsed preview and the switch. If all three texts are
     * blank the whole section is hidden. The switch is kept only when a full description exists;
     * it toggles on the container's visibility, and show_description_immediately expands it at
     * once. Otherwise the switch is hidden.
     */
    private void updateDescriptions() {
        boolean descriptionShortEmpty = isNullOrWhiteSpace(this.product.description_short);
        boolean descriptionEmpty = isNullOrWhiteSpace(this.product.description);
        boolean descriptionPreviewEmpty = isNullOrWhiteSpace(this.product.description_preview);
        if (descriptionShortEmpty && descriptionEmpty && descriptionPreviewEmpty) {
            findViewById(R.id.productPageDescriptionsContainer).setVisibility(View.GONE);
            return;
        }
        // Set short description
        if (descriptionShortEmpty) {
            this.shortDescriptionLabel.setVisibility(View.GONE);
        } else {
            // HTML short descriptions replace the label with a WebView kept for onDestroy; plain
            // text uses the configured size, color and direction.
            if (this.product.description_short_allow_html == 1) {
                this.shortDescWebView = HomeLayoutBuilder.replaceTextWithWebView(this, this.shortDescriptionLabel, this.product.description_short, this.product.description_short_css);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description_short > 0) {
                    this.shortDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description_short);
                }
                this.shortDescriptionLabel.setText(this.product.description_short);
                this.shortDescriptionLabel.setTextColor(fromHtml(G.getConfiguration().colors.description_short_fg));
                if (G.getLocalization().is_rtl == 1) {
                    this.shortDescriptionLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
            }
        }
        descriptionContainer.setVisibility(View.GONE);
        if (!descriptionEmpty || !descriptionPreviewEmpty) {
            if (descriptionPreviewEmpty) {
                descriptionPreviewLabel.setVisibility(View.GONE);
            } else {
                if (G.getConfiguration().font_sizes != null) {
                    if (G.getConfiguration().font_sizes.description > 0) {
                        descriptionPreviewLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description);
                    }
                }
                descriptionPreviewLabel.setText(product.description_preview);
                descriptionPreviewLabel.setTextColor(fromHtml(G.getConfiguration().colors.description_fg));
                descriptionPreviewLabel.setVisibility(View.VISIBLE);
                if (G.getLocalization().is_rtl == 1) {
                    descriptionPreviewLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
            }
            if (!descriptionEmpty) {
                if (G.getConfiguration().use_icon_for_description_switch == 0) {
                    this.switchDescriptionButton.setText(Tr.trans("Show more"));
                } else {
                    this.switchDescriptionButton.setIconSize(12);
                    this.switchDescriptionButton.setTexts(null, "\ue80a");
                }
                this.switchDescriptionButton.setOnClickListener(view -> {
                    if (descriptionContainer.getVisibility() == View.GONE) {
                        showDescription();
                    } else {
                        collapseDescription();
                    }
                });
                if (this.product.show_description_immediately == 1) {
                    this.showDescription();
                }
                return;
            }
        }

        this.switchDescriptionButton.setVisibility(View.GONE);

    }

    /**
     * Applies the name, price styling, badges and label colors, then the prices through
     * updatePrices. It also looks up the optional availability date and last quantities labels,
     * which later updates touch only when set.
     */
    private void bindNameAndPrices() {
        if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.name > 0) {
            this.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.name);
        }
        this.nameLabel.setText(this.product.name);

        this.nameLabel.setBackground(createBackground(G.getConfiguration().colors.name_bg));
        this.nameLabel.setTextColor(fromHtml(G.getConfiguration().colors.name_fg));

        if (this.product.can_display_price == 1) {
            if (G.getConfiguration().font_sizes != null) {
                if (G.getConfiguration().font_sizes.price > 0) {
                    this.priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.price);
                }
                if (G.getConfiguration().font_sizes.old_price > 0) {
                    this.oldPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.old_price);
                }
                if (G.getConfiguration().font_sizes.reduction > 0) {
                    this.reductionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.reduction);
                }
            }
            if (G.getConfiguration().product_price_direction == 1) {
                ((LinearLayout) findViewById(R.id.productPagePriceContainer)).setGravity(G.isRtl() ? Gravity.END : Gravity.START);
            }
            this.priceLabel.setBackground(createBackground(G.getConfiguration().colors.price_bg));
            this.priceLabel.setTextColor(fromHtml(G.getConfiguration().colors.price_fg));
            this.oldPriceLabel.setBackground(createBackground(G.getConfiguration().colors.old_price_bg));
            this.oldPriceLabel.setTextColor(fromHtml(G.getConfiguration().colors.old_price_fg));
            this.reductionLabel.setBackground(createBackground(G.getConfiguration().colors.reduction_bg));
            this.reductionLabel.setTextColor(fromHtml(G.getConfiguration().colors.reduction_fg));
        }

        this.referenceLabel.setBackground(createBackground(G.getConfiguration().colors.reference_bg));
        this.referenceLabel.setTextColor(fromHtml(G.getConfiguration().colors.reference_fg));
        updateReference(this.product.reference);

        if (this.product.is_new == 1 && !isNullOrEmpty(this.product.new_label)) {
            TextView newProd = findViewById(R.id.productPageLabelIsNew);
            newProd.setText(this.product.new_label);
            newProd.setBackground(createBackground(G.getConfiguration().colors.new_bg));
            newProd.setTextColor(fromHtml(G.getConfiguration().colors.new_fg));
            newProd.setVisibility(View.VISIBLE);
        }

        // on_sale with a label wins; otherwise a non-empty reduced price label is shown in the
        // same badge with the same colors.
        if (this.product.on_sale == 1 && !isNullOrEmpty(this.product.on_sale_label)) {
            TextView onSaleOrReducedPrice = findViewById(R.id.productPageLabelOnSaleOrReducedPrice);
            onSaleOrReducedPrice.setText(this.product.on_sale_label);
            onSaleOrReducedPrice.setBackground(createBackground(G.getConfiguration().colors.on_sale_bg));
            onSaleOrReducedPrice.setTextColor(fromHtml(G.getConfiguration().colors.on_sale_fg));
            onSaleOrReducedPrice.setVisibility(View.VISIBLE);
        } else if (!isNullOrEmpty(this.product.reduced_price_label)) {
            TextView onSaleOrReducedPrice = findViewById(R.id.productPageLabelOnSaleOrReducedPrice);
            onSaleOrReducedPrice.setText(this.product.reduced_price_label);
            onSaleOrReducedPrice.setBackground(createBackground(G.getConfiguration().colors.on_sale_bg));
            onSaleOrReducedPrice.setTextColor(fromHtml(G.getConfiguration().colors.on_sale_fg));
            onSaleOrReducedPrice.setVisibility(View.VISIBLE);
        }

        if (this.product.online_only == 1 && !isNullOrEmpty(this.product.online_only_label)) {
            TextView onlineOnly = findViewById(R.id.productPageLabelOnlineOnly);
            onlineOnly.setText(this.product.online_only_label);
            onlineOnly.setBackground(createBackground(G.getConfiguration().colors.online_only_bg));
            onlineOnly.setTextColor(fromHtml(G.getConfiguration().colors.online_only_fg));
            onlineOnly.setVisibility(View.VISIBLE);
        }

        // The condition badge appears only for non-virtual products with show_condition 1 and a
        // condition text; the prefix label is optional.
        if (this.product.is_virtual == 0 && this.product.show_condition == 1 && !isNullOrEmpty(this.product.condition_display)) {
            TextView conditionLabel = findViewById(R.id.productPageLabelCondition);
            conditionLabel.setText(
                    isNullOrEmpty(this.product.condition_label) ?
                            this.product.condition_display :
                            String.format("%s %s", this.product.condition_label, this.product.condition_display)
            );
            conditionLabel.setBackgroundColor(fromHtml(G.getConfiguration().colors.condition_bg));
            conditionLabel.setTextColor(fromHtml(G.getConfiguration().colors.condition_fg));
            conditionLabel.setVisibility(View.VISIBLE);
        }

        if (this.product.can_display_quantity == 0) {
            quantityLabel.setVisibility(View.GONE);
        } else {
            quantityLabel.setBackground(createBackground(G.getConfiguration().colors.quantity_bg));
            quantityLabel.setTextColor(fromHtml(G.getConfiguration().colors.quantity_fg));
        }
        if (this.product.can_display_availability_date == 1) {
            availabilityDateLabel = findViewById(R.id.productPageLabelAvailabilityDate);
            availabilityDateLabel.setBackgroundColor(fromHtml(G.getConfiguration().colors.availability_date_bg));
            availabilityDateLabel.setTextColor(fromHtml(G.getConfiguration().colors.availability_date_fg));
        }

        if (this.product.last_quantities > 0 && !isNullOrEmpty(this.product.last_quantities_label)) {
            lastQuantitiesLabel = findViewById(R.id.productPageLabelLastQuantities);
            lastQuantitiesLabel.setText(product.last_quantities_label);
            lastQuantitiesLabel.setBackground(createBackground(G.getConfiguration().colors.last_quantities_bg));
            lastQuantitiesLabel.setTextColor(fromHtml(G.getConfiguration().colors.last_quantities_fg));
        }

        updatePrices(this.product);
    }

    /**
     * Item 0 shares the link, any other item the image.
     */
    private void showShareDialog() {
        final String items[] = {Tr.trans("Share product link"), Tr.trans("Share product image")};
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setItems(items, (dialog, which) -> {
            if (which == 0)
                shareText();
            else
                shareImage();
        });
        AlertDialog ad = ab.create();
        ad.show();
    }

    /**
     * Reads every customization input. Text values are kept when non-empty; a picture counts when
     * its button's tag holds a path to an existing file, whose absolute path is used. Each
     * required field with a blank value adds a message; if there are any, all are shown together
     * and null is returned, which callers treat as a stop. Without fields an empty customization
     * is returned.
     */
    private CartCustomization collectCustomization() {
        CustomizationCore core = new CustomizationCore();
        CartCustomization customization = core.new CartCustomization();
        customization.text = new ArrayList<>();
        customization.picture = new ArrayList<>();
        if (product.customization_fields == null) {
            return customization;
        }
        ArrayList<String> unAnsweredQuestions = new ArrayList<>();
        for (CustomizationField field : product.customization_fields) {

            // Determine the type of customization field
            String value = null;
            if (field.type == 1) {
                // Text field
                TextView txt = (TextView) field.input;
                value = txt.getText().toString();
                // Add field value to text fields if it is not empty
                if (!isNullOrEmpty(value)) {
                    CustomizationField f = core.new CustomizationField();
                    f.id_customization_field = field.id_customization_field;
                    f.name = field.name;
                    f.value = value;
                    customization.text.add(f);
                }
            } else {
                // Picture button
                Button btn = (Button) field.input;
                Object tag = btn.getTag();
                if (tag != null && tag.toString().length() > 0) {
                    value = tag.toString();
                    File file = new File(value);
                    if (file.isFile() && file.exists()) {
                        CustomizationField f = core.new CustomizationField();
                        f.id_customization_field = field.id_customization_field;
                        f.name = field.name;
                        f.value = file.getAbsolutePath();
                        customization.picture.add(f);
                    }
                }
            }
            // Check if field is required have data
            if (field.required == 1 &&
                    isNullOrWhiteSpace(value)
            ) {
                unAnsweredQuestions.add(String.format(Tr.trans("Field \"%s\" is required."), stripTags(field.name)));
            }
        }

        if (unAnsweredQuestions.size() > 0) {
            displayErrors(this, unAnsweredQuestions);
            return null;
        }
        return customization;
    }

    /**
     * Matches the current widget selection to a combination. scanOnly true only returns it; false
     * also refreshes quantity, prices, loyalty, date, discounts, reference and the wish and alert
     * buttons, plus images when syncImages is true, and shows the unavailable state when nothing
     * matches. Returns null while loadingCombinations is set or without attribute groups.
     */
    public Combination findSelectedCombination(boolean scanOnly, boolean syncImages) {
        int foundId, temp;
        Combination realCombination = null;

        // Skip while attributes are selected programmatically or there are no attribute groups
        if (this.loadingCombinations ||
                this.product == null ||
                this.product.attribute_groups == null ||
                this.product.attribute_groups.size() == 0) {
            return null;
        }

        // Collect combinations attribute ids and put them in SparseArray
        SparseArray<SparseIntArray> rawCombinations = new SparseArray<>();
        // Groups combination detail rows by combination id. Example: rows (10, group 1, attr 3),
        // (10, group 2, attr 7), (11, group 1, attr 4), (11, group 2, attr 7) give {10: {1:3,
        // 2:7}, 11: {1:4, 2:7}}.
        for (CombinationDetail detail : this.product.combinations_detail) {
            if (rawCombinations.get(detail.id_product_attribute, null) == null) {
                rawCombinations.put(detail.id_product_attribute, new SparseIntArray());
            }
            rawCombinations.get(detail.id_product_attribute).put(detail.id_attribute_group, detail.id_attribute);
        }

        // Collect selected combination ids which are stored in SparseIntArray
        SparseIntArray selectedAttributes = new SparseIntArray();
        for (AttributeGroup attributeGroup : this.product.attribute_groups) {
            switch (attributeGroup.group_type) {
                case "select":
                    // A spinner gives a row index, so the group's map is searched by value to get
                    // the attribute id back. Example: map {5:0, 8:1, 9:2} and row 1 give id 8; a
                    // row missing from the map gives 0.
                    temp = this.groupSpinners.get(attributeGroup.id_attribute_group).getSelectedItemPosition();
                    SparseIntArray positions = this.groupPositions.get(attributeGroup.id_attribute_group);
                    int position = positions.indexOfValue(temp);
                    temp = position > -1 ? positions.keyAt(position) : 0;
                    break;
                case "radio":
                case "color":
                    AttributeItem selectedItem = this.groupAdapters.get(attributeGroup.id_attribute_group).getSelected();
                    // No selection yields 0.
                    temp = selectedItem == null ? 0 : selectedItem.id_attribute;
                    break;
                default:
                    temp = 0;
                    break;
            }
            selectedAttributes.put(attributeGroup.id_attribute_group, temp);
        }

        // Choose product_attribute (combination) id from raw combinations that
        // match the selected combination
        foundId = 0;
        // A combination matches when it names the same number of groups and the same attribute in
        // each. With the example above, the selection {1:4, 2:7} matches 11. With no match foundId
        // stays 0, and realCombination is null unless a combination has id 0.
        for (int i = 0; i < rawCombinations.size(); ++i) { // loop over all combinations
            SparseIntArray rawCombination = rawCombinations.valueAt(i); // get current combination
            if (rawCombination.size() != selectedAttributes.size()) { // combination is invalid, length of combination should match the others
                continue;
            }
            // compare combination with selected attributes, a match is
            // determined by comparison of corresponding values of user's
            // selection and each combination
            boolean match = true;
            for (int j = 0; j < selectedAttributes.size(); j++) {
                int id_attribute_group = selectedAttributes.keyAt(j);
                int id_attribute = selectedAttributes.valueAt(j);
                if (rawCombination.get(id_attribute_group, -1) != id_attribute) {
                    match = false;
                    break;
                }
            }
            if (match) {
                foundId = rawCombinations.keyAt(i);
                break;
            }
        }
        // Find the combination with the matched id
        for (int i = 0; i < this.product.combinations.size(); ++i) {
            if (this.product.combinations.get(i).id_product_attribute == foundId) {
                realCombination = this.product.combinations.get(i);
                break;
            }
        }

        // If this function is just used for getting a combination, then return
        // it because it is sufficient
        if (scanOnly) {
            return realCombination;
        }
        if (realCombination != null) {
            updateQuantity(realCombination.quantity_display, realCombination.quantity, realCombination.minimal_quantity);
            updatePrices(realCombination);
            updateLoyalty(realCombination.loyalty);
            updateAvailabilityDate(realCombination);
            updateQuantityDiscounts(realCombination);
            if (syncImages) {
                updateImagesForCombination(realCombination.id_product_attribute);
            }
            updateReference(
                    isNullOrEmpty(realCombination.reference) ?
                            product.reference :
                            realCombination.reference
            );
            // Update wish button if wish_type equals 2 (combination)
            if (this.product.wish_type == 2) {
                updateWishButton(this.product.isLiked(realCombination.id_product_attribute), true);
            } else if (this.product.wish_type != 1) { // Hide wish button if wish_type equals 0 (disabled)
                updateWishButton(false, false);
            } else { // Update wish button if wish_type equals 1 (product)
                updateWishButton(this.product.isLiked(0), true);
            }
            // Update alert button
            if (this.product.alert_type == 0 || this.product.alert_type == 1 && !G.hasCustomerDisplay()) {
                updateAlertButton(false, false);
            } else {
                updateAlertButton(this.product.isAlerted(realCombination.id_product_attribute), realCombination.quantity < 1 && this.product.allow_oosp == 0 && this.product.available_for_order == 1);

            }
        } else {
            // Hide wish button if wish_type equals 0 or 1
            if (this.product.wish_type == 0 || this.product.wish_type == 1) {
                updateWishButton(false, false);
            }
            // Hide alert button
            updateAlertButton(false, false);
            showUnavailable();
        }
        return realCombination;
    }

    /**
     * Host callback with a page position: moves the pager there unless it already shows that page,
     * then records the image id.
     */
    @Override
    public void notifyResult(int position) {
        if (this.viewPager.getCurrentItem() != position) {
            this.viewPager.setCurrentItem(position);
        }
        selectImage(position);
    }

    /**
     * Handles the alert toggle reply. An undecodable reply or missing data count as failure, and
     * errors at either level are listed. On success the local alerted set is updated with the
     * combination id from the reply, the button redrawn and the server message shown.
     */
    @Override
    public void onAlertResult(String content, String action) {
        SwitchAlertResponse response = jsonDecode(content, SwitchAlertResponse.class);
        if (response == null) {
            operationFailed();
            return;
        }
        if (response.hasError) {
            displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            operationFailed();
            return;
        }
        if (response.data.hasError) {
            displayErrors(this, response.data.errors);
            return;
        }
        // The action name, not the reply, decides whether the entry is added or removed; the
        // reply's combination id picks which entry.
        if (action.equals("add_alert")) {
            this.product.addAlerted(response.data.id_product_attribute);
            updateAlertButton(true, true);
        } else {
            this.product.removeAlerted(response.data.id_product_attribute);
            updateAlertButton(false, true);
        }
        displayInfo(response.data.message);
    }

    /**
     * The base class handles the reply first; when it returns false and the action is the product
     * load, the retry state is shown. Only get_product_by_id is handled here.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) {
            if (action.equals("get_product_by_id")) {
                showRetryState(Tr.trans("Operation failed."));
            }
            return false;
        }
        // Handle get_product_by_id
        if ("get_product_by_id".equals(action)) {
            handleProductResponse(content);
        }
        return true;
    }

    /**
     * Handles the wish toggle reply with the same four failure checks as the alert reply; on
     * success the liked set and button follow the action name and the server message is shown.
     */
    @Override
    public void onWishProductResult(String content, String action) {
        SwitchWishProductResponse response = jsonDecode(content, SwitchWishProductResponse.class);
        if (response == null) {
            operationFailed();
            return;
        }
        if (response.hasError) {
            displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            operationFailed();
            return;
        }
        if (response.data.hasError) {
            displayErrors(this, response.data.errors);
            return;
        }
        if (action.equals("add_wish_product")) {
            this.product.addLiked(response.data.id_product_attribute);
            updateWishButton(true, true);
        } else {
            this.product.removeLiked(response.data.id_product_attribute);
            updateWishButton(false, true);
        }
        displayInfo(response.data.message);
    }

    /**
     * After the base class refreshes the cart count, clears every customization input: text boxes
     * are emptied and picture buttons lose their stored path and get their prompt back, so
     * collectCustomization starts from nothing next time.
     */
    @Override
    public void refreshCartCount() {
        super.refreshCartCount();
        if (this.product.customization_fields == null) {
            return;
        }
        for (CustomizationField field : this.product.customization_fields) {
            if (field.type == 1) {
                ((TextView) field.input).setText("");
            } else {
                ((Button) field.input).setTag(null);
                ((Button) field.input).setText(Tr.trans("Choose picture..."));
            }
        }
    }

    /**
     * Opens the full-screen gallery on the images now in the pager. Images are taken in
     * image_orders order, limited to imageIds and to those having both thickbox and cart types;
     * the start position counts only kept images. The data reaches FullScreenImageActivity through
     * its static fields.
     */
    public void openFullScreenImage() {
        if (this.product == null) return;
        if (this.product.hasNotImage()) return;

        // A lone image id of -1 counts as nothing to show.
        if (this.product.image_orders.size() == 1 && this.product.image_orders.get(0) == -1) return;

        String popupImages = G.getConfiguration().image_types.get("thickbox");
        String scrollingImages = G.getConfiguration().image_types.get("cart");
        int selectedImagePosition = 0;

        StringListHolder images = new StringListHolder();

        int counter = 0;
        for (int id_image : this.product.image_orders) {

            HashMap<String, Image> image = this.product.images.get(id_image);
            if (this.imageIds != null && !this.imageIds.contains(id_image)) {
                continue;
            }
            if (image == null ||
                    !image.containsKey(popupImages) ||
                    !image.containsKey(scrollingImages)) {
                continue;
            }
            Image small_image = image.get(scrollingImages);
            Image big_image = image.get(popupImages);
            if (small_image == null ||
                    big_image == null) {
                continue;
            }
            images.primaryList.add(small_image.url);
            images.secondaryList.add(big_image.url);
            if (id_image == selectedImageId) {
                selectedImagePosition = counter;
            }
            counter++;
        }
        if (images.primaryList.size() == 0)
            return;

        FullScreenImageActivity.canShare = this.product.can_share_image_fs == 1;
        FullScreenImageActivity.productName = this.product.name;
        FullScreenImageActivity.productLink = this.product.link;

        FullScreenImageActivity.position = selectedImagePosition;
        FullScreenImageActivity.images = images;

        startActivity(new Intent(this, FullScreenImageActivity.class));
    }

    /**
     * Code 2 is the comments screen and code 1 the image picker; a result that isn't OK or has no
     * data is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == 2) {
            if (product.can_display_rating == 0) return;
            try {
                // The comments screen returns the average as a string, e.g. "4.2". A missing extra
                // or any parse failure leaves the rating unchanged.
                float ratingTotal = Float.parseFloat(data.getStringExtra("averageTotal"));
                this.ratingBar.setRating(ratingTotal);
            } catch (Exception ignored) {
            }
        } else if (requestCode == 1) {
            if (pendingImageView == null) return;
            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                operationFailed();
                return;
            }
            // Resolves the picked content URI to a file path through the DATA column, then shows
            // the file name on the waiting button and keeps the full path in its tag, where
            // collectCustomization reads it.
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
            if (c == null) {
                operationFailed();
                return;
            }
            int columnIndex = c.getColumnIndex(filePath[0]);
            // An empty cursor, a missing DATA column or a null path gives no file.
            String fullPath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
            c.close();
            if (fullPath == null) {
                operationFailed();
                return;
            }
            // Example: the path /a/b/photo.jpg shows photo.jpg; a path without a slash is used
            // whole, since lastIndexOf gives -1 and substring starts at 0.
            String filename = fullPath.substring(fullPath.lastIndexOf("/") + 1);
            ((Button) pendingImageView).setText(filename);
            pendingImageView.setTag(fullPath);
        }
    }

    /**
     * Setup order matters: locale, then layout with or without the drawer, then screen size and
     * font used by later builders, then the intent ids, view binding and finally the product
     * request, which needs both the ids and the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        if (G.getConfiguration().drawer_menu_in_product_page == 1) {
            setContentView(R.layout.activity_product_page_drawer);
            DrawerHelper.setup(this, false);
        } else {
            setContentView(R.layout.activity_product_page);
        }

        // Detect screen size and set typeface
        this.screenSize = ToolsCore.detectScreenSize(this);
        this.typeface = loadFont(this);

        // Read extras from intent
        readIntentExtras();

        // Find views by ids and set listeners
        bindViews();

        // Start loading product
        loadProduct();

        BottomRibbonCore.initBottomRibbon(this, "product");
    }

    /**
     * Releases the description WebViews; any exception during this tear-down is swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (this.shortDescWebView != null) {
                destroyWebView(this.shortDescWebView);
                this.shortDescWebView = null;
            }
            if (this.descriptionWebView != null) {
                destroyWebView(this.descriptionWebView);
                this.descriptionWebView = null;
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Share permission results go to ProductImageShare; code 1 is the storage request from
     * checkStoragePermission, which opens the picker when granted or tells the user it wasn't.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ProductImageShare.PERMISSION_REQUEST_CODE) {
            if (imageShare != null) imageShare.handlePermissionResult(requestCode, grantResults);
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                displayInfo(Tr.trans("Permission was not granted."));
            }
        }
    }

    /**
     * applyLocale runs on each resume as well as in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        HomeLayoutBuilder.applyLocale(this);
    }
}
