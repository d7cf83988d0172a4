package ir.torravel.prestashop.contracts;

import android.app.Activity;

public interface ActivityHost {
    Activity getActivity();

    /**
     * Receives the position of the album image that was tapped.
     */
    void notifyResult(int position);
}
