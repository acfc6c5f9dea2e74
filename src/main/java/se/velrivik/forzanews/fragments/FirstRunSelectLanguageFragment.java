/*
 * Page where the user picks news languages among Swedish, English and German codes, stored through
 * AppSettings. On view creation, the stored set ticks the matching boxes. Every box click recounts
 * the ticked boxes, shows the count out of 3, and saves a fresh set built from the boxes.
 */
package se.velrivik.forzanews.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.HashSet;
import java.util.Set;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AppSettings;

public class FirstRunSelectLanguageFragment extends Fragment {
    /**
     * Limits the page to the codes "sv", "en" and "de", one constant per box.
     */
    private enum SupportedLanguageCodes {
        SV("sv"),
        EN("en"),
        DE("de");

        private final String languageCode;

        private SupportedLanguageCodes(String languageCode){
            this.languageCode = languageCode;
        }

        public String getLanguageCode(){
            return languageCode;
        }
    }

    private Unbinder unbinder;
    @BindView(R.id.language_check_box_sv)
    CheckBox cbSv;
    @BindView(R.id.language_check_box_en)
    CheckBox cbEn;
    @BindView(R.id.language_check_box_de)
    CheckBox cbDe;
    @BindView(R.id.total_selected_languages_text)
    TextView totalSelected;

    public static FirstRunSelectLanguageFragment newInstance(){
        return new FirstRunSelectLanguageFragment();
    }

    private void saveSelection() {
        // A new set built only from the boxes replaces the stored one. An unchecked box removes
        // its code, and any other stored code is dropped.
        Set<String> languageCodes = new HashSet<String>();

        if(cbSv.isChecked())
            languageCodes.add(SupportedLanguageCodes.SV.getLanguageCode());

        if(cbEn.isChecked())
            languageCodes.add(SupportedLanguageCodes.EN.getLanguageCode());

        if(cbDe.isChecked())
            languageCodes.add(SupportedLanguageCodes.DE.getLanguageCode());

        AppSettings.getInstance(getActivity().getApplication()).setLanguageCodes(languageCodes);
    }

    /**
     * Codes outside the three supported ones are ignored here; a box is ticked only if its code is
     * in the stored set.
     */
    private void restoreSelection() {
        Set<String> languageCodes = AppSettings.getInstance(getActivity().getApplication()).getSelectedLanguages();

        cbSv.setChecked(languageCodes.contains(SupportedLanguageCodes.SV.getLanguageCode()));
        cbEn.setChecked(languageCodes.contains(SupportedLanguageCodes.EN.getLanguageCode()));
        cbDe.setChecked(languageCodes.contains(SupportedLanguageCodes.DE.getLanguageCode()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.first_run_page_2, container, false);
        unbinder = ButterKnife.bind(this, v);
        // restoreSelection must run before updateText, because updateText saves the box states.
        // The reverse order would overwrite the stored choice with the layout's initial box
        // states.
        restoreSelection();
        updateText();
        return v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.language_check_box_sv, R.id.language_check_box_en, R.id.language_check_box_de})
    public void updateText(){
        // Example: with sv and de ticked, 1 + 0 + 1 = 2, and the text is formatted with 2 and 3 as
        // arguments.
        int totalNumber = (cbSv.isChecked() ? 1 : 0) + (cbEn.isChecked() ? 1 : 0) + (cbDe.isChecked() ? 1 : 0);
        totalSelected.setText(getString(R.string.total_selected_languages_text, totalNumber, 3));
        // Saving on every click keeps the stored set current for FirstRunFragment's next-button
        // check.
        saveSelection();
    }
}
