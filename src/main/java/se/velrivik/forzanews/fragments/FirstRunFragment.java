/*
 * Hosts a three-page first-run guide in a pager: an intro page, a language choice and a
 * push-notification choice. With swiping switched off, pages move through nextPage and
 * goToPreviousPage. Each page change refreshes the three indicator dots and rechecks the next
 * button; on the last page it also sets the news type to POPULAR through the host's NewsListener.
 * The fragment listens for preference changes, so the next button reacts to choices the child
 * pages store in AppSettings. Passing the last page marks the guide finished and pops this
 * fragment off the back stack.
 */
package se.velrivik.forzanews.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnPageChange;
import butterknife.Unbinder;

import se.velrivik.forzanews.NewsListener;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.view.NoSwipeViewPager;

public class FirstRunFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @BindView(R.id.viewPager)
    NoSwipeViewPager viewPager;
    @BindView(R.id.next_button)
    Button nextButton;
    @BindViews({ R.id.indicator1, R.id.indicator2, R.id.indicator3 })
    View[] indicators;

    private Unbinder unbinder;
    /**
     * Set in onAttach; the host activity must implement NewsListener.
     */
    private NewsListener newsListener;

    public FirstRunFragment() {
        super();
    }

    private AppSettings getSettings() {
        return AppSettings.getInstance(getActivity().getApplication());
    }

    /**
     * Only position 2, the push page, has an effect; other positions leave the news type
     * unchanged.
     */
    private void applyNewsTypeForPage(int position){
        switch (position){
            case 2:
                newsListener.setNewsType(NewsType.POPULAR);
                break;
        }
    }

    private class FirstRunPagerAdapter extends FragmentPagerAdapter {
        public FirstRunPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override public Fragment getItem(int position) {

            Fragment page;
            // Positions follow getCount's three pages, and any unexpected position falls back to
            // the intro page.
            switch (position){
                case 1:
                    page = FirstRunSelectLanguageFragment.newInstance();
                    break;
                case 2:
                    page = FirstRunSelectPushFragment.newInstance();
                    break;
                case 0:
                default:
                    page = FirstRunPageFragment.newInstance();
            }

            return page;
        }

        @Override public int getCount() {
            return 3;
        }
    }

    /**
     * The first page has no earlier page, so the whole activity is finished instead.
     */
    public void goToPreviousPage() {
        if (viewPager != null){
            int previousPage = viewPager.getCurrentItem()-1;
            if (previousPage < 0) {
                getActivity().finish();
            } else {
                viewPager.setCurrentItem(previousPage, true);
            }
        }
    }

    public void updateIndicators(int position){
        // Dots up to and including the current page are filled. Example: position 1 fills dots 0
        // and 1 and leaves dot 2 hollow.
        for(int i=0; i < indicators.length; ++i){
            int drawable = (i <= position) ? R.drawable.indicator_circle_filled : R.drawable.indicator_circle;
            indicators[i].setBackgroundResource(drawable);
        }
    }

    /**
     * Page 0 is always passable. Page 1 needs at least one selected language, and page 2 needs a
     * stored notification choice. Positions outside 0–2 leave the button unchanged.
     */
    public void updateNextButton(int position) {
        if(position == 0)
            nextButton.setEnabled(true);
        if (1 == position) {
            nextButton.setEnabled(getSettings().getSelectedLanguages().size() > 0);
        }
        if (2 == position) {
            nextButton.setEnabled(getSettings().hasNotificationsSetting());
        }
    }

    @OnClick(R.id.next_button)
    public void nextPage(){
        if (viewPager != null){
            int nextPage = viewPager.getCurrentItem()+1;
            // With 3 pages, pressing next on page 2 gives 3, which ends the guide instead of
            // moving.
            if (nextPage >= viewPager.getAdapter().getCount()){
                getSettings().setFinishedGuide();
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                viewPager.setCurrentItem(nextPage, true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with ClassCastException when the host lacks NewsListener, because
        // applyNewsTypeForPage relies on it.
        if (context instanceof NewsListener)
            newsListener = (NewsListener)context;
        else
            throw new ClassCastException(context.toString()
                    + " must implement NewsListenerInterface ");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedState) {

        View v = inflater.inflate(R.layout.fragment_first_run, container, false);
        unbinder = ButterKnife.bind(this, v);

        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new FirstRunPagerAdapter(getChildFragmentManager()));
        viewPager.setSwipeEnabled(false);
        // A clickable root consumes touches that would otherwise fall through to views behind the
        // guide.
        v.setClickable(true);
        // Registered here and removed in onDestroyView, which matches the lifetime of the views
        // the callback touches.
        getSettings().registerPreferenceListener(this);
        // The pager does not report the initial page as a page change, so page 0's state is set by
        // hand.
        updateIndicators(0);
        updateNextButton(0);

        return  v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Unregistered before unbind, so a late preference callback never reaches
        // onSharedPreferenceChanged after viewPager is cleared.
        getSettings().unregisterPreferenceListener(this);
        unbinder.unbind();
    }

    @OnPageChange(R.id.viewPager)
    public void onPageSelected(int position) {
        updateIndicators(position);
        updateNextButton(position);
        applyNewsTypeForPage(position);
    }

    /**
     * Any preference change rechecks the button for the current page, so a language or push choice
     * on a child page updates next at once.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateNextButton(viewPager.getCurrentItem());
    }
}
