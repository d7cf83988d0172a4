/*
 * Lists the customer's addresses as cards with an alias heading, the address text, and edit and
 * delete buttons that pass the tapped address's id_address to AddressesActivity. The buttons are
 * styled and wired once in onCreateViewHolder and look up the row's address at tap time, so a
 * recycled holder acts on the address it currently shows. The text prefers the server's
 * address_display; otherwise it joins name, address1, postcode with city, and the phones, skipping
 * empty parts.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;

import java.util.ArrayList;

/**
 * The customer's addresses. The list is the host's own list, so its adds and removals show after
 * the host's notify calls. Edit and delete go to the host by id_address.
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    private final AddressesActivity activity;
    private final ArrayList<AddressCore.Address> addresses;
    private final Typeface typeface;

    public AddressAdapter(AddressesActivity activity, ArrayList<AddressCore.Address> addresses) {
        this.activity = activity;
        // Held by reference, not copied; a null list counts as empty in getItemCount.
        this.addresses = addresses;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
        AddressViewHolder holder = new AddressViewHolder(itemView);
        // Fonts and colours are set once per created holder, since binding only changes the texts.
        holder.aliasLabel.setTypeface(typeface, Typeface.BOLD);
        holder.displayLabel.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(holder.displayLabel);
        holder.editButton.setTexts(Tr.trans("Edit"), "\ue808");
        holder.deleteButton.setTexts(Tr.trans("Delete"), "\ue807");
        HomeLayoutBuilder.styleMainButton(holder.editButton, true);
        HomeLayoutBuilder.styleMainButton(holder.deleteButton, true);
        // Listeners are set once per holder and find the address on each tap through addressAt,
        // never through a captured position.
        holder.editButton.setOnClickListener(view -> {
            AddressCore.Address address = addressAt(holder);
            if (address != null) activity.openEditAddress(address.id_address);
        });
        holder.deleteButton.setOnClickListener(view -> {
            AddressCore.Address address = addressAt(holder);
            if (address != null) activity.confirmDeleteAddress(address.id_address);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        AddressCore.Address address = addresses.get(position);
        HomeLayoutBuilder.setHeadingText(holder.aliasLabel, address.alias);
        holder.displayLabel.setText(displayText(address));
    }

    @Override
    public int getItemCount() {
        return addresses == null ? 0 : addresses.size();
    }

    /**
     * The address at the holder's current position, or null while it is being removed.
     */
    private AddressCore.Address addressAt(AddressViewHolder holder) {
        int position = holder.getAdapterPosition();
        // The size check also covers a position that still points past the end after the host has
        // shrunk the list but before the list is laid out again.
        if (position == RecyclerView.NO_POSITION || position >= addresses.size()) return null;
        return addresses.get(position);
    }

    /**
     * The server's address_display (HTML line breaks allowed); without one, the main fields one
     * per line.
     */
    private static CharSequence displayText(AddressCore.Address address) {
        if (!ToolsCore.isNullOrEmpty(address.address_display)) {
            // Only text containing "<" goes through HTML parsing, which turns line breaks into
            // newlines; trim drops the whitespace left at the ends. Plain text comes back
            // unchanged.
            if (address.address_display.contains("<"))
                return HtmlCompat.fromHtml(address.address_display, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
            return address.address_display;
        }
        StringBuilder text = new StringBuilder();
        // Each empty part is skipped, so missing fields leave no blank lines. For example,
        // firstname "A", empty lastname, address1 "B", no postcode, city "C" and no phones give
        // "A\nB\nC".
        appendLine(text, join(address.firstname, address.lastname));
        appendLine(text, address.address1);
        appendLine(text, join(address.postcode, address.city));
        appendLine(text, address.phone);
        appendLine(text, address.phone_mobile);
        return text.toString();
    }

    private static String join(String first, String second) {
        // When either side is empty, the other is returned as it is, even if it is also null or
        // empty; appendLine then drops it.
        if (ToolsCore.isNullOrEmpty(first)) return second;
        if (ToolsCore.isNullOrEmpty(second)) return first;
        return first + " " + second;
    }

    private static void appendLine(StringBuilder text, String line) {
        if (ToolsCore.isNullOrEmpty(line)) return;
        // A newline goes only between lines, never at the start or end.
        if (text.length() > 0) text.append('\n');
        text.append(line);
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {

        TextView aliasLabel;

        TextView displayLabel;

        CustomButton editButton;

        CustomButton deleteButton;

        AddressViewHolder(View itemView) {
            super(itemView);
            aliasLabel = itemView.findViewById(R.id.addressItemLabelAlias);
            displayLabel = itemView.findViewById(R.id.addressItemLabelDisplay);
            editButton = itemView.findViewById(R.id.addressItemButtonEdit);
            deleteButton = itemView.findViewById(R.id.addressItemButtonDelete);
        }
    }
}
