/*
 * Shows tournaments as expandable groups with their teams as checkable children, and keeps the
 * chosen teams in a set. setTournaments loads the groups and setSelectedTeams the starting choice;
 * tapping a team toggles it, tells the selection listener and redraws everything so header counts
 * follow. A name filter searches a snapshot of the tournaments taken on its first run after each
 * load, keeps teams whose names contain the typed text and drops tournaments left empty. Group and
 * child ids come from tournament and team ids, declared stable.
 */
package se.velrivik.forzanews.settings;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Tournament;

public class TeamSelectAdapter
        extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
        implements Filterable {
    private final Context context;
    /**
     * List of all tournaments with teams.
     */
    private List<Pair<Tournament, List<Team>>> allTournaments;
    /**
     * List of tournaments with teams currently visible.
     */
    private List<Pair<Tournament, List<Team>>> visibleTournaments;
    /**
     * Selection is kept by team rather than by position, so it survives filtering; lookups rely on
     * Team's equals and hashCode.
     */
    private HashSet<Team> selectedTeams = new HashSet<>();
    /**
     * May be null; both call sites check before calling it.
     */
    private SelectionListener<Team> selectionListener;

    public TeamSelectAdapter(Context context) {
        this.context = context;
        this.visibleTournaments = new LinkedList<>();
        setHasStableIds(true);
    }

    /**
     * The set changes before the listener is called, so the total it gets already counts this
     * team.
     */
    private void setTeamSelected(Team team, boolean selected) {
        if (selected) {
            selectedTeams.add(team);
        } else {
            selectedTeams.remove(team);
        }
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(team, selected, selectedTeams.size());
        }
    }

    private boolean isTeamSelected(Team team) {
        return selectedTeams.contains(team);
    }

    @Override
    public int getGroupCount() {
        return visibleTournaments.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Group and child positions index visibleTournaments, so while a filter is active they
        // refer to the filtered list.
        return visibleTournaments.get(groupPosition).second.size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return visibleTournaments.get(groupPosition).second.get(childPosition).getTeamId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int viewType) {
        bindHeader((HeaderViewHolder) holder, groupPosition, viewType);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
        bindTeam((TeamViewHolder) holder, groupPosition, childPosition, viewType);
    }

    public void setSelectedTeams(List<Team> selectedTeams) {
        // Copies the list into a fresh set, so duplicates collapse and later changes to the list
        // have no effect here; the listener gets no team, only the new total.
        this.selectedTeams = new HashSet<>(selectedTeams);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(null, false, this.selectedTeams.size());
        }
    }

    public void setTournaments(Map<Tournament, List<Team>> tournaments) {
        // The next filter takes its snapshot from these tournaments.
        allTournaments = null;
        // The visible list is cleared and refilled in place in the map's key order, one pair per
        // tournament with its team list.
        this.visibleTournaments.clear();
        for (Tournament tournament : tournaments.keySet()) {
            this.visibleTournaments.add(new Pair<>(tournament, tournaments.get(tournament)));
        }
        notifyDataSetChanged();
    }

    /*
    * Called by the super-class to bind a team (child) view
    */
    public void bindTeam(TeamViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final Team team = visibleTournaments.get(groupPosition).second.get(childPosition);
        holder.checkBox.setText(team.getName());
        holder.checkBox.setChecked(isTeamSelected(team));
        // The holder keeps its team so the click handler can toggle it without looking up
        // positions.
        holder.team = team;
        final String crestUrl = team.getCrestUrl();
        // A null or empty crest URL loads the no-logo drawable, so a recycled row never keeps an
        // earlier crest.
        if (crestUrl != null && !crestUrl.isEmpty()) {
            Picasso.with(context).load(crestUrl).into(holder.logoView);
        } else {
            Picasso.with(context).load(R.drawable.no_logo).into(holder.logoView);
        }
        holder.background.setBackgroundResource(R.color.expandable_item_bg);
    }

    public void bindHeader(HeaderViewHolder holder, int groupPosition, int viewType) {
        holder.titleView.setText(visibleTournaments.get(groupPosition).first.getName());

        final List<Team> teamsInTournament = visibleTournaments.get(groupPosition).second;
        // Counts selected teams in this group only: 2 chosen of 5 shown gives 2/5. While filtered,
        // the total is the number of matching teams, not all teams in the tournament.
        int selectedInTournament = 0;
        for (Team team : teamsInTournament) {
            if (isTeamSelected(team)) {
                selectedInTournament += 1;
            }
        }
        holder.countView.setText(String.format("%d/%d", selectedInTournament, teamsInTournament.size()));

        final Picasso picasso = Picasso.with(context);
        // The tournament's extra info is loaded as the flag image URL, with the no-logo drawable
        // when it is null or empty.
        final String flagUrl = visibleTournaments.get(groupPosition).first.getExtraInfo();
        if (flagUrl != null && !flagUrl.isEmpty()) {
            picasso.load(flagUrl).into(holder.flagView);
        } else {
            picasso.load(R.drawable.no_logo).into(holder.flagView);
        }
    }

    /*
    * Called by the super-class for a header item; always allowed.
    * */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return canExpandOrCollapse((HeaderViewHolder) holder, groupPosition, x, y, expand);

    }

    public boolean canExpandOrCollapse(HeaderViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return true;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return visibleTournaments.get(groupPosition).first.getTournamentId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createTeamHolder(parent, viewType);
    }

    /**
     * Returns the list of selected teams.
     *
     * @return list of selected teams
     */
    public List<Team> getSelectedTeams() {
        // Returns a copy, so callers may change it freely; the order follows the set's iteration
        // and is unspecified.
        return new LinkedList<>(selectedTeams);
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    /*
    * Called by the super-class to create header view holder object
    * */
    public HeaderViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_header_row_setup, parent, false);
        return new HeaderViewHolder(itemView);
    }

    /*
    * Called by the super-class to create child view holder object
    * */
    public TeamViewHolder createTeamHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_setup_selectable_item, parent, false);
        return new TeamViewHolder(itemView);
    }

    @Override
    public Filter getFilter() {
        // A new Filter each call; performFiltering runs on a worker thread and publishResults on
        // the UI thread, where the visible list is swapped.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Pair<Tournament, List<Team>>> filteredList = new ArrayList<>();
                // Snapshot taken the first time filtering runs after setTournaments, from whatever
                // is visible then; every later filter searches this snapshot.
                if (null == allTournaments) {
                    allTournaments = new ArrayList<>();
                    allTournaments.addAll(visibleTournaments);
                }
                // A null or empty text restores the whole snapshot, and the snapshot list itself
                // becomes the visible list.
                if (constraint == null || TextUtils.isEmpty(constraint)) {
                    results.values = allTournaments;
                } else {
                    if (null != allTournaments & allTournaments.size() > 0) {
                        // Matching ignores case and trims the pattern, so " Uni" becomes "uni" and
                        // matches a team named United; each kept tournament gets a new list
                        // holding only its matches.
                        final String filterPattern = constraint.toString().toLowerCase().trim();
                        for (Pair<Tournament, List<Team>> tournamentWithTeams : allTournaments) {
                            List<Team> filteredTeams = new ArrayList<>();
                            for (Team team : tournamentWithTeams.second) {
                                if (team.getName().toLowerCase().contains(filterPattern)) {
                                    filteredTeams.add(team);
                                }
                            }
                            if (!filteredTeams.isEmpty()) {
                                filteredList.add(new Pair<>(tournamentWithTeams.first, filteredTeams));
                            }
                        }
                    }
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the result list and redraws; group positions now refer to this list.
                visibleTournaments = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /*
    * It shows the name of the header (tournament name).
    * */
    public class HeaderViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {
        protected TextView titleView;
        public TextView countView;
        protected ImageView flagView;

        public HeaderViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.header_text);
            countView = (TextView) v.findViewById(R.id.header_selected_total);
            flagView = (ImageView) v.findViewById(R.id.flag);
        }
    }

    /*
    * It shows the team
    * */
    public class TeamViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder implements View.OnClickListener {
        protected CheckedTextView checkBox;
        protected ImageView logoView;
        protected Team team;
        protected View background;

        public TeamViewHolder(View v) {
            super(v);
            checkBox = (CheckedTextView) v.findViewById(R.id.name);
            final View rowView = v.findViewById(R.id.item);
            // Only the inner item view takes clicks, and a click toggles the team.
            rowView.setOnClickListener(this);
            this.logoView = (ImageView) v.findViewById(R.id.logo);
            background = v.findViewById(R.id.background);
        }

        @Override
        public void onClick(final View view) {
            // The new state comes from the set rather than the checkbox, so a recycled view cannot
            // put them out of step.
            boolean checked = !isTeamSelected(this.team);
            this.checkBox.setChecked(checked);
            setTeamSelected(team, checked);
            //Update adapter to show selection in header.
            notifyDataSetChanged();
        }
    }
}
