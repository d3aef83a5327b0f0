/*
 * Removes the erased master from the fragment's adapter; EraseCallback posts it with runOnUiThread
 * so the list changes on the UI thread.
 */
package app.account;

public class RemoveMasterRunnable implements Runnable {

    private final EraseCallback callback;

    public RemoveMasterRunnable(EraseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.adapter.remove(callback.master);
    }
}
