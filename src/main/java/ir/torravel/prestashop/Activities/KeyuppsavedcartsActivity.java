/*
 * Shows the saved carts held in the static `response`, and lets the user open, delete or load each
 * one through server requests. `requestInvoice`, `confirmDelete` and `confirmLoad` send requests
 * via `RequestHelper.sendRequest`, each under an action name. Replies come back through
 * `handleResponse`, which picks a handler by that action name; the handler decodes the JSON and
 * then shows errors, opens the detail screen or opens checkout. A cart deleted here, or deleted in
 * the detail screen and reported back through `onActivityResult`, is removed from the shared carts
 * list and from the adapter. `title` and `response` must be set before the activity starts, or
 * `onCreate` closes the screen.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.productlist.KeyuppsavedcartsAdapter;

import java.util.HashMap;

public class KeyuppsavedcartsActivity extends ApiActivity {

    /**
     * Toolbar title read once in `onCreate`; static so the launching code can set it before
     * starting this activity.
     */
    public static String title;
    /**
     * Shared data for the whole screen. The adapter is built on `response.data`, and `removeCart`
     * edits `response.data.carts` in place, so the list and the adapter positions stay aligned.
     */
    public static KeyuppsavedcartsCore.KeyuppsavedcartsResponse response;

    private RecyclerView recyclerView;
    private KeyuppsavedcartsAdapter adapter;
    private LinearLayout emptyViewContainer;

    /**
     * Must run after `setContentView`. The empty view gets its text from the server's
     * `empty_message`, and its Back button closes the screen.
     */
    private void setupViews() {

        emptyViewContainer=findViewById(R.id.emptyViewContainer);
        recyclerView = findViewById(R.id.commonRecyclerView);
        TextView emptyViewLabel = findViewById(R.id.emptyViewLabel);
        HomeLayoutBuilder.setStyledText(emptyViewLabel, response.data.empty_message);
        CustomButton emptyViewButton = findViewById(R.id.emptyViewButton);
        emptyViewButton.setText(Tr.trans("Back"));
        HomeLayoutBuilder.styleMainButton(emptyViewButton, true);
        emptyViewButton.setOnClickListener(v -> finish());

    }

    /**
     * Finds the first cart whose `id_keyuppsavedcarts` equals `cartId` and removes it. For
     * example, with ids [7, 12, 30] and `cartId` 12, index 1 is removed, `notifyItemRemoved(1)`
     * fires and [7, 30] remain. An unknown id returns early. That early return also covers a
     * screen opened with an empty list, where the adapter was never created.
     */
    private void removeCart(int cartId) {
        int index = -1;
        for (int i = 0; i < response.data.carts.size(); i++) {
            if (response.data.carts.get(i).id_keyuppsavedcarts == cartId) {
                index = i;
                break;
            }
        }
        if (index == -1)
            return;
        response.data.carts.remove(index);
        // The adapter is notified after the removal from its backing list, so the position it
        // animates matches the data.
        adapter.notifyItemRemoved(index);
        // Removing the last cart swaps the list for the empty view.
        if (response.data.carts == null || response.data.carts.size() == 0)
            showEmptyState();
    }

    /**
     * The adapter receives `response.data` itself, which is why removals in `removeCart` show up
     * in it.
     */
    private void setupRecyclerView() {
        adapter = new KeyuppsavedcartsAdapter(this, response.data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Errors can come at two levels: on the outer reply or inside `data`. Either level shows its
     * errors and stops. On success, the server's message is shown and the cart is removed using
     * the id the server returns. A failed decode or a missing `data` falls through to
     * `operationFailed`.
     */
    private void handleDeleteResponse(String content) {
        KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse r = ToolsCore.jsonDecode(content, KeyuppsavedcartsCore.KeyuppsavedcartsDeleteResponse.class);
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
                removeCart(r.data.id_keyuppsavedcarts);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * On success, the title and the whole reply go into the detail activity's static fields before
     * it starts, because that activity's `onCreate` reads them and finishes if they are missing.
     */
    private void handleInvoiceResponse(String content) {
        KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse r = ToolsCore.jsonDecode(content, KeyuppsavedcartsCore.KeyuppsavedcartsGetInvoiceResponse.class);
        if (r!=null){
            if (r.hasError){
                ToolsCore.displayErrors(this, r.errors);
                return;
            }
            if (r.data!=null){
                if (r.data.hasError){
                    ToolsCore.displayErrors(this, r.data.errors);
                    return;
                }
                KeyuppsavedcartsDetailActivity.invoiceTitle=r.data.title;
                KeyuppsavedcartsDetailActivity.invoiceResponse=r;
                Intent intent=new Intent(this,KeyuppsavedcartsDetailActivity.class);
                // request code 1 is checked in onActivityResult to remove a cart deleted in the detail screen
                startActivityForResult(intent,1);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Same two-level error check as the other handlers. A good reply is passed whole to
     * `openCheckoutWithCart`.
     */
    private void handleCartResponse(String content) {
        OrderCore.GetCartResponse r = ToolsCore.jsonDecode(content, OrderCore.GetCartResponse.class);
        if (r!=null){
            if (r.hasError){
                ToolsCore.displayErrors(this, r.errors);
                return;
            }
            if (r.data!=null){
                if (r.data.hasError){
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
     * Replies for all three actions arrive here, matched by the action name each request was sent
     * with.
     */
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // If the base class rejects the reply, nothing is dispatched. Unknown actions are ignored
        // but still return true.
        if (!super.handleResponse(success,tag,action,content))
            return false;
        switch (action) {
            case "load_keyuppsavedcarts":
                handleCartResponse(content);
                break;
            case "get_invoice_keyuppsavedcarts":
                handleInvoiceResponse(content);
                break;
            case "delete_keyuppsavedcarts":
                handleDeleteResponse(content);
                break;
        }
        return true;
    }


    /**
     * The returned tag is stored in the inherited `tag` field. The reply comes back through
     * `handleResponse` as `get_invoice_keyuppsavedcarts`.
     */
    public void requestInvoice(int id) {
        HashMap<String, String> map = new HashMap<>();
        map.put("id_keyuppsavedcarts", String.valueOf(id));
        tag = RequestHelper.sendRequest(this, "get_invoice_keyuppsavedcarts", map);
    }


    /**
     * The cart name is put into a translated template. The delete request is built only inside the
     * callback given to `showDialogYesNo`.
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
     * The warning text shown in the dialog comes from the server in `response.data.load_warning`.
     */
    public void confirmLoad(int id) {
        ToolsCore.showDialogYesNo(this, response.data.load_warning, (dialog, which) -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("id_keyuppsavedcarts", String.valueOf(id));
            tag = RequestHelper.sendRequest(this, "load_keyuppsavedcarts", map);

        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detail screen (request code 1) that report `RESULT_OK` are
        // handled. A missing extra reads as 0 through `getIntExtra`'s default, so nothing is
        // removed in that case.
        if (resultCode == RESULT_OK && requestCode == 1) {
            int savedCartId=data.getIntExtra("id_keyuppsavedcarts",0);
            if (savedCartId==0)
                return;
            removeCart(savedCartId);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_recycler_view);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        // The layout and title are set before this check. If the static data was not provided, the
        // screen closes without binding any views.
        if (response==null || response.data==null || response.data.carts==null) {
            finish();
            return;
        }
        setupViews();
        // With no carts, the recycler view is never given an adapter; only the empty view is
        // shown.
        if (response.data.carts.size() == 0)
            showEmptyState();
        else
            setupRecyclerView();
    }

}
