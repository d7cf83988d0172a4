/*
 * Binds saved carts to cards in a RecyclerView and turns card and button taps into calls on the
 * hosting activity, each passing the cart's id_keyuppsavedcarts. The constructor makes the adapter
 * share the very list object held in data.carts, so the activity and the adapter always see the
 * same entries. Fonts, captions, button styles and click listeners are set once per holder in
 * onCreateViewHolder, and onBindViewHolder only fills the values that change from cart to cart.
 * Each listener looks its cart up at tap time through cartAt, so it acts on the row the holder
 * currently shows rather than on the row it was first bound to.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.KeyuppsavedcartsCore;

import java.util.ArrayList;

/**
 * The customer's saved carts. It shows data.carts itself, so the host's removals show after its
 * notify calls. A tap opens the cart's detail (requestInvoice); the buttons load the cart into the
 * current one (confirmLoad) or delete it (confirmDelete).
 */
public class KeyuppsavedcartsAdapter extends RecyclerView.Adapter<KeyuppsavedcartsAdapter.CartViewHolder> {

    private final KeyuppsavedcartsActivity activity;
    /**
     * Kept for the translate() captions; its carts field is the same list object as carts below.
     */
    private final KeyuppsavedcartsCore.KeyuppsavedcartsData data;
    private final ArrayList<KeyuppsavedcartsCore.Cart> carts;
    private final Typeface typeface;

    public KeyuppsavedcartsAdapter(KeyuppsavedcartsActivity activity, KeyuppsavedcartsCore.KeyuppsavedcartsData data) {
        this.activity = activity;
        this.data = data;
        // The new list is stored back into data rather than only in this adapter, so data.carts
        // and carts stay one object and later edits made through data.carts reach this adapter.
        if (data.carts == null) data.carts = new ArrayList<>();
        this.carts = data.carts;
        // Loaded once and reused for every holder this adapter creates.
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is given so the view gets layout params, but the view is not attached,
        // because RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_keyuppsavedcart, parent, false);
        CartViewHolder holder = new CartViewHolder(itemView);
        holder.nameLabel.setTypeface(typeface, Typeface.BOLD);
        for (TextView label : new TextView[]{holder.numberLabel, holder.number, holder.totalLabel, holder.total, holder.dateLabel, holder.date}) {
            label.setTypeface(typeface);
            HomeLayoutBuilder.applyDefaultTextColor(label);
        }
        // Captions and button texts are the same for every cart, so they are set once per holder
        // here instead of on every bind.
        holder.numberLabel.setText(data.translate("Number"));
        holder.totalLabel.setText(data.translate("Total"));
        holder.dateLabel.setText(data.translate("Date"));
        holder.loadButton.setTexts(data.translate("Load"), "\ue802");
        holder.deleteButton.setTexts(data.translate("Delete"), "\ue807");
        HomeLayoutBuilder.styleMainButton(holder.loadButton, true);
        HomeLayoutBuilder.styleMainButton(holder.deleteButton, true);
        // The listeners capture the holder, not a position, because RecyclerView reuses one holder
        // for many rows.
        holder.cardView.setOnClickListener(view -> {
            KeyuppsavedcartsCore.Cart cart = cartAt(holder);
            if (cart != null) activity.requestInvoice(cart.id_keyuppsavedcarts);
        });
        holder.loadButton.setOnClickListener(view -> {
            KeyuppsavedcartsCore.Cart cart = cartAt(holder);
            if (cart != null) activity.confirmLoad(cart.id_keyuppsavedcarts);
        });
        holder.deleteButton.setOnClickListener(view -> {
            KeyuppsavedcartsCore.Cart cart = cartAt(holder);
            if (cart != null) activity.confirmDelete(cart.id_keyuppsavedcarts, cart.name);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        // The position comes from RecyclerView and stays within carts.size() only while every
        // change to the list is followed by a notify call.
        KeyuppsavedcartsCore.Cart cart = carts.get(position);
        HomeLayoutBuilder.setHeadingText(holder.nameLabel, cart.name);
        // id_cart is the number shown to the customer, while the tap actions use
        // id_keyuppsavedcarts; it is turned into a string and passed through displayDigits.
        holder.number.setText(ToolsCore.displayDigits(String.valueOf(cart.id_cart)));
        holder.total.setText(cart.total_display);
        holder.date.setText(cart.date_add_display);
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }

    /**
     * Returns null when the holder has no adapter position (NO_POSITION) or when the position lies
     * past the end of carts. For example, if a three-cart list loses one cart before the adapter
     * is notified, a tap on the third row gives position 2, which is not below the new size 2, so
     * the tap is ignored.
     */
    private KeyuppsavedcartsCore.Cart cartAt(CartViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= carts.size()) return null;
        return carts.get(position);
    }

    /**
     * Caches the row's views by id, so binding never has to look them up again.
     */
    static class CartViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        TextView nameLabel;

        TextView numberLabel;

        TextView number;

        TextView totalLabel;

        TextView total;

        TextView dateLabel;

        TextView date;

        CustomButton loadButton;

        CustomButton deleteButton;

        CartViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.keyuppsavedcartItemCardView);
            nameLabel = itemView.findViewById(R.id.keyuppsavedcartItemLabelName);
            numberLabel = itemView.findViewById(R.id.keyuppsavedcartItemLabelNumberLabel);
            number = itemView.findViewById(R.id.keyuppsavedcartItemLabelNumber);
            totalLabel = itemView.findViewById(R.id.keyuppsavedcartItemLabelTotalLabel);
            total = itemView.findViewById(R.id.keyuppsavedcartItemLabelTotal);
            dateLabel = itemView.findViewById(R.id.keyuppsavedcartItemLabelDateLabel);
            date = itemView.findViewById(R.id.keyuppsavedcartItemLabelDate);
            loadButton = itemView.findViewById(R.id.keyuppsavedcartItemButtonLoad);
            deleteButton = itemView.findViewById(R.id.keyuppsavedcartItemButtonDelete);
        }
    }
}
