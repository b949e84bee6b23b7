package jp.gartador.uesugishika.fragment.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.common.fragment.BaseFragment;

/**
 * The registration screen ("fragment_registration"), which the start opens for a loaded shop app
 * that is not installed yet. Its one button sends member_regist with no transfer code and no
 * invite, and the activity registers the member with the server.
 */
public class RegistrationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached; the fragment manager adds the view to the container.
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        rootView.findViewById(R.id.btn_regist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty bundle carries neither a transfer code nor an invite.
                sendCommand(fragmentTag, "member_regist", new Bundle());
            }
        });
        return rootView;
    }
}
