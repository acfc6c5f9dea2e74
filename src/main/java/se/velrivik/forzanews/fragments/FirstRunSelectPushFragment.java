/*
 * Push-notification page of the first-run guide: whenever the yes or no radio button changes its
 * checked state, it writes the notification setting into AppSettings.
 */
package se.velrivik.forzanews.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.Unbinder;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AppSettings;

public class FirstRunSelectPushFragment extends Fragment {

    private Unbinder unbinder;

    public static FirstRunSelectPushFragment newInstance(){
        return new FirstRunSelectPushFragment();
    };

    /**
     * Both handlers fire when the choice switches. Example: moving from no to yes gives
     * onCheckedNo(false) and onCheckedYes(true); both store enabled = true, so their order does
     * not matter.
     */
    @OnCheckedChanged(R.id.radio_yes)
    void onCheckedYes(boolean checked) {
        AppSettings settings = AppSettings.getInstance(getActivity().getApplication());
        settings.setNotificationsEnabled(checked);
    }

    @OnCheckedChanged(R.id.radio_no)
    void onCheckedNo(boolean checked) {
        AppSettings settings = AppSettings.getInstance(getActivity().getApplication());
        settings.setNotificationsEnabled(!checked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.first_run_page_3, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
