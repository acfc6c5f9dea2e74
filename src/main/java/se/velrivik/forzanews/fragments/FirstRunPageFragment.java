/*
 * Inflates the first_run_page_1 layout into the given container without attaching it; the fragment
 * holds no state, so newInstance just returns a fresh instance with no arguments.
 */
package se.velrivik.forzanews.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.velrivik.forzanews.R;

public class FirstRunPageFragment extends Fragment {

    public static FirstRunPageFragment newInstance() {
        return new FirstRunPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.first_run_page_1, container, false);
    }
}
