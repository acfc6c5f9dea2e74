/*
 * Builds the settings screen: a toolbar whose up arrow closes it, and a column of cells that open
 * sub-screens, flip stored settings, or hand off to email, sharing, the store and social apps.
 * Listeners and counts are set in onResume, so every return to this screen re-reads the language
 * count from the settings and starts three background counts for followed tournaments, followed
 * teams and blocked sources. Switch cells take their start state from the settings and write each
 * change back through their listeners.
 */
package se.velrivik.forzanews.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.EmailIntentHelper;
import se.velrivik.forzanews.misc.ForzaLogger;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.news.CustomTabsHelper;
import se.velrivik.forzanews.view.LargeCell;

public class SettingsActivity extends BaseActivity {

    @Override
    protected AmazonHelper.Screen getScreen() {
        return AmazonHelper.Screen.SETTINGS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout has one, and the up arrow is
        // enabled only if an action bar then exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        setTitle(R.string.settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes this activity rather than navigating to a parent; every other
        // item goes to the base class, whose result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((LargeCell) findViewById(R.id.my_tournaments)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SettingsActivity.this, MyTournamentsActivity.class);
                startActivity(intent);
            }
        });

        ((LargeCell) findViewById(R.id.my_teams)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SettingsActivity.this, MyTeamsActivity.class);
                startActivity(intent);
            }
        });

        ((LargeCell) findViewById(R.id.blocked_sources)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SettingsActivity.this, BlockedSourcesActivity.class);
                startActivity(intent);
            }
        });

        LargeCell languagesCell = (LargeCell) findViewById(R.id.select_languages);

        languagesCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SettingsActivity.this, SelectLanguagesActivity.class);
                startActivity(intent);
            }
        });
        // Shows how many languages are selected, read again from the settings on each resume.
        languagesCell.setRightText(Integer.toString(getSettings().getSelectedLanguages().size()));

        final LargeCell notifications = (LargeCell) findViewById(R.id.notifications);
        // The switch starts from the stored value, and its change listener writes each new state
        // straight back to the settings.
        notifications.setSwitchState(getSettings().isNotificationsEnabled(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettings().setNotificationsEnabled(isChecked);
            }
        });

        // Tapping anywhere on the cell calls toggleSwitch, so the whole row acts like its switch.
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifications.toggleSwitch();
            }
        });

        final LargeCell showOnlyUnread = (LargeCell) findViewById(R.id.show_only_unread);
        showOnlyUnread.setSwitchState(getSettings().isShowOnlyUnread(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                getSettings().setShowOnlyUnread(isChecked);

                // Besides saving the setting, each change is logged as a button tap whose
                // attributes name the hide-read-entries option and whether it is now enabled or
                // disabled.
                Collection<Pair<String, String>> attributes = new ArrayList<>();
                attributes.add(new Pair<>(AmazonHelper.Attribute.TYPE.getName(), AmazonHelper.Value.HIDE_READ_ENTRIES.getName()));
                final String actionValue = isChecked ? AmazonHelper.Value.ENABLED.getName() : AmazonHelper.Value.DISABLED.getName();
                attributes.add(new Pair<>(AmazonHelper.Attribute.ACTION.getName(), actionValue));
                AmazonHelper.sendEvent(SettingsActivity.this,
                        AmazonHelper.Event.BUTTON_TAP,
                        attributes);
            }
        });

        showOnlyUnread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showOnlyUnread.toggleSwitch();
            }
        });

        final LargeCell useCustomTabs = (LargeCell) findViewById(R.id.use_custom_tabs);

        // Hide the option when no browser supporting custom tabs is found.
        if (CustomTabsHelper.getCustomTabsPackage(this) == null) {
            useCustomTabs.setVisibility(View.GONE);
        } else {
            useCustomTabs.setSwitchState(getSettings().isCustomTabsEnabled(), new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    getSettings().setCustomTabsEnabled(isChecked);
                }
            });

            useCustomTabs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    useCustomTabs.toggleSwitch();
                }
            });
            // Set visible here because onResume runs again and again, and an earlier run may have
            // hidden the cell.
            useCustomTabs.setVisibility(View.VISIBLE);
        }

        final LargeCell contact = (LargeCell) findViewById(R.id.contact_us);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an email to the support address through the helper.
                EmailIntentHelper.sendEmail(SettingsActivity.this, "support@company.example");
            }
        });

        final LargeCell share = (LargeCell) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a plain-text store link built from this app's package name, with the app
                // name as subject.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(sharingIntent);
            }
        });

        final LargeCell rate = (LargeCell) findViewById(R.id.rate);
        // The rate label's format string is filled with the app name.
        rate.setText(String.format(getString(R.string.rate_app_name), getString(R.string.app_name)));
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market URI needs an app that handles it; when none exists, startActivity
                    // throws and a short toast is shown instead.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + getPackageName()));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SettingsActivity.this, R.string.could_not_open_google_play,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        final LargeCell follow = (LargeCell) findViewById(R.id.follow_us);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a bottom sheet built from a menu resource; the listener gets the chosen
                // menu item id as which.
                new com.cocosw.bottomsheet.BottomSheet.Builder(SettingsActivity.this).title(R.string.follow_football_addicts)
                        .sheet(R.menu.settings_follow_us)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.facebook:
                                        try {
                                            // Tries the page in the Facebook app through its own
                                            // URI scheme; if no app handles it, the catch logs
                                            // this and opens the same page in a browser.
                                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            ForzaLogger.logDebug("Facebook not installed", "Facebook is not installed, link to the facebook page through the web browser instead.");
                                            final Intent i = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://www.facebook.com/pages/ExamplePage/100000000000000"));
                                            startActivity(i);
                                        }
                                        break;
                                    case R.id.twitter:
                                        // Twitter opens as a web link, with no app-first attempt.
                                        final Intent twitterIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://twitter.com/ExamplePage"));
                                        startActivity(twitterIntent);
                                        break;
                                }
                            }
                        }).show();
            }
        });

        // The three counts query the repository off the UI thread; each result is written to its
        // cell in onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return NewsRepository.countFollowedTournaments();
            }

            // A null count is shown as 0.
            @Override
            protected void onPostExecute(Integer amountOfFollowed) {
                ((LargeCell) findViewById(R.id.my_tournaments)).setRightText(amountOfFollowed != null ? amountOfFollowed.toString() : Integer.toString(0));
            }
        }.execute();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return NewsRepository.countFollowedTeams();
            }

            @Override
            protected void onPostExecute(Integer amountOfFollowed) {
                ((LargeCell) findViewById(R.id.my_teams)).setRightText(amountOfFollowed != null ? amountOfFollowed.toString() : Integer.toString(0));
            }
        }.execute();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return NewsRepository.countBlockedSources();
            }

            @Override
            protected void onPostExecute(Integer amountOfBlocked) {
                // Unlike the other two counts, a null, zero or negative number of blocked sources
                // hides the right text instead of showing 0.
                if (amountOfBlocked == null || amountOfBlocked <= 0) {
                    ((LargeCell) findViewById(R.id.blocked_sources)).setRightTextVisibility(View.GONE);
                } else {
                    ((LargeCell) findViewById(R.id.blocked_sources)).setRightText(amountOfBlocked.toString());
                }
            }
        }.execute();
    }
}
