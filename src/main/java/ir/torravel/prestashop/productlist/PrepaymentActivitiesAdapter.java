/*
 * Binds wallet activity rows from data.activities, which the constructor creates inside data when
 * it is absent, so the adapter and the host always share one list object. Captions, styles and the
 * two button listeners are set up once per holder. Each bind fills the label, amount and date and
 * shows Pay or Cancel according to the item's can_pay and can_cancel flags. The listeners look the
 * item up at tap time through itemAt, so they use the holder's current position and do nothing
 * when that position is gone.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Modules.PrepaymentCore;

import java.util.ArrayList;

/**
 * The wallet's last activities. It shows data.activities itself, so the host's removals show after
 * its notify calls. "Pay" (can_pay 1) pays the partial order from the wallet (payPartial with
 * id_partial); "Cancel" (can_cancel 1) asks to cancel the partial payment (confirmCancelPayment).
 */
public class PrepaymentActivitiesAdapter extends RecyclerView.Adapter<PrepaymentActivitiesAdapter.ActivityViewHolder> {

    private final PrepaymentActivity activity;
    private final PrepaymentCore.PrepaymentData data;
    private final ArrayList<PrepaymentCore.PrepaymentLastActivity> activities;
    private final Typeface typeface;

    public PrepaymentActivitiesAdapter(PrepaymentActivity activity, PrepaymentCore.PrepaymentData data) {
        this.activity = activity;
        this.data = data;
        // The new list is written back into data so that later changes the host makes to
        // data.activities reach this adapter's list too.
        if (data.activities == null) data.activities = new ArrayList<>();
        this.activities = data.activities;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prepayment_activity, parent, false);
        ActivityViewHolder holder = new ActivityViewHolder(itemView);
        holder.descriptionLabel.setTypeface(typeface, Typeface.BOLD);
        HomeLayoutBuilder.applyDefaultTextColor(holder.descriptionLabel);
        // The caption and value labels share the plain typeface and the default colour; only the
        // description is bold.
        for (TextView label : new TextView[]{holder.amountLabel, holder.amount, holder.dateLabel, holder.date}) {
            label.setTypeface(typeface);
            HomeLayoutBuilder.applyDefaultTextColor(label);
        }
        holder.amountLabel.setText(data.translate("Amount"));
        holder.dateLabel.setText(data.translate("Date"));
        holder.payButton.setTexts(data.translate("Pay"), null);
        holder.cancelButton.setTexts(data.translate("Cancel"), null);
        HomeLayoutBuilder.styleMainButton(holder.payButton, true);
        HomeLayoutBuilder.styleMainButton(holder.cancelButton, true);
        // Pay identifies the row by id_partial, while Cancel uses id_prepayment_last_activities,
        // so the two actions send different ids for the same row.
        holder.payButton.setOnClickListener(view -> {
            PrepaymentCore.PrepaymentLastActivity item = itemAt(holder);
            if (item != null) activity.payPartial(item.id_partial);
        });
        holder.cancelButton.setOnClickListener(view -> {
            PrepaymentCore.PrepaymentLastActivity item = itemAt(holder);
            if (item != null) activity.confirmCancelPayment(item.id_prepayment_last_activities);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
        PrepaymentCore.PrepaymentLastActivity item = activities.get(position);
        holder.descriptionLabel.setText(item.label);
        holder.amount.setText(item.amount_display);
        holder.date.setText(item.date_add_display);
        // The visibility of both buttons is set on every bind, because a reused holder may still
        // show a button from an earlier row; only the value 1 shows a button.
        holder.payButton.setVisibility(item.can_pay == 1 ? View.VISIBLE : View.GONE);
        holder.cancelButton.setVisibility(item.can_cancel == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    /**
     * Returns null for NO_POSITION or for a position past the end of the list. For example, if the
     * host removes one item from a five-item list and has not notified yet, a tap on row 4 is
     * ignored because 4 is not below the new size 4.
     */
    private PrepaymentCore.PrepaymentLastActivity itemAt(ActivityViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= activities.size()) return null;
        return activities.get(position);
    }

    static class ActivityViewHolder extends RecyclerView.ViewHolder {

        TextView descriptionLabel;

        TextView amountLabel;

        TextView amount;

        TextView dateLabel;

        TextView date;

        CustomButton payButton;

        CustomButton cancelButton;

        ActivityViewHolder(View itemView) {
            super(itemView);
            descriptionLabel = itemView.findViewById(R.id.prepaymentActivityItemLabelDescription);
            amountLabel = itemView.findViewById(R.id.prepaymentActivityItemLabelAmountLabel);
            amount = itemView.findViewById(R.id.prepaymentActivityItemLabelAmount);
            dateLabel = itemView.findViewById(R.id.prepaymentActivityItemLabelDateLabel);
            date = itemView.findViewById(R.id.prepaymentActivityItemLabelDate);
            payButton = itemView.findViewById(R.id.prepaymentActivityItemButtonPay);
            cancelButton = itemView.findViewById(R.id.prepaymentActivityItemButtonCancel);
        }
    }
}
