/*
 * Counts down on a button until a resend is allowed, then restyles and re-enables the button when
 * the count runs out.
 */
package ir.torravel.prestashop.Classes;

import android.os.Handler;

import ir.torravel.prestashop.CoreClasses.Tr;

public class ResendCountdown {

    private Handler handler;
    private CustomButton button;
    private int remainingSeconds;
    /**
     * Reposts itself every second only while handler is non-null, so the stop inside tick ends the
     * chain.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                tick();
            } finally {
                if (handler != null)
                    handler.postDelayed(tickRunnable, 1000);
            }
        }
    };


    public ResendCountdown(CustomButton button) {
        this.button = button;
    }

    /**
     * Shows the current count and then decrements it. At zero or below the button is restored and
     * the countdown stops, so start(0) enables the button at once.
     */
    private void tick() {
        if(remainingSeconds>0) {
            String msg = String.format(Tr.trans("Resend verification code (%s)"), String.valueOf(remainingSeconds));
            button.setText(msg);
        } else {
            button.setText(Tr.trans("Resend verification code"));
            HomeLayoutBuilder.styleMainButton(button, true);
            button.setEnabled(true);
            stop();
        }
        remainingSeconds--;
    }

    public void stop() {
        if(handler!=null) {
            handler.removeCallbacks(tickRunnable);
            handler = null;
        }
    }

    /**
     * Shows the count immediately, e.g. seconds 3 shows 3, 2, 1, then the enabled button about 3
     * seconds later.
     */
    public void start(int seconds) {
        remainingSeconds = seconds;
        stop();
        handler = new Handler();
        tickRunnable.run();
    }
}
