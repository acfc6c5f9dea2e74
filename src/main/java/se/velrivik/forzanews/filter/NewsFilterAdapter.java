/*
 * Feeds a spinner with either teams or tournaments as filter choices, holding titles and ids in
 * two parallel lists that share each index. setTeams or setTournaments replaces both lists, puts
 * an "all" entry with id 0 first, records which kind is listed and notifies the spinner. The views
 * render titles by position, and indexOfId maps a stored id back to a position. Drop-down theming
 * is delegated to ThemedSpinnerAdapter.Helper.
 */
package se.velrivik.forzanews.filter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Tournament;

public class NewsFilterAdapter extends BaseAdapter implements ThemedSpinnerAdapter {

    private final ThemedSpinnerAdapter.Helper helper;
    private List<String> titles = new ArrayList<>();
    private List<Long> ids = new ArrayList<>();
    /**
     * Stays POPULAR until one of the setters runs; clear does not reset it.
     */
    private NewsType newsType = NewsType.POPULAR;
    private String allTeamsLabel = "";
    private String allTournamentsLabel = "";

    public NewsFilterAdapter(Context context) {
        helper = new ThemedSpinnerAdapter.Helper(context);
        allTeamsLabel = context.getString(R.string.all_news_team);
        allTournamentsLabel = context.getString(R.string.all_news_tournament);
    }

    public int indexOfId(long id) {
        // An id of 0 and an unknown id (indexOf gives -1) both map to position 0. Example: with
        // ids [0, 12, 40], id 40 maps to 2 and id 99 maps to 0.
        int i = ids.indexOf(id);
        return i <= 0 ? 0 : i; // Unknown ids fall back to the first entry
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    /**
     * Does not call notifyDataSetChanged; the setters that use it notify afterwards.
     */
    public void clear() {
        titles.clear();
        ids.clear();
    }

    public void setTeams(List<Team> teams) {
        clear();
        titles.add(allTeamsLabel);
        // Id 0 marks the "all" entry and keeps both lists aligned at index 0.
        ids.add(0l);
        // A null list still leaves the single "all" entry.
        if (teams != null)  {
            for (Team team : teams) {
                titles.add(team.getName());
                ids.add(team.getTeamId());
            }
        }
        newsType = NewsType.TEAM;
        notifyDataSetChanged();
    }

    public NewsType getNewsType() {
        return newsType;
    }

    public void setTournaments(List<Tournament> tournaments) {
        clear();
        titles.add(allTournamentsLabel);
        ids.add(0l);
        if (tournaments != null) {
            for (Tournament tournament : tournaments) {
                titles.add(tournament.getName());
                ids.add(tournament.getTournamentId());
            }
        }
        newsType = NewsType.TOURNAMENT;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return getTitle(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the team or tournament id, or 0 for the first entry, so the selected position
        // translates directly into a filter id.
        return ids.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, and only their text is reset.
        if (convertView == null) {
            // The closed view also uses the helper's drop-down inflater, so both views follow the
            // theme given to setDropDownViewTheme.
            LayoutInflater inflater = helper.getDropDownViewInflater();
            convertView = inflater.inflate(R.layout.spinner_row, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(titles.get(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = helper.getDropDownViewInflater();
            convertView = inflater.inflate(
                    R.layout.support_simple_spinner_dropdown_item, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(titles.get(position));
        return convertView;
    }

    @Override
    public Resources.Theme getDropDownViewTheme() {
        return helper.getDropDownViewTheme();
    }

    @Override
    public void setDropDownViewTheme(@Nullable Resources.Theme theme) {
        helper.setDropDownViewTheme(theme);
    }
}
