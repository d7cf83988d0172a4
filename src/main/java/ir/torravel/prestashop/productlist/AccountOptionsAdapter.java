/*
 * Shows account options as icon-and-title rows and turns a tap into the matching action on the
 * host ApiActivity. The same runAction serves both hosts: outside AccountOptionsActivity, actions
 * in ACCOUNT_SCREEN_ACTIONS are forwarded to that activity through an Intent carrying action and
 * title extras, and all other actions call the host's methods directly. When a DrawerLayout is
 * given, the drawer is closed first. Item count and positions come straight from the options list.
 */
package ir.torravel.prestashop.productlist;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.CoreClasses.NotificationTopicCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account options (AccountOptionsActivity) and the drawer's customer shortcuts
 * (MainActivity). A tap runs the option's action on the host screen, passing the option title,
 * which the host uses as the title of the screen it opens.
 */
public class AccountOptionsAdapter extends RecyclerView.Adapter<AccountOptionsAdapter.OptionViewHolder> {

    /**
     * The host whose methods runAction calls; its type decides whether account-screen actions are
     * forwarded or run here.
     */
    private final ApiActivity activity;
    private final ArrayList<AccountOptionCore.AccountOption> options;
    /**
     * Only the drawer form has one; it is closed before the action runs.
     */
    private final DrawerLayout drawerLayout;
    private final Typeface typeface;
    /**
     * Options whose work only the account screen does (AccountOptionsActivity overrides their
     * callbacks); from the home screen's drawer shortcuts they open that screen, which runs them.
     */
    private static final List<String> ACCOUNT_SCREEN_ACTIONS = Arrays.asList(AccountOptionCore.AccountActions.IDENTITY,
            AccountOptionCore.AccountActions.ADDRESSES, AccountOptionCore.AccountActions.DISCOUNT,
            AccountOptionCore.AccountActions.MODULE_LOYALTY, AccountOptionCore.AccountActions.MODULE_KEYUPPSAVEDCARTS,
            AccountOptionCore.AccountActions.MODULE_PREPAYMENT, AccountOptionCore.AccountActions.MODULE_REFERRALBYPHONE,
            AccountOptionCore.AccountActions.PASSWORD);

    public AccountOptionsAdapter(ApiActivity activity, ArrayList<AccountOptionCore.AccountOption> options) {
        this(activity, options, null);
    }

    public AccountOptionsAdapter(ApiActivity activity, ArrayList<AccountOptionCore.AccountOption> options, DrawerLayout drawerLayout) {
        this.activity = activity;
        // A null list becomes an empty one, so getItemCount and get never see null.
        this.options = options == null ? new ArrayList<>() : options;
        this.drawerLayout = drawerLayout;
        // Loaded once per adapter and applied when holders are created, not on every bind.
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_option, parent, false);
        OptionViewHolder holder = new OptionViewHolder(itemView);
        // Styling happens once per created holder; bind only sets text and visibility, so a
        // recycled row keeps its font and colours.
        holder.titleLabel.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(holder.titleLabel);
        HomeLayoutBuilder.applyDefaultTextColor(holder.iconLabel);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        AccountOptionCore.AccountOption option = options.get(position);
        holder.titleLabel.setText(option.title);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up with rows that have
        // icons. Bind sets visibility both ways because a recycled holder may carry the other
        // state.
        if (ToolsCore.isNullOrEmpty(option.icon)) {
            holder.iconLabel.setVisibility(View.INVISIBLE);
        } else {
            holder.iconLabel.setText(option.icon);
            holder.iconLabel.setVisibility(View.VISIBLE);
        }
        // The listener reads the holder's adapter position at tap time instead of capturing
        // position, which can go stale after changes. NO_POSITION, as during removal, makes the
        // tap do nothing.
        holder.itemView.setOnClickListener(view -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) runAction(options.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    private void runAction(AccountOptionCore.AccountOption option) {
        if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
        runAction(option.action, option.title);
    }

    /**
     * Maps each AccountActions value to the host's callback or request. An unknown action does
     * nothing.
     */
    public void runAction(String action, String title) {
        // A null action does nothing; title may be null and is passed on as it is.
        if (action == null) return;
        // Forwarding is checked before the switch, so outside the account screen these actions
        // never reach their cases below, while on AccountOptionsActivity they run through the
        // switch. For example, PASSWORD tapped in the drawer starts AccountOptionsActivity with
        // action PASSWORD and the tapped title.
        if (!(activity instanceof AccountOptionsActivity) && ACCOUNT_SCREEN_ACTIONS.contains(action)) {
            activity.startActivity(new Intent(activity, AccountOptionsActivity.class)
                    .putExtra("action", action).putExtra("title", title));
            return;
        }
        // A switch on a String matches by equals, so action must equal an AccountActions constant
        // exactly; anything else matches no case.
        switch (action) {
            case AccountOptionCore.AccountActions.ACCOUNT:
                ToolsCore.gotoUserAccount(activity);
                break;
            case AccountOptionCore.AccountActions.IDENTITY:
                activity.openIdentity(title);
                break;
            case AccountOptionCore.AccountActions.ADDRESSES:
                activity.requestAddresses(title);
                break;
            case AccountOptionCore.AccountActions.ALERTS:
                activity.requestAlerts(title);
                break;
            case AccountOptionCore.AccountActions.ORDER_HISTORY:
                activity.requestCustomerOrders(title);
                break;
            case AccountOptionCore.AccountActions.DISCOUNT:
                activity.requestDiscounts(title);
                break;
            case AccountOptionCore.AccountActions.WISHLIST:
                activity.requestWishProducts(title);
                break;
            case AccountOptionCore.AccountActions.LOGOUT:
                activity.confirmLogout();
                break;
            case AccountOptionCore.AccountActions.NOTIFICATION_TOPICS:
                NotificationTopicCore.askUserTopics(activity, false);
                break;
            case AccountOptionCore.AccountActions.MODULE_LOYALTY:
                activity.requestLoyalty(title);
                break;
            case AccountOptionCore.AccountActions.MODULE_KEYUPPSAVEDCARTS:
                activity.requestSavedCarts(title);
                break;
            case AccountOptionCore.AccountActions.MODULE_PREPAYMENT:
                activity.requestPrepayment(title);
                break;
            case AccountOptionCore.AccountActions.MODULE_REFERRALBYPHONE:
                activity.requestReferral(title);
                break;
            case AccountOptionCore.AccountActions.PASSWORD:
                activity.openPassword(title);
                break;
            case AccountOptionCore.AccountActions.IPRESTAPAYMENT_ORDERS:
                activity.requestPaymentOrders(title);
                break;
        }
    }

    static class OptionViewHolder extends RecyclerView.ViewHolder {

        TextView iconLabel;

        TextView titleLabel;

        /**
         * Looks up both labels once, so binding does no view searches.
         */
        OptionViewHolder(View itemView) {
            super(itemView);
            iconLabel = itemView.findViewById(R.id.accountOptionItemIcon);
            titleLabel = itemView.findViewById(R.id.accountOptionItemTitle);
        }
    }
}
