/*
 * Shows loyalty orders as read-only rows with no click handling. A null order list becomes an
 * empty one, and texts may be null, in which case the captions appear untranslated. Each bind
 * builds the four lines and hides any line whose text is empty.
 */
package ir.torravel.prestashop.productlist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.LoyaltyCore;

import java.util.ArrayList;

/**
 * The orders that earned loyalty points (LoyaltyActivity): order reference, date, points and
 * their status.
 */
public class LoyaltyAdapter extends RecyclerView.Adapter<LoyaltyAdapter.LoyaltyViewHolder> {
    private final ArrayList<LoyaltyCore.LoyaltyOrder> orders;
    /**
     * The answer's data, for the translated captions.
     */
    private final DataCore texts;
    private final Typeface typeface;

    public LoyaltyAdapter(Context context, ArrayList<LoyaltyCore.LoyaltyOrder> orders, DataCore texts) {
        // A null list becomes an empty one, so getItemCount and binding need no null checks; a
        // non-null list is used as the same object, not copied.
        this.orders = orders == null ? new ArrayList<>() : orders;
        this.texts = texts;
        this.typeface = HomeLayoutBuilder.loadFont(context);
    }

    /**
     * Without texts the key is returned unchanged; for example, caption("points") gives "points".
     */
    private String caption(String text) {
        return texts == null ? text : texts.translate(text);
    }

    /**
     * Null or empty text sets the label to GONE so it takes no room in the row, and a non-empty
     * text makes it visible again on a reused holder.
     */
    private void bindLine(TextView label, String text) {
        label.setVisibility(ToolsCore.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
        HomeLayoutBuilder.setStyledText(label, text);
    }

    @NonNull
    @Override
    public LoyaltyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loyalty_item, parent, false);
        return new LoyaltyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoyaltyViewHolder holder, int position) {
        LoyaltyCore.LoyaltyOrder order = orders.get(position);
        // When the reference is missing, the id is used instead; for example, id_order 57 gives
        // "#57", which is then shown after the "Order" caption.
        String reference = ToolsCore.isNullOrEmpty(order.reference) ? "#" + order.id_order : order.reference;
        bindLine(holder.referenceLabel, caption("Order") + ": " + ToolsCore.displayDigits(reference));
        // Null is passed for a missing date, so bindLine hides the line instead of running
        // displayDigits on it.
        bindLine(holder.dateLabel, ToolsCore.isNullOrEmpty(order.date_add_display) ? null : ToolsCore.displayDigits(order.date_add_display));
        bindLine(holder.stateLabel, order.state);
        // This line is never hidden, because the appended caption makes the text non-empty even
        // when points is 0.
        bindLine(holder.pointsLabel, ToolsCore.displayDigits(String.valueOf(order.points)) + " " + caption("points"));
        // Bold is applied on every bind; the holder's constructor only gives the date and state
        // labels the plain typeface.
        holder.referenceLabel.setTypeface(typeface, Typeface.BOLD);
        holder.pointsLabel.setTypeface(typeface, Typeface.BOLD);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Declared as an inner (non-static) class so that its constructor can use the adapter's
     * typeface.
     */
    class LoyaltyViewHolder extends RecyclerView.ViewHolder {
        TextView referenceLabel, dateLabel, stateLabel, pointsLabel;

        LoyaltyViewHolder(View itemView) {
            super(itemView);
            referenceLabel = itemView.findViewById(R.id.loyaltyItemLabelReference);
            dateLabel = itemView.findViewById(R.id.loyaltyItemLabelDate);
            stateLabel = itemView.findViewById(R.id.loyaltyItemLabelState);
            pointsLabel = itemView.findViewById(R.id.loyaltyItemLabelPoints);
            dateLabel.setTypeface(typeface);
            stateLabel.setTypeface(typeface);
        }
    }
}
