/*
 * Shows a live countdown to endDate inside a given view. The constructor binds the digit and label
 * views, colours them from the configuration and starts ticking right away. Each tick writes days,
 * hours, minutes and seconds, then reposts itself a second later through a Handler made on the
 * constructing thread's looper. Once the end time passes, the view is hidden and the Handler is
 * dropped, which ends the reposting.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ProductCountdown {
    private View rootView;
    private Date endDate;
    private TextView dayView, dayLabelView, hoursView, hoursLabelView, minutesView, minutesLabelView, secondsView, labelView;
    /**
     * Null means stopped; tickTask reposts only while this is set.
     */
    private Handler handler;

    public ProductCountdown(View rootView, Date endDate) {
        this.endDate = endDate;
        this.rootView = rootView;

        bindViews();
        applyColors();
        start();
    }

    private void bindViews() {
        dayView = rootView.findViewById(R.id.productPageCountdownD);
        dayLabelView = rootView.findViewById(R.id.productPageCountdownDS);
        hoursView = rootView.findViewById(R.id.productPageCountdownH);
        hoursLabelView = rootView.findViewById(R.id.productPageCountdownHS);
        minutesView = rootView.findViewById(R.id.productPageCountdownM);
        minutesLabelView = rootView.findViewById(R.id.productPageCountdownMS);
        secondsView = rootView.findViewById(R.id.productPageCountdownS);
        labelView = rootView.findViewById(R.id.productPageCountdownLabel);

        labelView.setText(Tr.trans("Special offer"));
    }

    /**
     * Any exception from tick is swallowed. The finally block still reposts, unless tick has just
     * called stop, which set handler to null.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            try {
                tick();
            } catch (Exception e) {
                // keep ticking even if one update fails
            } finally {
                if (handler != null) {
                    handler.postDelayed(tickTask, 1000);
                }
            }
        }
    };

    /**
     * Splits the remaining milliseconds by subtracting whole days, then hours, then minutes. For
     * example, 90061000 ms shows 01, 01, 01, 01.
     */
    private void tick() {
        long start = new Date().getTime();
        long end = this.endDate.getTime();
        long diff = end - start;

        if (diff > 0) {
            long days = TimeUnit.MILLISECONDS.toDays(diff);
            // The day views are never made visible again, and the remaining time only shrinks, so
            // they stay hidden.
            if ((int)days < 1) {
                dayView.setVisibility(View.GONE);
                dayLabelView.setVisibility(View.GONE);
            } else {
                // %02d pads to two digits; 100 or more days print three.
                dayView.setText(String.format(Locale.getDefault(),"%02d", (int)days));
            }

            diff -= TimeUnit.DAYS.toMillis(days);

            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            hoursView.setText(String.format(Locale.getDefault(),"%02d", (int)hours));

            diff -= TimeUnit.HOURS.toMillis(hours);

            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            minutesView.setText(String.format(Locale.getDefault(),"%02d", (int)minutes));

            diff -= TimeUnit.MINUTES.toMillis(minutes);

            long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            secondsView.setText(String.format(Locale.getDefault(),"%02d", (int)seconds));
        } else {
            rootView.setVisibility(View.GONE);
            stop();
        }
    }

    /**
     * With no digit background colour, the unit labels use the digit text colour. Otherwise the
     * labels take the background colour and the digits get 4 dp rounded backgrounds: one drawable
     * is shared by hours, minutes and seconds, and the day view gets its own.
     */
    private void applyColors() {
        rootView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_bg));

        if (ToolsCore.isNullOrEmpty(G.getConfiguration().colors.countdown_digits_bg)) {
            dayLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
            hoursLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
            minutesLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        } else {
            dayLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            hoursLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));
            minutesLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(ToolsCore.dpToPx(4));
            shape.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));

            GradientDrawable dayShape = new GradientDrawable();
            dayShape.setShape(GradientDrawable.RECTANGLE);
            dayShape.setCornerRadius(ToolsCore.dpToPx(4));
            dayShape.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_bg));

            dayView.setBackground(dayShape);
            hoursView.setBackground(shape);
            minutesView.setBackground(shape);
            secondsView.setBackground(shape);
        }

        dayView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        hoursView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        minutesView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));
        secondsView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_digits_fg));

        labelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.countdown_fg));
    }

    /**
     * Stopping first prevents a second chain of reposts. Running the task directly shows the time
     * at once and schedules the next tick.
     */
    private void start() {
        stop();

        handler = new Handler();
        tickTask.run();
    }

    private void stop() {
        if (handler != null) {
            handler.removeCallbacks(tickTask);
            handler = null;
        }
    }
}
