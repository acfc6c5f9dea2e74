/*
 * Lists blocked sources in a RecyclerView; the first row uses a header layout titled as blocked,
 * and every row shows the source name and a remove icon. Tapping a row only reports the source to
 * the remove listener; the caller decides whether to drop it and then calls removeSource, which
 * deletes it and redraws the list. Item ids come from source ids, so rows keep stable identities
 * across these changes.
 */
package se.velrivik.forzanews.settings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.Source;

public class SourcesAdapter extends RecyclerView.Adapter<SourcesAdapter.SourceViewHolder> {

    /**
     * May be null, in which case row taps do nothing.
     */
    private SourceRemoveListener removeListener;

    public interface SourceRemoveListener {
        void onSourceRemoved(Source source);
    }

    /**
     * Starts empty so counting and binding work before setSources swaps in the caller's list.
     */
    private List<Source> sources = new ArrayList<>();

    public SourcesAdapter() {
        setHasStableIds(true);
    }

    /**
     * Type 0, given only to position 0, gets the header layout; every other type gets the plain
     * row layout.
     */
    private int getItemLayout(final int viewType) {
        int resLayout;
        if (viewType == 0) {
            resLayout =  R.layout.list_header_row_team;
        } else {
            resLayout = R.layout.list_row_team;
        }
        return resLayout;
    }

    private Source getSource(final int position) {
        return sources.get(position);
    }

    /**
     * Returns the live list, not a copy, so changes made through it reach the adapter without a
     * redraw.
     */
    public List<Source> getSources() {
        return sources;
    }

    public SourceViewHolder createRowHolder(final ViewGroup parent, final int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(type), parent, false);
        return new SourceViewHolder(view);
    }

    public void setSources(List<Source> sources) {
        // Keeps the passed list itself, so the caller and the adapter share one list from here on.
        this.sources = sources;
        notifyDataSetChanged();
    }

    public void removeSource(Source source) {
        // Removes the first element equal to the given source by Source's equals; if none matches,
        // the list stays the same but is still redrawn.
        sources.remove(source);
        notifyDataSetChanged();
    }

    public void setRemoveListener(final SourceRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void bindRow(final SourceViewHolder holder, final int position) {
        final Source source = getSource(position);
        holder.nameView.setText(source.getName());
        // The listener captures the source bound at this moment and is replaced when the holder is
        // rebound to another position.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (removeListener != null) {
                    removeListener.onSourceRemoved(source);
                }
            }
        });
        holder.removeView.setVisibility(View.VISIBLE);
        if (getItemViewType(position) == 0) {
            holder.headerView.setText(R.string.blocked);
        }
    }

    public void addSource(final Source source) {
        sources.add(source);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    @Override
    public long getItemId(int position) {
        // Source ids act as stable ids, so they need to be unique among listed sources.
        return sources.get(position).getSourceId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final SourcesAdapter.SourceViewHolder holder, final int position) {
        bindRow(holder, position);
    }

    @Override
    public SourceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createRowHolder(parent, viewType);
    }

    public class SourceViewHolder extends RecyclerView.ViewHolder {

        private final ImageView logoView;
        private final TextView nameView;
        private final ImageView removeView;
        private final TextView headerView;
        private final View rowView;

        public SourceViewHolder(View view) {
            super(view);
            logoView = (ImageView) view.findViewById(R.id.team_logo);
            nameView = (TextView) view.findViewById(R.id.team_name);
            removeView = (ImageView) view.findViewById(R.id.remove_image);
            headerView = (TextView) view.findViewById(R.id.header_text);
            rowView = view.findViewById(R.id.item);
        }
    }
}
