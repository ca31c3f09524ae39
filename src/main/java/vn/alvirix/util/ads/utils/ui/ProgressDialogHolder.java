/*
 * Picks a progress implementation from the context: an Activity gets a ProgressDialog, and any
 * other context gets an AlvirixProgressView placed in a parent view. Every ProgressView call
 * passes straight to that choice.
 */
package vn.alvirix.util.ads.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class ProgressDialogHolder implements ProgressView
{
    private ProgressView delegate;

    public ProgressDialogHolder(Context context){
        if(context instanceof Activity){
            delegate = new ProgressDialog(context);
        }else{
            delegate = new AlvirixProgressView(context);
        }
    }

    /**
     * Has no effect when the delegate is a ProgressDialog.
     */
    public void setParentView(ViewGroup viewGroup){
        if(delegate instanceof AlvirixProgressView)
            ((AlvirixProgressView) delegate).setParentView(viewGroup);
    }

    @Override
    public void setTitle(String title)
    {
        delegate.setTitle(title);
    }

    @Override
    public void setProgress(int value)
    {
        delegate.setProgress(value);
    }


    @Override
    public void setDialogEventListener(DialogEventListener listener) {
        delegate.setDialogEventListener(listener);
    }


    @Override
    public void close() {
        delegate.close();
    }


    @Override
    public boolean isShowing() {
        return delegate.isShowing();
    }


    @Override
    public void show() {
        delegate.show();
    }
}
