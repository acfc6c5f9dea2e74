/*
 * Lists teams in a RecyclerView whose first row uses a header layout with a "teams" title and
 * whose other rows use the plain team layout. Each row shows the team name and crest, loading the
 * crest from its URL or a bundled placeholder. Tapping any row passes that team to the registered
 * remove listener, which decides what to do with it. Adding, removing or replacing teams refreshes
 * the whole list, and item ids are the team ids so rows stay stable across those refreshes.
 */
package se.velrivik.forzanews.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.Team;

public class TeamAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Team> teams = new ArrayList<Team>();
    /**
     * When true, bound rows show the remove icon; set it before binding since setting it does not
     * refresh the list.
     */
    private boolean removable = false;
    private TeamRemoveListener listener;

    public TeamAdapter(Context context) {
        this.context = context;
        setHasStableIds(true);
    }

    private int getLayoutId(int viewType) {
        int layoutId;
        switch (viewType) {
            case 0:
                layoutId = R.layout.list_header_row_team;
                break;
            default:
                layoutId = R.layout.list_row_team;
        }
        return layoutId;
    }

    private Team getTeam(int position) {
        return teams.get(position);
    }

    public List<Team> getTeams() {
        return teams;
    }

    public TeamViewHolder createRow(ViewGroup parent, final int viewType) {
        int layoutId = getLayoutId(viewType);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        return new TeamViewHolder(view);
    }

    public void setTeams(List<Team> newTeams) {
        // Keeps the caller's list itself, so later addTeam and removeTeam calls change that same
        // list.
        this.teams = newTeams;
        notifyDataSetChanged();
    }

    public void removeTeam(Team team) {
        // Removes by equals, the first match only.
        teams.remove(team);
        notifyDataSetChanged();
    }

    public void setOnRemoveListener(TeamRemoveListener onRemoveListener) {
        listener = onRemoveListener;
    }

    public void bindRow(TeamViewHolder holder, int position) {
        // Get the Model
        final Team team = getTeam(position);

        holder.nameView.setText(team.getName());

        String logoUrl = team.getCrestUrl();
        if (logoUrl != null && !logoUrl.isEmpty())
            Picasso.with(context).load(logoUrl).into(holder.logoView);
        else
            Picasso.with(context).load(R.drawable.no_logo).into(holder.logoView);

        // A new listener is attached on every bind so the click reports the team now shown in this
        // row, not one from an earlier bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRemove(team);
            }
        });

        if (removable) holder.removeView.setVisibility(View.VISIBLE);
        // Only position 0 gets the header layout, so the header text view is only touched there.
        if (getItemViewType(position) == 0) {
            holder.headerView.setText(R.string.teams);
        }
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void addTeam(Team team) {
        teams.add(team);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    @Override
    public long getItemId(int position) {
        // Team ids are used as stable ids, which setHasStableIds in the constructor relies on.
        return teams.get(position).getTeamId();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        switch (position) {
            case 0:
                viewType = 0;
                break;
            default:
                viewType = 1;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((TeamViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    public class TeamViewHolder extends RecyclerView.ViewHolder {

        private final ImageView logoView;
        private final ImageView removeView;
        private final TextView nameView;
        private final TextView headerView;
        /**
         * The view with id item inside the row, not the row root.
         */
        private final View itemView;

        public TeamViewHolder(View v) {
            super(v);
            logoView = (ImageView) v.findViewById(R.id.team_logo);
            nameView = (TextView) v.findViewById(R.id.team_name);
            removeView = (ImageView) v.findViewById(R.id.remove_image);

            headerView = (TextView) v.findViewById(R.id.header_text);
            itemView = v.findViewById(R.id.item);
        }
    }

    public interface TeamRemoveListener {
        public void onRemove(Team team);
    }
}
