/*
 * Lists tournaments in a RecyclerView whose first row uses a header layout titled "tournaments"
 * and whose other rows use the plain tournament layout. Each row shows the tournament name and a
 * logo taken from the tournament's extra info URL, with a bundled placeholder when that is empty.
 * A tap on any row hands its tournament to the registered remove listener. Adding, removing or
 * replacing tournaments refreshes the whole list, and tournament ids serve as item ids so rows
 * keep their identity across refreshes.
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
import se.velrivik.forzanews.model.Tournament;

public class TournamentAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Tournament> tournaments = new ArrayList<>();
    /**
     * When true, bound rows show the remove icon; changing it does not rebind existing rows, so it
     * takes effect on the next bind.
     */
    private boolean removable = false;
    private TournamentRemoveListener listener;

    public TournamentAdapter(Context context) {
        this.context = context;
        setHasStableIds(true);
    }

    private int getLayoutId(int viewType) {
        int layoutId;
        switch (viewType) {
            case 0:
                layoutId = R.layout.list_header_row_tournament;
                break;
            default:
                layoutId = R.layout.list_row_tournament;
        }
        return layoutId;
    }

    private Tournament getTournament(int position) {
        return tournaments.get(position);
    }

    public List<Tournament> getTournaments() {
        return tournaments;
    }

    public TournamentViewHolder createRow(ViewGroup parent, final int viewType) {
        int layoutId = getLayoutId(viewType);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);
        return new TournamentViewHolder(view);
    }

    public void setTournaments(List<Tournament> newTournaments) {
        // Stores the caller's list, not a copy, so addTournament and removeTournament edit that
        // same list.
        tournaments = newTournaments;
        notifyDataSetChanged();
    }

    public void removeTournament(Tournament tournament) {
        // Removes the first element equal to the argument; nothing happens if none matches.
        tournaments.remove(tournament);
        notifyDataSetChanged();
    }


    public void setOnRemoveListener(TournamentRemoveListener onRemoveListener) {
        listener = onRemoveListener;
    }

    public void bindRow(TournamentViewHolder holder, int position) {
        // Get the Model
        final Tournament tournament = getTournament(position);

        holder.nameView.setText(tournament.getName());

        // The extra info field holds the logo URL; null or empty selects the no-logo drawable.
        String logoUrl = tournament.getExtraInfo();
        if (logoUrl != null && !logoUrl.isEmpty())
            Picasso.with(context).load(logoUrl).into(holder.logoView);
        else
            Picasso.with(context).load(R.drawable.no_logo).into(holder.logoView);

        // Attached afresh on each bind so a recycled row reports the tournament it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRemove(tournament);
            }
        });

        if (removable) holder.removeView.setVisibility(View.VISIBLE);
        // The header title is set only on position 0, the one row inflated from the header layout
        // that holds header_text.
        if (getItemViewType(position) == 0) {
            holder.headerView.setText(R.string.tournaments);
        }
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void addTournament(Tournament tournament) {
        tournaments.add(tournament);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tournaments.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from tournament ids, matching the setHasStableIds call in the
        // constructor.
        return tournaments.get(position).getTournamentId();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Position 0 is the header type 0; every other position is the row type 1.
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
        bindRow((TournamentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    public class TournamentViewHolder extends RecyclerView.ViewHolder {

        private ImageView logoView;
        private ImageView removeView;
        private TextView nameView;
        private TextView headerView;
        /**
         * Refers to the child with id item, not the holder's root view.
         */
        private View itemView;

        public TournamentViewHolder(View v) {
            super(v);
            logoView = (ImageView) v.findViewById(R.id.tournament_logo);
            nameView = (TextView) v.findViewById(R.id.tournament_name);
            removeView = (ImageView) v.findViewById(R.id.remove_image);

            headerView = (TextView) v.findViewById(R.id.header_text);
            itemView = v.findViewById(R.id.item);
        }
    }

    public interface TournamentRemoveListener {
        public void onRemove(Tournament tournament);
    }
}
