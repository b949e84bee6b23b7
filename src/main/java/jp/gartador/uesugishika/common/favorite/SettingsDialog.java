/*
 * Builds a single-choice dialog from a spinner's own adapter and current selection, then writes a
 * tap back to the spinner and closes at once. setSpinner and setTitle must be called before the
 * dialog is created.
 */
package jp.gartador.uesugishika.common.favorite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;

/**
 * The list dialog that a SettingsSpinner opens: it shows the spinner's items under the title, and
 * the item picked becomes the spinner's selection.
 */
public class SettingsDialog extends DialogFragment {
    private SettingsSpinner spinner;
    private String title;

    public void setSpinner(SettingsSpinner spinner) {
        this.spinner = spinner;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title);
        // Without a spinner the dialog shows only its title.
        if (spinner != null) {
            // The cast fails for a spinner adapter that is not also a ListAdapter; a selection of
            // -1 leaves no item checked.
            builder.setSingleChoiceItems((ListAdapter) spinner.getAdapter(), spinner.getSelectedItemPosition(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            spinner.setSelection(which);
                            dismiss();
                        }
                    });
        }
        return builder.create();
    }
}
