/*
 * Drives the shop app through its cart, checkout and wallet screens under Robolectric and checks
 * what each screen shows against what the shop's state records. Builder helpers chain the screens
 * in the app's own order: home page, added-to-cart layer, cart, addresses, shipping, summary,
 * payment. Each step follows the screen the previous one started. Most waits snapshot the latest
 * dialog or the action count before a tap, so only what the tap caused is awaited or counted.
 * Results from screens started for a result are handed back by hand, matched by the intent that
 * started them. The cookie in G and the stub's state are read back to check the cart id, the
 * product count, the cart lines, the addresses and the order states.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddressEditActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.OrderStep3Activity;
import ir.torravel.prestashop.Activities.OrderStep45Activity;
import ir.torravel.prestashop.Activities.OrderStep4Activity;
import ir.torravel.prestashop.Activities.OrderStep5Activity;
import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Cart and checkout from the app's start: the home page's added-to-cart layer or cart badge opens
 * the cart (OrderStep1), then addresses (3), shipping (4), summary (45) and payment (5); the wallet
 * (PrepaymentActivity) from the account screen.
 */
public class CheckoutTest extends AppHarness {
    /** From the home page: each product through the app's add to cart, then the layer's Checkout. */
    OrderStep1Activity cartWith(int... products) {
        // Not logged in, so the cart built here belongs to a guest session.
        return cart(false, products);
    }

    /** The same, logged in first as the stand-in's customer when asked. */
    OrderStep1Activity cart(boolean loggedIn, int... products) {
        MainActivity main = startApp();
        // Logging in before adding puts every product into the customer's cart rather than a guest
        // cart that would have to be handed over.
        if (loggedIn) logIn("john@example.com", "secret123");
        for (int id : products) addFromHome(main, id);
        return checkoutFromLayer(main);
    }

    /** The home page's add to cart, until its added-to-cart layer shows. */
    static void addFromHome(MainActivity main, int idProduct) {
        // The snapshot must come before the add; taken after, the layer could already be the
        // latest dialog and the wait would find nothing new.
        Dialog before = latestDialog();
        main.addToCart(idProduct);
        newDialog(before);
    }

    /** Logged in, from the home page to the product's page; its Add to cart asks the quantity first. */
    OrderStep1Activity cartFromProductPage(int idProduct) {
        MainActivity main = startApp();
        logIn("john@example.com", "secret123");
        main.openProductPage(idProduct, 0, "");
        ProductPageActivity page = follow(main, ProductPageActivity.class);
        View add = page.findViewById(R.id.productPageButtonAddToCart);
        // The button exists before the product has loaded, so the tap waits until it is both
        // visible and labelled, or it would act on an empty page.
        pumpUntil(() -> add.getVisibility() == View.VISIBLE && textsOf(page).contains("Add to cart"));
        Dialog before = latestDialog();
        tap(add);
        // The first new dialog is the quantity box, and its own add then opens the added-to-cart
        // layer, which the next wait expects after that box.
        Dialog quantity = newDialog(before);
        tap(quantity.findViewById(R.id.quantityWantedButtonAddToCart));
        newDialog(quantity);
        return checkoutFromLayer(page);
    }

    /** The added-to-cart layer's Checkout opens the cart. */
    OrderStep1Activity checkoutFromLayer(Activity from) {
        // Assumes the latest dialog is the added-to-cart layer; callers always wait for it first.
        latestDialog().findViewById(R.id.layerCartButtonCheckout).performClick();
        OrderStep1Activity cart = follow(from, OrderStep1Activity.class);
        // The screen starts before the cart arrives, and the advance button text shows only once
        // it is loaded.
        pumpUntil(() -> textsOf(cart).contains("Proceed to checkout"));
        return cart;
    }

    /** Logged in with the products, through the addresses the shop preselects, to shipping. */
    OrderStep4Activity shippingFor(int... products) {
        return shippingFrom(cart(true, products));
    }

    OrderStep4Activity shippingFrom(OrderStep1Activity cart) {
        // No address is touched: the flow depends on the addresses the shop preselects being
        // valid, and no carrier is chosen here either.
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        OrderStep3Activity addresses = follow(cart, OrderStep3Activity.class);
        addresses.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        return follow(addresses, OrderStep4Activity.class);
    }

    /** Logged in with the products, by standard delivery, to the payment methods. */
    Intent paymentFor(int... products) {
        // Index 1 is Standard delivery, at $7.00; with one mug at $13.09 the summary total is
        // 13.09 + 7.00 = $20.09.
        OrderStep4Activity s4 = shippingFor(products);
        shipWith(s4, 1);
        OrderStep45Activity summary = follow(s4, OrderStep45Activity.class);
        assertShows(summary, "Standard delivery\r\nDelivery in 3 to 5 days. Free above $100",
                "Delivery address", "Invoice address", "Total shipping", "$7.00", "$20.09");
        summary.findViewById(R.id.orderStep45ButtonAdvance).performClick();
        // Returns the intent the summary started, so a caller can launch the payment screen
        // itself, for example through a controller it can pause.
        return waitForStarted(summary);
    }

    /** After a placed order: the home page opens the order history. */
    void ordersShownAfter(Activity payment) {
        MainActivity main = follow(payment, MainActivity.class);
        follow(main, OrderHistoryActivity.class);
        // Once the order is placed the cookie no longer points at a cart, so id_cart reads 0.
        assertEquals(0, G.getCookie().id_cart);
    }

    /** The screen {@code from} started last, with its request code. */
    ShadowActivity.IntentForResult startedForResult(Activity from) {
        waitForStarted(from);
        // Takes the next entry from Robolectric's queue of results-wanted starts; its request code
        // tells which of the screen's requests this was.
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    static void returnResult(Activity from, Activity child) {
        // The result is set before finish, so waiting for isFinishing ensures the code and data
        // are final before they are handed back.
        pumpUntil(child::isFinishing);
        // Robolectric finds the request code by matching the child's own intent with the ones the
        // parent started for a result, so the child must have been launched with that very intent.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Only fills and submits; the caller waits for the login to finish, for example through
     * returnResult.
     */
    static LoginActivity loginFilled(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.loginTextBoxIdentity)).setText(email);
        ((EditText) login.findViewById(R.id.loginTextBoxPassword)).setText(password);
        login.findViewById(R.id.loginButtonLogin).performClick();
        return login;
    }

    /** Fills the address form's required fields (a US address) and saves it. */
    static void saveAddress(AddressEditActivity editor, String alias) {
        ((EditText) editor.findViewById(R.id.addressTextBoxAddress1)).setText("9 Elm Road");
        ((EditText) editor.findViewById(R.id.addressTextBoxPostCode)).setText("10003");
        ((EditText) editor.findViewById(R.id.addressTextBoxCity)).setText("New York");
        ((EditText) editor.findViewById(R.id.addressTextBoxPhoneMobile)).setText("09120000001");
        ((EditText) editor.findViewById(R.id.addressTextBoxAlias)).setText(alias);
        // Only the fields typed here are set; the first name and the other required fields come
        // from whatever the form was prefilled with.
        editor.findViewById(R.id.addressEditButtonAdvance).performClick();
    }

    static View line(Activity a, int index) {
        // Cart rows are direct children in cart order, so index 0 is the first product added.
        return ((ViewGroup) a.findViewById(R.id.orderStep1ProductsContainer)).getChildAt(index);
    }

    static View carrier(Activity s4, int index) {
        // Index 0 is used for the free pick-up, 1 for Standard delivery at $7.00, and 2 for the
        // courier, whose row holds the location button.
        return ((ViewGroup) s4.findViewById(R.id.orderStep4CarriersContainer)).getChildAt(index);
    }

    /** The child of a container that shows this text. */
    static View childWith(ViewGroup container, String text) {
        // Only direct children are tested, each with all the texts under it, so the row is
        // returned rather than the inner label, and the first match wins.
        for (int i = 0; i < container.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(container.getChildAt(i), texts);
            if (texts.contains(text)) return container.getChildAt(i);
        }
        // Failing with the missing text keeps the message useful when a row is absent.
        throw new AssertionError(text + " not shown");
    }

    /** The courier's "Choose delivery location": the place picker answers with a position. */
    void pickLocation(Activity s4, double latitude, double longitude) {
        tap(carrier(s4, 2).findViewById(R.id.carrierButtonPickLocation));
        ShadowActivity.IntentForResult picker = startedForResult(s4);
        // Request code 1 is the shipping screen's location request; the result is then delivered
        // on that code with the coordinates as extras.
        assertEquals(1, picker.requestCode);
        shadowOf(s4).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", latitude).putExtra("longitude", longitude));
    }

    /** Chooses a carrier, agrees to the terms and goes on. */
    static void shipWith(Activity s4, int index) {
        // The carrier is chosen before the terms box is ticked and the advance tapped; the test
        // for refused terms shows that advancing unticked only shows a toast.
        carrier(s4, index).performClick();
        ((CheckBox) s4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        s4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
    }

    /** Types a quantity in the line's quantity box and confirms it. */
    static void typeQuantity(Activity cart, String quantity) {
        Dialog before = latestDialog();
        line(cart, 0).findViewById(R.id.cartProductLabelSubQuantity).performClick();
        // The quantity box is an AlertDialog whose text field reuses the id getIdentityEditText.
        AlertDialog box = (AlertDialog) newDialog(before);
        ((EditText) box.findViewById(R.id.getIdentityEditText)).setText(quantity);
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A tap: a CustomButton takes it on its inner container, as on a phone. */
    static void tap(View v) {
        View inner = v.findViewById(R.id.customButtonContainer);
        (inner != null ? inner : v).performClick();
    }

    /** Clicks a control and waits until the screen's total shows the expected text. */
    static void clickUntilTotal(Activity a, View control, String total) {
        tap(control);
        // The total label updates after the shop answers, so the wait compares the exact string,
        // for example "$58.08".
        pumpUntil(() -> total.equals(text(a, R.id.cartSummaryLabelTotalDisplay)));
    }

    /** The dialog shown after {@code before}, once it shows. */
    static Dialog newDialog(Dialog before) {
        // When no dialog was shown before, before is null and any shown dialog counts as new.
        pumpUntil(() -> latestDialog() != before && latestDialog().isShowing());
        return latestDialog();
    }

    /** Waits for a new dialog and clicks its positive button. */
    static void confirm(Dialog before) {
        ((AlertDialog) newDialog(before)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The message of a new dialog. */
    static String dialogAfter(Dialog before) {
        // Waits for the dialog, since the message exists only once the shop has answered.
        return shadowOf((AlertDialog) newDialog(before)).getMessage().toString();
    }

    static void assertShows(Activity a, String... expected) {
        List<String> texts = textsOf(a);
        // The failure message lists every text on screen, so a missing value shows beside what was
        // actually shown.
        assertTrue(texts.toString(), texts.containsAll(List.of(expected)));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cartShowsLinesAndTotalsAndChangesQuantities() {
        // The mug is $13.09 and the poster $31.90, so the products total 13.09 + 31.90 = $44.99,
        // with tax $4.09 included.
        OrderStep1Activity cart = cartWith(6, 3);
        assertShows(cart, "Mug The best is yet to come", "$13.09", "The best is yet to come framed poster", "$31.90",
                "Total products", "$44.99", "Tax", "$4.09");
        assertEquals("$44.99", text(cart, R.id.cartSummaryLabelTotalDisplay));
        // The cart id is kept so later checks read this cart's lines from the stub's state.
        int idCart = G.getCookie().id_cart;

        // Plus on the mug: 44.99 + 13.09 = $58.08; minus brings it back to $44.99.
        clickUntilTotal(cart, line(cart, 0).findViewById(R.id.cartProductButtonPlus), "$58.08");
        clickUntilTotal(cart, line(cart, 0).findViewById(R.id.cartProductButtonMinus), "$44.99");
        // typed: tapping the number opens the quantity box
        typeQuantity(cart, "3");
        // Three mugs: 3 × 13.09 = 39.27, plus 31.90 gives $71.17.
        pumpUntil(() -> "$71.17".equals(text(cart, R.id.cartSummaryLabelTotalDisplay)));
        // Each entry is the product id, two further fields, and the quantity, in cart order.
        assertEquals(List.of("6:0:0 x 3", "3:0:0 x 1"), stub().state().cartLines(idCart));

        Dialog beforeDelete = latestDialog();
        tap(line(cart, 1).findViewById(R.id.cartProductButtonDelete));
        // Deleting asks first, and only the confirmed dialog removes the line.
        confirm(beforeDelete);
        // The poster line is gone, leaving 3 × 13.09 = $39.27 and a cookie count of 3 products.
        pumpUntil(() -> "$39.27".equals(text(cart, R.id.cartSummaryLabelTotalDisplay)));
        assertFalse(textsOf(cart).contains("The best is yet to come framed poster"));
        assertEquals(List.of("6:0:0 x 3"), stub().state().cartLines(idCart));
        assertEquals(3, G.getCookie().nb_products);
    }

    @Test
    public void quantityRulesTierPricesAndVoucherConditionsGiveTheRightTotal() {
        OrderStep1Activity cart = cartWith(6);
        // at its minimum the line cannot go down, and a typed 0 or text is not sent
        View minus = line(cart, 0).findViewById(R.id.cartProductButtonMinus);
        // With one mug the minus is disabled, and tapping it anyway must not send anything.
        assertFalse(minus.isEnabled());
        // Counting the actions the shop received before and after shows whether any request left
        // the app.
        int sent = stub().actionsReceived().size();
        tap(minus);
        typeQuantity(cart, "0");
        typeQuantity(cart, "x");
        // Lets any pending request arrive before the count is compared; without it a late request
        // could be missed.
        settle();
        assertEquals(sent, stub().actionsReceived().size());

        // five mugs: the shop's price from five on, the usual price struck through
        typeQuantity(cart, "5");
        // From five mugs the shop's price is $11.78 (13.09 less 10%): 5 × 11.78 = $58.90 against 5
        // × 13.09 = $65.45, saving $6.55.
        pumpUntil(() -> "$58.90".equals(text(cart, R.id.cartSummaryLabelTotalDisplay)));
        assertShows(cart, "$11.78", "-10%", "You save", "$6.55");
        TextView old = line(cart, 0).findViewById(R.id.cartProductLabelOldPriceDisplay);
        assertEquals("$13.09", old.getText().toString());
        // The old price is struck through with the paint flag, not with separate text.
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // $5 off from $50 of products: kept at four mugs at the usual price, dropped by the shop at three
        ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).setText("SAVE5");
        // SAVE5 takes $5 off: 58.90 − 5 = $53.90.
        clickUntilTotal(cart, cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount), "$53.90");
        // Four mugs fall back to the usual price: 4 × 13.09 = 52.36, still at least $50, so 52.36
        // − 5 = $47.36.
        clickUntilTotal(cart, line(cart, 0).findViewById(R.id.cartProductButtonMinus), "$47.36");
        // Three mugs make 39.27, below $50, so the shop drops the voucher and the total carries no
        // discount.
        clickUntilTotal(cart, line(cart, 0).findViewById(R.id.cartProductButtonMinus), "$39.27");
        // With no voucher left, the discounts list is hidden.
        assertEquals(View.GONE, cart.findViewById(R.id.orderStep1DiscountsContainer).getVisibility());
    }

    @Test
    public void aCartBelowTheShopsMinimumShowsItsLinkUntilTheCartReachesIt() {
        MainActivity main = startApp();
        addFromHome(main, 6); // one mug, $13.09
        latestDialog().findViewById(R.id.layerCartButtonCheckout).performClick();
        // built here, to be paused and resumed around the link
        ActivityController<OrderStep1Activity> c = Robolectric.buildActivity(OrderStep1Activity.class, waitForStarted(main)).setup();
        OrderStep1Activity cart = c.get();
        View restriction = cart.findViewById(R.id.orderStep1ButtonRestrictionAction);
        // One mug at $13.09 is under the $20.00 minimum, so the link appears once the cart is
        // loaded.
        pumpUntil(() -> restriction.getVisibility() == View.VISIBLE);
        assertShows(cart, "Orders start at $20.00: see what to add");
        tap(restriction);
        Intent link = waitForStarted(cart);
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        // The link points at the shop's page for the minimum order on the local test port.
        assertEquals("http://127.0.0.1:" + PORT + "/file/minimum-order", link.getStringExtra("url"));
        // while the page is open a second mug goes into the same cart (here from the home page);
        // back from the page, the cart is asked for again
        c.pause();
        addFromHome(main, 6);
        c.resume();
        // Two mugs: 2 × 13.09 = $26.18, which reaches $20.00, so the link is hidden.
        pumpUntil(() -> "$26.18".equals(text(cart, R.id.cartSummaryLabelTotalDisplay)));
        assertEquals(View.GONE, restriction.getVisibility());
        // The controller owns this screen, so it is torn down here.
        c.pause().stop().destroy();
    }

    @Test
    public void voucherIsAppliedAndRemovedAndAnUnknownCodeShowsTheShopsError() {
        OrderStep1Activity cart = cartWith(6, 3);
        EditText code = cart.findViewById(R.id.orderStep1TextBoxDiscountName);
        code.setText("NOPE");
        Dialog before = latestDialog();
        tap(cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount));
        // The shop's own error text is shown in the dialog, not an app message.
        assertEquals("This voucher does not exist.", dialogAfter(before));
        // the refused code leaves the cart as it was: the screen made anew (as on rotation) shows it
        OrderStep1Activity again = launch(OrderStep1Activity.class);
        assertShows(again, "Proceed to checkout", "$44.99");

        // the offer's "Insert code" fills the box, OK applies it
        tap(cart.findViewById(R.id.cartHighlightVoucherButton));
        // The highlighted offer only fills the code box; nothing is sent until OK is tapped.
        assertEquals("WELCOME10", code.getText().toString());
        // WELCOME10 takes 10% of $44.99, rounded to $4.50, leaving $40.49.
        clickUntilTotal(cart, cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount), "$40.49");
        assertShows(cart, "Welcome 10%", "-$4.50");

        Dialog beforeDelete = latestDialog();
        tap(cart.findViewById(R.id.cartDiscountButtonDelete));
        confirm(beforeDelete);
        // Removing the confirmed voucher brings the total back to $44.99.
        pumpUntil(() -> "$44.99".equals(text(cart, R.id.cartSummaryLabelTotalDisplay)));
        assertFalse(textsOf(cart).contains("Welcome 10%"));
    }

    @Test
    public void emptyCartFromTheBadgeShowsTheShopsMessageAndLogsIn() {
        MainActivity main = startApp();
        // with the shop out of reach the cart offers Retry, which asks again once it is back
        stopStub();
        tap(main.findViewById(R.id.cartIconButton));
        OrderStep1Activity cart = follow(main, OrderStep1Activity.class);
        // With the shop out of reach the empty view's button offers Retry.
        pumpUntil(() -> textsOf(cart).contains("Retry"));
        stub();
        tap(cart.findViewById(R.id.emptyViewButton));
        // Retrying reaches the shop, and an empty cart shows the shop's message while its button
        // turns into Login.
        pumpUntil(() -> textsOf(cart).contains("Your shopping cart is empty."));
        assertShows(cart, "Login");
        tap(cart.findViewById(R.id.emptyViewButton));
        ShadowActivity.IntentForResult asked = startedForResult(cart);
        // Request code 2 is the cart's login from the empty view, unlike code 1 for login when
        // proceeding.
        assertEquals(2, asked.requestCode);
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, asked.intent);
        loginFilled(login, "john@example.com", "secret123");
        returnResult(cart, login);
        // the cart is asked for again, now for the customer: still empty, so the button goes back
        pumpUntil(() -> textsOf(cart).contains("Back"));
        tap(cart.findViewById(R.id.emptyViewButton));
        assertTrue(cart.isFinishing());
    }

    @Test
    public void guestProceedingIsAskedToLogInOrGoOnAsGuestThenAddsAnAddress() {
        OrderStep1Activity cart = cartWith(6);
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        ShadowActivity.IntentForResult asked = startedForResult(cart);
        // A guest proceeding is sent to login for a result on request code 1.
        assertEquals(1, asked.requestCode);
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, asked.intent);
        ((TabLayout) login.findViewById(R.id.loginTabs)).getTabAt(2).select();
        ((EditText) login.findViewById(R.id.guestTextBoxIdentity)).setText("guest@example.com");
        ((EditText) login.findViewById(R.id.guestTextBoxFirstName)).setText("Ann");
        ((EditText) login.findViewById(R.id.guestTextBoxLastName)).setText("Lee");
        login.findViewById(R.id.guestButtonContinue).performClick();
        returnResult(cart, login);

        // the addresses are asked for again: a new guest has none yet
        OrderStep3Activity addresses = follow(cart, OrderStep3Activity.class);
        assertShows(addresses, "You have no addresses yet. Add your first address.");
        tap(addresses.findViewById(R.id.emptyViewButton));
        AddressEditActivity editor = follow(addresses, AddressEditActivity.class);
        // The new address form is prefilled with the guest's first name, Ann.
        assertEquals("Ann", ((EditText) editor.findViewById(R.id.addressTextBoxFirstName)).getText().toString());
        saveAddress(editor, "Home");
        returnResult(addresses, editor);
        // The saved address becomes the delivery address once the screen has reloaded them.
        pumpUntil(() -> text(addresses, R.id.orderStep3LabelAddressDeliveryDisplay).contains("9 Elm Road"));
        addresses.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        OrderStep4Activity shipping = follow(addresses, OrderStep4Activity.class);
        assertShows(shipping, "Pick up in store");
    }

    @Test
    public void addressesAreChosenAddedAndEditedWithAComment() {
        OrderStep1Activity cart = cart(true, 6);
        int idCart = G.getCookie().id_cart;
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        OrderStep3Activity s3 = follow(cart, OrderStep3Activity.class);
        Spinner delivery = s3.findViewById(R.id.orderStep3SpinnerAddressDelivery);
        Spinner invoice = s3.findViewById(R.id.orderStep3SpinnerAddressInvoice);
        // The shop preselects Home; choosing index 1 shows that address's street.
        assertEquals("Home", delivery.getSelectedItem());
        delivery.setSelection(1);
        pumpUntil(() -> text(s3, R.id.orderStep3LabelAddressDeliveryDisplay).contains("40 Valiasr Street"));

        tap(s3.findViewById(R.id.orderStep3ButtonAddNewAddress));
        AddressEditActivity editor = follow(s3, AddressEditActivity.class);
        saveAddress(editor, "Studio");
        returnResult(s3, editor);
        // A new address is selected for both delivery and invoice while the same-address box is
        // ticked.
        assertEquals("Studio", delivery.getSelectedItem());
        assertEquals("Studio", invoice.getSelectedItem());

        tap(s3.findViewById(R.id.orderStep3ButtonAddressDeliveryEdit));
        AddressEditActivity edit = follow(s3, AddressEditActivity.class);
        // Editing opens the form filled with the current delivery address, whose street was typed
        // in the previous save.
        assertEquals("9 Elm Road", ((EditText) edit.findViewById(R.id.addressTextBoxAddress1)).getText().toString());
        saveAddress(edit, "Studio B");
        returnResult(s3, edit);
        assertEquals("Studio B", delivery.getSelectedItem());

        CheckBox same = s3.findViewById(R.id.orderStep3CheckBoxSame);
        same.setChecked(false);
        // Unticking the same-address box shows the invoice picker, so invoice and delivery can
        // differ.
        assertEquals(View.VISIBLE, s3.findViewById(R.id.orderStep3AddressInvoiceContainer).getVisibility());
        invoice.setSelection(0);
        ((EditText) s3.findViewById(R.id.orderStep3TextBoxMessage)).setText("Ring twice");
        s3.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        follow(s3, OrderStep4Activity.class);
        // The state records the addresses as delivery / invoice followed by the message: Studio B
        // for delivery, Home (index 0) for invoice.
        assertEquals("Studio B / Home: Ring twice", stub().state().cartAddresses(idCart));
    }

    @Test
    public void shippingShowsCarriersOptionsTermsAndTakesALocation() {
        OrderStep4Activity s4 = shippingFor(6);
        // turned after choosing Standard delivery, the screen still shows it chosen
        carrier(s4, 1).performClick();
        // The screen is made anew as on rotation; only carrier 1 may then be checked among the
        // three rows.
        OrderStep4Activity turned = recreated(s4);
        for (int i = 0; i < 3; i++)
            assertEquals(i == 1, ProductPageTest.first(carrier(turned, i), RadioButton.class).isChecked());

        assertShows(s4, "Pick up in store", "Free", "Standard delivery", "$7.00",
                "Courier to your location", "From $5.00", "I would like my order to be gift wrapped. (+$2.50)");
        // the terms: read them, and going on without agreeing is refused
        Dialog before = latestDialog();
        s4.findViewById(R.id.orderStep4LabelReadTos).performClick();
        // The terms text comes from the shop and is shown in a dialog.
        assertTrue(dialogAfter(before).contains("You may return any product within 14 days."));
        carrier(s4, 2).performClick();
        s4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        // Without the terms ticked, advancing shows a toast and stays on this screen.
        assertEquals("You must agree to the terms of service before continuing.", latestToast());

        // the courier needs a location: the picker's answer is sent and the shop's price shown, also
        // to the screen made anew while the picker was open; one too far away is refused with the
        // shop's reason when going on
        tap(carrier(s4, 2).findViewById(R.id.carrierButtonPickLocation));
        assertEquals(1, startedForResult(s4).requestCode);
        // Recreated while the picker is open, the new screen has no record of the request, so the
        // result is delivered with callOnActivityResult on code 1 directly.
        s4 = recreated(s4);
        shadowOf(s4).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("latitude", 41.5).putExtra("longitude", -74.0));
        TextView price = carrier(s4, 2).findViewById(R.id.carrierLabelPrice);
        // The coordinates are sent to the shop, and the courier price it returns for them, $48.77,
        // is shown on the row.
        pumpUntil(() -> "$48.77".equals(price.getText().toString()));
        ((CheckBox) s4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        s4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        // The shop refuses the distant location only when advancing, with its reason shown as a
        // toast.
        assertEquals("This location is 87.5 km away; we deliver up to 30 km.", latestToast());
        pickLocation(s4, 40.7306, -73.9866);
        // A nearby location gets the shop's price of $6.28.
        pumpUntil(() -> "$6.28".equals(price.getText().toString()));

        ((CheckBox) s4.findViewById(R.id.orderStep4CheckBoxRecyclable)).setChecked(true);
        ((CheckBox) s4.findViewById(R.id.orderStep4CheckBoxGift)).setChecked(true);
        EditText note = s4.findViewById(R.id.orderStep4TextBoxGiftMessage);
        // Ticking gift wrap shows the gift message box.
        assertEquals(View.VISIBLE, note.getVisibility());
        note.setText("Happy birthday");
        shipWith(s4, 2);
        OrderStep45Activity summary = follow(s4, OrderStep45Activity.class);
        // Total: 13.09 + 6.28 + 2.50 = $21.87.
        assertShows(summary, "Courier to your location\r\nSame day within 30 km of the shop",
                "Total shipping", "$6.28", "Total gift wrapping", "$2.50", "$21.87");
    }

    @Test
    public void summaryThenCashOnDeliveryPlacesTheOrderAndOpensTheHistory() {
        OrderStep5Activity s5 = launch(OrderStep5Activity.class, paymentFor(6));
        // Read before paying, since the cookie's cart id is 0 once the order is placed.
        int idCart = G.getCookie().id_cart;
        assertShows(s5, "Total to pay: $20.09. Please choose your payment method:",
                "Pay by cash on delivery", "Pay with my wallet ($25.00)", "Pay online by card");
        Dialog before = latestDialog();
        childWith(s5.findViewById(R.id.orderStep5PaymentsContainer), "Pay by cash on delivery").performClick();
        // Cash on delivery asks for confirmation first, with the module's description as the
        // message.
        assertEquals("You pay for the merchandise upon delivery.", dialogAfter(before));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ordersShownAfter(s5);
        // The placed order is found through the cart it was made from.
        int idOrder = stub().state().orderIdOfCart(idCart);
        assertTrue(latestToast().endsWith("You pay $20.09 on delivery."));
        assertEquals("Awaiting cash on delivery payment", stub().state().orderStateName(idOrder));
    }

    @Test
    public void freeOrderGoesFromShippingStraightToPaymentAndIsPlaced() {
        OrderStep1Activity cart = cart(true, 6);
        int idCart = G.getCookie().id_cart;
        ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).setText("GIFT50");
        // GIFT50 brings one mug to $0.00.
        clickUntilTotal(cart, cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount), "$0.00");
        OrderStep4Activity s4 = shippingFrom(cart);
        shipWith(s4, 0);
        // nothing to pay: the shop answers with the payment methods, and the summary is skipped
        OrderStep5Activity s5 = follow(s4, OrderStep5Activity.class);
        assertShows(s5, "Free order");
        assertFalse(textsOf(s5).contains("Pay by cash on delivery"));
        childWith(s5.findViewById(R.id.orderStep5PaymentsContainer), "Free order").performClick();
        ordersShownAfter(s5);
        // A free order is accepted at once, unlike cash on delivery.
        assertEquals("Payment accepted", stub().state().orderStateName(stub().state().orderIdOfCart(idCart)));
    }

    @Test
    public void gatewayOpensItsPageAndOnReturnTheShopDecides() {
        // Built through a controller so the test can pause and resume it around the browser.
        ActivityController<OrderStep5Activity> c = Robolectric.buildActivity(OrderStep5Activity.class, paymentFor(6)).setup();
        OrderStep5Activity s5 = c.get();
        int idCart = G.getCookie().id_cart;
        childWith(s5.findViewById(R.id.orderStep5PaymentsContainer), "Pay online by card").performClick();
        Intent page = waitForStarted(s5);
        // The card payment opens a browser view of the gateway page for the new order.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The order already exists, awaiting payment, when the page opens.
        int idOrder = stub().state().orderIdOfCart(idCart);
        assertTrue(page.getDataString(), page.getDataString().contains("/gateway/pay?id_order=" + idOrder));

        // back from the page unpaid: the shop says no order, the screen stays
        int asked = stub().actionsReceived().size();
        c.pause().resume();
        // Only actions received after the count are searched, so an earlier check cannot satisfy
        // the wait.
        pumpUntil(() -> stub().actionsReceived().subList(asked, stub().actionsReceived().size()).contains("check_order_exists"));
        settle();
        // An unpaid order on return starts no new screen.
        assertNull(shadowOf(s5).getNextStartedActivity());
        assertEquals("Awaiting payment", stub().state().orderStateName(idOrder));
        // paid at the gateway: on return the order history opens
        assertTrue(stub().markOrderPaid(idOrder));
        c.pause().resume();
        ordersShownAfter(s5);
        c.pause().stop().destroy();
    }

    @Test
    public void aVirtualCartSkipsShippingAndPaysWithoutCashOnDelivery() {
        // Product 12 goes in through the product page with the quantity box, logged in.
        OrderStep1Activity cart = cartFromProductPage(12);
        cart.findViewById(R.id.orderStep1ButtonAdvance).performClick();
        OrderStep3Activity addresses = follow(cart, OrderStep3Activity.class);
        addresses.findViewById(R.id.orderStep3ButtonAdvance).performClick();
        // nothing to ship: the shop answers with the cart, and the summary follows the addresses
        OrderStep45Activity summary = follow(addresses, OrderStep45Activity.class);
        assertShows(summary, "Wallet credit $10", "Total", "$10.00");
        assertEquals(View.GONE, summary.findViewById(R.id.carrierReadOnlyCardView).getVisibility());
        summary.findViewById(R.id.orderStep45ButtonAdvance).performClick();
        OrderStep5Activity s5 = follow(summary, OrderStep5Activity.class);
        assertShows(s5, "Total to pay: $10.00. Please choose your payment method:", "Pay online by card");
        // Only card payment is offered for the virtual cart; cash on delivery is absent.
        assertFalse(textsOf(s5).contains("Pay by cash on delivery"));
    }

    @Test
    public void walletShowsBalanceAndActivitiesRechargesPaysAndCancelsAPartialPayment() {
        MainActivity main = startApp();
        logIn("john@example.com", "secret123");
        tap(main.findViewById(R.id.appBarMainUser));
        AccountOptionsActivity account = follow(main, AccountOptionsActivity.class);
        RecyclerView options = account.findViewById(R.id.accountOptionsContainer);
        int at = 0;
        while (!"module-prepayment".equals(G.getConfiguration().account_options.get(at).action)) at++;
        options.scrollToPosition(at);
        // A final copy for the lambda, since at changes in the loop.
        int position = at;
        // The holder exists only once the row is bound after scrolling, so it is awaited before
        // the click.
        pumpUntil(() -> options.findViewHolderForAdapterPosition(position) != null);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
        PrepaymentActivity wallet = follow(account, PrepaymentActivity.class);
        RecyclerView list = wallet.findViewById(R.id.commonRecyclerView);
        pumpUntil(() -> list.getChildCount() > 0);
        // The wallet shows $25.00 and a partial payment of $10.00 taken for cart #3.
        assertShows(wallet, "My wallet", "$25.00", "Partial payment of cart #3 (the rest is still to pay)", "-$10.00");

        tap(wallet.findViewById(R.id.prepaymentButtonAdd));
        Intent recharge = waitForStarted(wallet);
        assertEquals(CategoryActivity.class.getName(), recharge.getComponent().getClassName());
        // Recharging opens category 10 to buy wallet credit.
        assertEquals("10", recharge.getStringExtra("id_category"));

        View partial = childWith(list, "Partial payment of cart #3 (the rest is still to pay)");
        tap(partial.findViewById(R.id.prepaymentActivityItemButtonPay));
        // the partly paid cart opens, to pay the rest
        OrderStep1Activity cart = follow(wallet, OrderStep1Activity.class);
        // The partly paid cart shows the $10.00 wallet payment deducted, leaving $48.40.
        assertShows(cart, "Hummingbird printed sweater", "Paid from your wallet", "-$10.00", "$48.40");

        Dialog before = latestDialog();
        tap(partial.findViewById(R.id.prepaymentActivityItemButtonCancel));
        confirm(before);
        // Cancelling gives the $10.00 back: 25.00 + 10.00 = $35.00.
        pumpUntil(() -> "$35.00".equals(text(wallet, R.id.prepaymentLabelBalance)));
        assertEquals("The partial payment was cancelled: $10.00 is back in your wallet.", latestToast());
        assertFalse(textsOf(wallet).contains("Partial payment of cart #3 (the rest is still to pay)"));
        // The balance is also checked in the stub's state, not just on screen.
        assertEquals(35.0, stub().state().walletBalance(1), 0.001);
    }
}
