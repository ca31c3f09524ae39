/*
 * Shared calls for progress panels, whether dialog or in-layout view, plus a callback fired when
 * one is dismissed.
 */
package vn.alvirix.util.ads.utils.ui;

public interface ProgressView
{

    void setTitle(String title);
    void setProgress(int value);
    void setDialogEventListener(DialogEventListener listener);
    void close();
    boolean isShowing();
    void show();

    public interface DialogEventListener
    {
        void onDismiss(ProgressView dialog);
    }
}
