/*
 * Shows the time left until an end date in a TextView, refreshed once a second from construction
 * onward. Each tick formats the remainder as days, hours, minutes and seconds. Once the date has
 * passed, the counter stops itself and shows an ended message.
 */
package ir.torravel.prestashop.Classes;

import android.os.Handler;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OfferCountdown {

    private Date endDate;
    private TextView textView;
    private Handler handler;
    /**
     * The finally block schedules the next tick only while handler is set, so a stop during
     * updateText ends the loop.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updateText();
            } finally {
                if (handler != null)
                    handler.postDelayed(tickRunnable, 1000);
            }
        }
    };


    public OfferCountdown(TextView textView, Date endDate) {
        this.endDate = endDate;
        this.textView = textView;
        start();
    }

    private void updateText() {
        Date now = new Date();
        String text;
        long diff = endDate.getTime() - now.getTime();
        // Each unit is subtracted before the next is computed, e.g. 90,061,000 ms gives 1 day, 1
        // hour, 1 minute and 1 second, shown as 01:01:01:01.
        if (diff > 0) {

            // Calculate the different units of time in milliseconds
            int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            diff -= TimeUnit.DAYS.toMillis(days);
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            diff -= TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            diff -= TimeUnit.MINUTES.toMillis(minutes);
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(diff);

            // Format the different units of time in "dd:hh:mm:ss" format
            String timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
            text = ToolsCore.displayDigits(timeString);
        } else {
            stop();
            text = Tr.trans("Offer was ended");
        }
        textView.setText(text);
    }

    /**
     * Stopping first removes any pending tick. The no-argument Handler uses the calling thread's
     * Looper.
     */
    private void start() {
        stop();
        handler = new Handler();
        tickRunnable.run();
    }

    public void stop() {
        if(handler!=null) {
            handler.removeCallbacks(tickRunnable);
            handler = null;
        }
    }

}
