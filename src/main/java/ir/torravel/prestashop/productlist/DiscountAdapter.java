/*
 * Shows each cart rule as up to six text lines: name, description, code, value, quantity and
 * expiry date. bindLine hides any line whose value is empty, so a rule shows only the fields it
 * has. Captions are translated through the data object when one is given, and used as they are
 * otherwise. The copy-on-tap listener is set or cleared on every bind, because holders are reused
 * for rules with and without codes.
 */
package ir.torravel.prestashop.productlist;

import android.app.Activity;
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
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;

import java.util.ArrayList;

/**
 * The customer's vouchers (DiscountsActivity). A tap on a voucher copies its code.
 */
public class DiscountAdapter extends RecyclerView.Adapter<DiscountAdapter.DiscountViewHolder> {
    private final Activity activity;
    private final ArrayList<CartRuleCore.CartRule> cartRules;
    /**
     * The answer's data, for the translated captions.
     */
    private final DataCore texts;
    private final Typeface typeface;

    public DiscountAdapter(Activity activity, ArrayList<CartRuleCore.CartRule> cartRules, DataCore texts) {
        this.activity = activity;
        this.cartRules = cartRules == null ? new ArrayList<>() : cartRules;
        this.texts = texts;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    private String caption(String text) {
        // Without translation data the caption text is returned unchanged.
        return texts == null ? text : texts.translate(text);
    }

    private void bindLine(TextView label, String caption, String value) {
        if (ToolsCore.isNullOrEmpty(value)) {
            label.setVisibility(View.GONE);
            return;
        }
        label.setVisibility(View.VISIBLE);
        // Example: caption "Code" and value "SUMMER" give "Code: SUMMER". A null caption shows the
        // value alone, as with the name and description lines.
        HomeLayoutBuilder.setStyledText(label, caption == null ? value : caption + ": " + value);
    }

    @NonNull
    @Override
    public DiscountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discount_item, parent, false);
        return new DiscountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DiscountViewHolder holder, int position) {
        CartRuleCore.CartRule cartRule = cartRules.get(position);
        bindLine(holder.nameLabel, null, cartRule.name);
        // The bold style is applied at bind time, on top of the plain face set in the holder
        // constructor.
        holder.nameLabel.setTypeface(typeface, Typeface.BOLD);
        bindLine(holder.descriptionLabel, null, cartRule.description);
        bindLine(holder.codeLabel, caption("Code"), cartRule.code);
        bindLine(holder.valueLabel, caption("Value"), cartRule.value_display);
        // A quantity of 0 or less becomes null, which hides the line. A positive count is passed
        // through displayDigits first.
        bindLine(holder.quantityLabel, caption("Quantity"), cartRule.quantity > 0 ? ToolsCore.displayDigits(String.valueOf(cartRule.quantity)) : null);
        bindLine(holder.dateToLabel, caption("Expiration date"), cartRule.date_to_display);
        // The listener is cleared explicitly so that a recycled row from a voucher with a code
        // does not copy that old code.
        if (ToolsCore.isNullOrEmpty(cartRule.code)) holder.itemView.setOnClickListener(null);
        else holder.itemView.setOnClickListener(view -> ToolsCore.copyToClipboard(activity, cartRule.code));
    }

    @Override
    public int getItemCount() {
        return cartRules.size();
    }

    /**
     * An inner, non-static class, so the constructor can reach the adapter's typeface field.
     */
    class DiscountViewHolder extends RecyclerView.ViewHolder {
        TextView nameLabel, descriptionLabel, codeLabel, valueLabel, quantityLabel, dateToLabel;

        DiscountViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.discountItemLabelName);
            descriptionLabel = itemView.findViewById(R.id.discountItemLabelDescription);
            codeLabel = itemView.findViewById(R.id.discountItemLabelCode);
            valueLabel = itemView.findViewById(R.id.discountItemLabelValue);
            quantityLabel = itemView.findViewById(R.id.discountItemLabelQuantity);
            dateToLabel = itemView.findViewById(R.id.discountItemLabelDateTo);
            nameLabel.setTypeface(typeface);
            descriptionLabel.setTypeface(typeface);
            codeLabel.setTypeface(typeface);
            valueLabel.setTypeface(typeface);
            quantityLabel.setTypeface(typeface);
            dateToLabel.setTypeface(typeface);
        }
    }
}
