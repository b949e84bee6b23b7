/*
 * A Spinner whose click opens a SettingsDialog fragment instead of the usual dropdown, passing the
 * title, the cancelable flag and the spinner itself. setSelection also reports every selection to
 * a separate listener, even an unchanged one. The context must be a FragmentActivity.
 */
package jp.gartador.uesugishika.common.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.Spinner;

import jp.gartador.uesugishika.R;

public class SettingsSpinner extends Spinner {

    private Context context;
    private String title = null;
    private boolean cancelable = true;
    AdapterView.OnItemSelectedListener itemSelectedListener;
    SettingsDialog dialog;

    public SettingsSpinner(Context context){
        super(context);
        this.context = context;
        this.title = this.context.getString(R.string.menu_settings);
    }

    @Override
    public boolean performClick(){
        Bundle args = new Bundle();
        args.putString("title",title);
        dialog = new SettingsDialog();
        dialog.setArguments(args);
        dialog.setTitle(title);
        dialog.setSpinner(this);
        dialog.setCancelable(cancelable);
        // The dialog is shown through the support fragment manager under the tag "spinner".
        dialog.show(((FragmentActivity)context).getSupportFragmentManager(),"spinner");

        return true;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(final AdapterView.OnItemSelectedListener listener){
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position){
        super.setSelection(position);

        if(itemSelectedListener != null){
            // The listener is called with a null parent and view and an id of 0, even when the
            // position is the same as before.
            itemSelectedListener.onItemSelected(null,null,position,0);
        }
    }

    public void set_cancelable(boolean flag){
        cancelable = flag;
    }

    public void set_title(String text){
        title = text;
    }
}
