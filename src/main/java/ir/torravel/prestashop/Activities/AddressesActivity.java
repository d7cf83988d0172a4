/*
 * Lists the customer's addresses from a statically handed-in response and keeps that list in step
 * with add, edit and delete operations. Adding and editing go through AddressEditActivity, which
 * receives the same response object and, for edits, the chosen address. It reports back through
 * onActivityResult, with request code 1 for an add and 2 for an edit. Deleting asks for
 * confirmation, sends delete_address and removes the item when the reply succeeds. The list and an
 * empty view swap visibility as the list empties or gains an address.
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
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.productlist.AddressAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressesActivity extends ApiActivity {
    /**
     * Set before the activity starts: title becomes the toolbar text, and a null
     * addressesResponse, or one without data, makes the activity finish.
     */
    static String title;
    static AddressCore.GetAddressesResponse addressesResponse;
    private RecyclerView addressList;
    private LinearLayout emptyContainer;
    private AddressAdapter addressAdapter;

    /**
     * Removes by id rather than by position, so an id no longer in the list is ignored. The empty
     * view appears once the last address is gone.
     */
    private void removeAddress(AddressCore.DeleteAddressData data) {
        int index = indexOfAddress(data.id_address);
        if (index == -1) return;
        addressesResponse.data.addresses.remove(index);
        addressAdapter.notifyItemRemoved(index);
        if (addressesResponse.data.addresses.size() == 0)
            showEmptyView();
    }

    /**
     * Appends to the shared list and refreshes the whole adapter. It then shows the list, because
     * this may be the first address after the empty view was up.
     */
    private void addAddress(AddressCore.RegisterAddressData data) {
        addressesResponse.data.addresses.add(data.address);
        addressAdapter.notifyDataSetChanged();
        addressList.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        ToolsCore.displayInfo(data.message);
    }

    /**
     * Replaces the address with the same id in place and refreshes only that row; an unknown id is
     * ignored.
     */
    private void updateAddress(AddressCore.RegisterAddressData data) {
        int i = indexOfAddress(data.address.id_address);
        if (i == -1) return;
        addressesResponse.data.addresses.set(i, data.address);
        addressAdapter.notifyItemChanged(i);
        ToolsCore.displayInfo(data.message);
    }

    /**
     * Linear search by id_address that returns the first matching position, or -1 when none
     * matches.
     */
    private int indexOfAddress(int id) {
        for (int i = 0; i < addressesResponse.data.addresses.size(); i++)
            if (addressesResponse.data.addresses.get(i).id_address == id)
                return i;
        return -1;
    }

    /**
     * A null editingAddress puts the editor in add mode, and request code 1 marks the result as an
     * add.
     */
    private void openAddAddress() {
        AddressEditActivity.addressesResponse = addressesResponse;
        AddressEditActivity.editingAddress = null;
        startActivityForResult(new Intent(this, AddressEditActivity.class), 1);
    }

    /**
     * A null address list is replaced by an empty one, so size checks and additions work. The
     * adapter holds this same list object, which is why the notify calls elsewhere reflect changes
     * made to addressesResponse.
     */
    private void setupList() {
        if (addressesResponse.data.addresses == null)
            addressesResponse.data.addresses = new ArrayList<>();
        addressAdapter = new AddressAdapter(this, addressesResponse.data.addresses);
        addressList.setAdapter(addressAdapter);
        addressList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Both the toolbar button and the empty view's button open the add form. The empty message
     * comes from the response.
     */
    protected void bindViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        addressList = findViewById(R.id.commonRecyclerView);
        CustomButton toolbarButton = findViewById(R.id.toolbarButton1);
        toolbarButton.setTexts(null, "\uE800");
        toolbarButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        toolbarButton.setOnClickListener((view) -> openAddAddress());
        toolbarButton.setVisibility(View.VISIBLE);
        TextView emptyLabel = findViewById(R.id.emptyViewLabel);
        HomeLayoutBuilder.setStyledText(emptyLabel, addressesResponse.data.empty_message);
        CustomButton emptyButton = findViewById(R.id.emptyViewButton);
        emptyButton.setTexts(Tr.trans("Add first address"), "\uE800");
        HomeLayoutBuilder.styleMainButton(emptyButton, true);
        emptyButton.setOnClickListener((view) -> openAddAddress());
    }

    /**
     * bindViews reads the response's empty message, so the null checks must come before it.
     */
    private void loadAddresses() {
        if (addressesResponse == null || addressesResponse.data == null) {
            finish();
            return;
        }
        bindViews();
        setupList();
        if (addressesResponse.data.addresses.size() == 0)
            showEmptyView();
    }

    /**
     * Uses the same two-level checks as the editor's reply handling; only a fully successful reply
     * removes the address locally.
     */
    private void onDeleteAddressResponse(String json) {
        AddressCore.DeleteAddressResponse response = ToolsCore.jsonDecode(json, AddressCore.DeleteAddressResponse.class);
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
        removeAddress(response.data);
    }

    protected void showEmptyView() {
        addressList.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content)) return false;
        if ("delete_address".equals(action))
            onDeleteAddressResponse(content);
        return true;
    }

    /**
     * Looks up the address to show its alias in the prompt. The delete request is sent only after
     * the user confirms, and its reply is handled in handleResponse.
     */
    public void confirmDeleteAddress(int id) {
        int i = indexOfAddress(id);
        if (i == -1) return;
        AddressCore.Address address = addressesResponse.data.addresses.get(i);
        ToolsCore.showDialogYesNo(this, String.format(Tr.trans("Delete \"%s\"?"), address.alias), (dialog, which) -> {
            HashMap<String, String> map = new HashMap<>();
            map.put("id_address", String.valueOf(id));
            tag = RequestHelper.sendRequest(this, "delete_address", map);
        });
    }

    /**
     * Hands the editor the shared response and the chosen address; request code 2 marks the result
     * as an update.
     */
    public void openEditAddress(int id) {
        int i = indexOfAddress(id);
        if (i == -1) return;
        AddressEditActivity.addressesResponse = addressesResponse;
        AddressEditActivity.editingAddress = addressesResponse.data.addresses.get(i);
        startActivityForResult(new Intent(this, AddressEditActivity.class), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results for codes 1 and 2 are handled. The JSON the editor put in its
        // result is decoded again; a missing or undecodable extra is ignored.
        if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2)) {
            String json = data.getStringExtra("jsonRegisterAddressResponse");
            if (ToolsCore.isNullOrEmpty(json)) return;
            AddressCore.RegisterAddressResponse response = ToolsCore.jsonDecode(json, AddressCore.RegisterAddressResponse.class);
            if (response == null) return;
            if (requestCode == 1)
                addAddress(response.data);
            else
                updateAddress(response.data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.common_recycler_view);
        HomeLayoutBuilder.setupToolbarTitle(this, title);
        loadAddresses();
    }
}
