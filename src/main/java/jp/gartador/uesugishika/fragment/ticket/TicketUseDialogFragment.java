/*
 * Shows an alert dialog with a fixed title and a close button, whose message is the TICKET_ID
 * argument.
 */
package jp.gartador.uesugishika.fragment.ticket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.gartador.uesugishika.R;

/**
 * Shows the ticket's number (argument TICKET_ID) for the staff who accept the ticket.
 */
public class TicketUseDialogFragment extends DialogFragment {

    /**
     * No arguments are set here, so the caller must supply TICKET_ID through setArguments before
     * showing the dialog; otherwise getArguments() returns null and onCreateDialog fails.
     */
    public static TicketUseDialogFragment newInstance() {
        return new TicketUseDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String ticketId = getArguments().getString("TICKET_ID");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ticket_use_dialog_title)
                .setMessage(ticketId)
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
