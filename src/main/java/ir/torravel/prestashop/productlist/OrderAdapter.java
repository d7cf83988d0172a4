/*
 * Renders order history rows and forwards taps to OrderHistoryActivity with the order's id_order.
 * The constructor uses data.orders as given, or an empty list when it is null, without writing
 * that list back into data. Fonts, captions, button styles and listeners are set once per holder
 * at creation, while onBindViewHolder applies the values that change from order to order,
 * including the state's colours and whether the reorder button is visible. Listeners resolve their
 * order through orderAt at tap time, so a recycled or moved holder acts on the row it currently
 * shows.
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
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;

import java.util.ArrayList;

/**
 * The customer's orders: reference, state (in the state's colours), date, total and payment. A tap
 * or the details button asks the host for the order detail; the reorder button, shown when
 * reordering_allowed is 1, asks it to reorder.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    private final OrderHistoryActivity activity;
    private final OrderHistoryCore.GetOrdersData data;
    private final ArrayList<OrderHistoryCore.Order> orders;
    private final Typeface typeface;

    public OrderAdapter(OrderHistoryActivity activity, OrderHistoryCore.GetOrdersData data) {
        this.activity = activity;
        this.data = data;
        // If data.orders is null, the empty list stays private to the adapter, so orders the host
        // later puts into data are not seen here.
        this.orders = data.orders == null ? new ArrayList<>() : data.orders;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
        OrderViewHolder holder = new OrderViewHolder(itemView);
        holder.referenceLabel.setTypeface(typeface, Typeface.BOLD);
        holder.stateLabel.setTypeface(typeface);
        for (TextView label : new TextView[]{holder.dateLabel, holder.date, holder.totalLabel, holder.total, holder.paymentLabel, holder.payment}) {
            label.setTypeface(typeface);
            HomeLayoutBuilder.applyDefaultTextColor(label);
        }
        holder.dateLabel.setText(data.translate("Date"));
        holder.totalLabel.setText(data.translate("Total"));
        holder.paymentLabel.setText(data.translate("Payment"));
        holder.detailsButton.setTexts(data.translate("Details"), null);
        holder.reorderButton.setTexts(data.translate("Reorder"), null);
        HomeLayoutBuilder.styleMainButton(holder.detailsButton, true);
        HomeLayoutBuilder.styleMainButton(holder.reorderButton, true);
        // One listener object serves both the card and the details button, so both open the same
        // detail for the row.
        View.OnClickListener openDetail = view -> {
            OrderHistoryCore.Order order = orderAt(holder);
            if (order != null) activity.requestOrderDetail(order.id_order);
        };
        holder.cardView.setOnClickListener(openDetail);
        holder.detailsButton.setOnClickListener(openDetail);
        holder.reorderButton.setOnClickListener(view -> {
            OrderHistoryCore.Order order = orderAt(holder);
            if (order != null) activity.reorderOrder(order.id_order);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        OrderHistoryCore.Order order = orders.get(position);
        HomeLayoutBuilder.setHeadingText(holder.referenceLabel, order.reference);
        // Every branch sets visibility explicitly because holders are reused: a row without a
        // state must hide a label that an earlier row had made visible.
        if (ToolsCore.isNullOrEmpty(order.state)) {
            holder.stateLabel.setVisibility(View.GONE);
        } else {
            holder.stateLabel.setText(order.state);
            // The background is cleared when no colour is given; otherwise a recycled label would
            // keep the previous order's state colour.
            if (!ToolsCore.isNullOrEmpty(order.state_color_bg))
                holder.stateLabel.setBackground(HomeLayoutBuilder.createBackground(order.state_color_bg));
            else
                holder.stateLabel.setBackground(null);
            // In the same way, the text colour goes back to the default instead of keeping the
            // previous row's foreground colour.
            if (!ToolsCore.isNullOrEmpty(order.state_color_fg))
                holder.stateLabel.setTextColor(ToolsCore.fromHtml(order.state_color_fg));
            else
                HomeLayoutBuilder.applyDefaultTextColor(holder.stateLabel);
            holder.stateLabel.setVisibility(View.VISIBLE);
        }
        holder.date.setText(order.date_add_display);
        holder.total.setText(order.total_paid_display);
        holder.payment.setText(order.payment);
        // Only the exact value 1 shows the button, and 0 or any other value hides it.
        holder.reorderButton.setVisibility(order.reordering_allowed == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Returns null for NO_POSITION or for a position at or past orders.size(), for example when
     * the list was shortened before the adapter was notified, so a stale tap does nothing.
     */
    private OrderHistoryCore.Order orderAt(OrderViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= orders.size()) return null;
        return orders.get(position);
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        TextView referenceLabel;

        TextView stateLabel;

        TextView dateLabel;

        TextView date;

        TextView totalLabel;

        TextView total;

        TextView paymentLabel;

        TextView payment;

        CustomButton detailsButton;

        CustomButton reorderButton;

        OrderViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.orderItemCardView);
            referenceLabel = itemView.findViewById(R.id.orderItemLabelReference);
            stateLabel = itemView.findViewById(R.id.orderItemLabelState);
            dateLabel = itemView.findViewById(R.id.orderItemLabelDateLabel);
            date = itemView.findViewById(R.id.orderItemLabelDate);
            totalLabel = itemView.findViewById(R.id.orderItemLabelTotalLabel);
            total = itemView.findViewById(R.id.orderItemLabelTotal);
            paymentLabel = itemView.findViewById(R.id.orderItemLabelPaymentLabel);
            payment = itemView.findViewById(R.id.orderItemLabelPayment);
            detailsButton = itemView.findViewById(R.id.orderItemButtonDetails);
            reorderButton = itemView.findViewById(R.id.orderItemButtonReorder);
        }
    }
}
