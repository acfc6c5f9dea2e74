/*
 * Adapter that shows a list of strings in a spinner using the support dropdown item layout,
 * reusing recycled rows through a ViewHolder. The strings live in its own list set by setItems,
 * not in ArrayAdapter's storage, and getCount, getItem and getView all read that list, so setItems
 * must come before the adapter is used. getView casts the context to Activity to reach its
 * inflater, so it must be created with an Activity.
 */
package se.velrivik.forzanews.news;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import se.velrivik.forzanews.R;

public class StringSpinnerAdapter extends ArrayAdapter {
    private List<String> items;

    public StringSpinnerAdapter(final Context context) {
        super(context, R.layout.support_simple_spinner_dropdown_item);
    }

    public String getItemAt(final int position) {
        return items.get(position);
    }

    public void setItems(final List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            // The holder is stored as the view's tag, so a recycled row gives back its label
            // without another findViewById.
            view = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.support_simple_spinner_dropdown_item, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);
            holder.label = (TextView) view.findViewById(android.R.id.text1);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final String item = getItemAt(position);
        holder.label.setText(item);

        return view;
    }

    /**
     * Caches the label TextView of one spinner row.
     */
    static class ViewHolder {
        TextView label;
    }
}
