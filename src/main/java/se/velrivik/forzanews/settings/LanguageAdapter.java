/*
 * Shows languages in a RecyclerView where the user ticks which ones to use, keeping one checked
 * flag per list position. setLanguages fills the list and the initial flags; until then there are
 * no rows. A row tap flips a flag through setChecked, which reports the changed language and the
 * new total to the selection listener. Row 0 always uses a header layout, and other languages get
 * a selectable or a greyed-out row depending on their id. Unchecking is refused when it would
 * leave no language selected.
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
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.language.LanguageSelectedHolder;
import se.velrivik.forzanews.misc.LanguageNameResources;
import se.velrivik.forzanews.model.Language;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    private Context context;

    /**
     * List of languages currently visible.
     */
    private List<Language> languages;

    /**
     * Maps a position within the language list to if the language is selected or not.
     */
    private SparseBooleanArray checkedStates;

    /**
     * Told of every flag change and of each reload; it may be null, and both call sites check for
     * that.
     */
    private SelectionListener<Language> listener;

    public LanguageAdapter(final Context context) {
        this.languages = new ArrayList<>();
        this.checkedStates = new SparseBooleanArray();
        this.context = context;
    }

    /**
     * The flag is stored first so that the total handed to the listener, counted by
     * getSelectedLanguages, already includes this change.
     */
    private void setChecked(final int position, boolean selected) {
        this.checkedStates.put(position, selected);
        if (listener != null) {
            listener.onSelectionChanged(languages.get(position), selected, getSelectedLanguages().size());
        }
    }

    /**
     * A position never stored reads as false, the SparseBooleanArray default.
     */
    private boolean isChecked(final int position) {
        return this.checkedStates.get(position);
    }

    /**
     * Maps the types from getItemViewType to layouts: 0 the header row with description, 1 a
     * selectable row, any other value the disabled row.
     */
    public int getRowLayout(final int viewType) {
        int layout;
        if (viewType == 0) {
            layout = R.layout.list_header_row_setup_desc;
        } else if (1 == viewType) {
            layout = R.layout.list_row_setup_selectable_item;
        } else {
            layout = R.layout.list_row_setup_disabled;
        }
        return layout;
    }

    /**
     * Walks the stored keys in ascending order and keeps the languages whose flag is true; flags
     * {0: true, 1: false, 2: true} give the languages at positions 0 and 2.
     */
    public List<Language> getSelectedLanguages() {
        List<Language> selected = new ArrayList<>();
        for (int i = 0; i < checkedStates.size(); i++) {
            int key = checkedStates.keyAt(i);
            if (checkedStates.get(key)) {
                selected.add(languages.get(key));
            }
        }
        return selected;
    }

    public LanguageViewHolder createRowHolder(final ViewGroup parent, final int type) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(getRowLayout(type), parent, false);
        return new LanguageViewHolder(view);
    }

    public void setLanguages(List<LanguageSelectedHolder> languageSelectedHolders) {
        this.languages = new ArrayList<>();
        // List and flags are rebuilt together so that index i in the list and key i in
        // checkedStates describe the same language.
        this.checkedStates.clear();

        for (int i = 0; i < languageSelectedHolders.size(); i++) {
            languages.add(languageSelectedHolders.get(i).getLanguage());
            checkedStates.put(i, languageSelectedHolders.get(i).getSelected());
        }
        if (listener != null) {
            // No single row changed, so the listener gets a null language and only the new total.
            listener.onSelectionChanged(null, false, getSelectedLanguages().size());
        }
        notifyDataSetChanged();
    }

    public void bindRow(final LanguageViewHolder holder, final int position) {
        // Disabled rows show the name in their own text view beside a not-available label; the
        // others show it in the checkable view with its stored flag.
        if (getItemViewType(position) == 2) {
            holder.disabledView.setText(LanguageNameResources.getLanguageNameResId(languages.get(position).getCode()));
            holder.rightTextView.setText(R.string.not_available_yet);
        } else {
            holder.nameView.setText(LanguageNameResources.getLanguageNameResId(languages.get(position).getCode()));
            holder.nameView.setChecked(isChecked(position));
        }
        Picasso.with(this.context).load(languages.get(position).getRoundedFlagUrl()).into(holder.logoView);
        // The header row is also a language row, so it gets the name and flag above plus its
        // explanation text.
        if (getItemViewType(position) == 0) {
            holder.headerView.setText(R.string.language_explanation);
        }
    }


    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header whatever its language; later positions are selectable when the
        // language id is above 0, so an id of 0 gives type 2.
        if (position == 0) {
            return 0;
        } else {
            return languages.get(position).getLanguageId() > 0 ? 1 : 2;
        }
    }

    @Override
    public void onBindViewHolder(final LanguageViewHolder holder, final int position) {
        bindRow(holder, position);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createRowHolder(parent, viewType);
    }

    protected class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CheckedTextView nameView;
        protected TextView headerView;
        protected ImageView logoView;
        protected TextView disabledView;
        protected TextView rightTextView;

        public LanguageViewHolder(View v) {
            super(v);
            nameView = (CheckedTextView) v.findViewById(R.id.name);

            headerView = (TextView) v.findViewById(R.id.header_text);

            // Header layouts take clicks on their inner item view and selectable rows on the whole
            // row; a layout with neither view gets no click listener.
            final View rowView;
            if (headerView != null) {
                rowView = v.findViewById(R.id.item);
                rowView.setOnClickListener(this);
            } else if (nameView != null) {
                v.setOnClickListener(this);
            }

            logoView = (ImageView) v.findViewById(R.id.logo);
            disabledView = (TextView) v.findViewById(R.id.disabled_text);
            rightTextView = (TextView) v.findViewById(R.id.right_text);
        }

        @Override
        public void onClick(final View view) {
            final int position = getAdapterPosition();
            boolean checked = !isChecked(position);
            // With one language ticked, tapping it gives checked false and a count of 1, so a
            // toast is shown and nothing changes; ticking a language always goes through.
            if (!checked && getSelectedLanguages().size() <= 1) {
                Toast.makeText(LanguageAdapter.this.context, R.string.must_select_at_least_one_language, Toast.LENGTH_SHORT).show();
            } else {
                // The view is updated directly instead of rebinding the row, then the flag is
                // stored and the listener told.
                this.nameView.setChecked(checked);
                setChecked(getAdapterPosition(), checked);
            }
        }
    }
}
