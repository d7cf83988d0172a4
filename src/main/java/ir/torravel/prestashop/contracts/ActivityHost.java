package ir.torravel.prestashop.contracts;

import android.app.Activity;

public interface ActivityHost {
    Activity getActivity();

    /**
     * Receives only the request code; no result code or intent data is passed.
     */
    void notifyResult(int requestCode);
}
