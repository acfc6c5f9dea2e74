/*
 * Shows every tournament as a checkable row with its logo and lets the user tick or untick rows,
 * then reports which ones are ticked. The constructor copies the full list and pre-ticks rows
 * whose tournament id matches one of the given selected tournaments. Tick state lives in a map
 * from row position to boolean, shared by the view holder's click handler, the bind step and
 * getSelectedTournaments. Because the list is a private copy that nothing here changes, a position
 * keeps naming the same tournament for the adapter's whole life.
 */
package se.velrivik.forzanews.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.Tournament;

public class SelectableTournamentAdapter extends RecyclerView.Adapter {

    private List<Tournament> tournaments;
    private Context context;
    /**
     * Row position to ticked flag; a position never put here reads as false.
     */
    private SparseBooleanArray selected = new SparseBooleanArray();

    public SelectableTournamentAdapter(Context context, List<Tournament> allTournaments, List<Tournament> selectedTournaments) {
        this.context = context;
        // Copied before selectTournaments runs, which looks up positions in this list.
        tournaments = new LinkedList<>(allTournaments);
        selectTournaments(selectedTournaments);
    }

    private void setSelected(int position, boolean selected) {
        this.selected.put(position, selected);
    }

    private boolean isSelected(int position) {
        return selected.get(position);
    }

    /**
     * Untick entries stay in the map with false and are skipped. Keys come back in ascending
     * order, so the result keeps list order: with rows 0 and 3 ticked and row 3 then tapped again,
     * the map is {0: true, 3: false} and only tournament 0 is returned.
     */
    public List<Tournament> getSelectedTournaments() {
        List<Tournament> selectedTournaments = new LinkedList<>();
        for (int i = 0; i<  selected.size(); i++) {
            int key = selected.keyAt(i);
            if (selected.get(key))
                selectedTournaments.add(tournaments.get(key));
        }
        return selectedTournaments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    public SelectableTournamentViewHolder createRow(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_row_setup_selectable_item, parent, false);
        return new SelectableTournamentViewHolder(view);
    }

    protected class SelectableTournamentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        protected CheckedTextView nameView;
        protected ImageView logoView;

        public SelectableTournamentViewHolder(View itemView) {

            super(itemView);

            nameView = (CheckedTextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);

            logoView = (ImageView) itemView.findViewById(R.id.logo);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Flips the stored state for this row, then mirrors it on the check mark so the screen
            // and the map agree without a rebind.
            boolean selected = !isSelected(position);

            nameView.setChecked(selected);
            setSelected(getAdapterPosition(), selected);
        }
    }
    /**
     * Matches by tournament id, not object identity, so equal ids from other instances still tick
     * a row. It only ever ticks rows and never clears earlier ticks.
     */
    public void selectTournaments(Collection<Tournament> tournaments) {
        Set<Long> tids = new HashSet<Long>();
        for (Tournament t : tournaments)
            tids.add(t.getTournamentId());

        for (int i = 0; i< this.tournaments.size(); i++)
            if (tids.contains(this.tournaments.get(i).getTournamentId()))
                selected.put(i,true);
    }

    public void bindRow(SelectableTournamentViewHolder holder, int position) {
        // Get the Model
        Tournament tournament = tournaments.get(position);

        holder.nameView.setText(tournament.getName());

        // Rebinding a recycled holder must reset the check mark from the map, or it would show the
        // previous row's state.
        boolean selected = isSelected(position);
        holder.nameView.setChecked(selected);

        String logoUrl = tournament.getExtraInfo();
        // A null or empty logo URL falls back to the bundled no-logo image.
        if (logoUrl != null && !logoUrl.isEmpty())
            Picasso.with(context).load(logoUrl).into(holder.logoView);
        else
            Picasso.with(context).load(R.drawable.no_logo).into(holder.logoView);
    }

    @Override
    public int getItemCount() {
        return tournaments != null ? tournaments.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((SelectableTournamentViewHolder) holder, position);
    }
}
