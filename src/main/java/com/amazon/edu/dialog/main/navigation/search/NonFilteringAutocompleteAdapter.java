/*
 * Backs an autocomplete field with a filter that never narrows anything: whatever is typed, it
 * reports every string added so far. addAll and clear update both the ArrayAdapter's own data and
 * the separate items list that the filter returns, so both stay the same.
 */
package com.amazon.edu.dialog.main.navigation.search;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NonFilteringAutocompleteAdapter extends ArrayAdapter<String> {

    //NIL Filter
    private Filter nonFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The constraint is ignored, so the result is always the full items list.
            results.values = items;
            results.count = items.size();
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result invalidates the data instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };
    //Keep track of the items with the separate list
    private List<String> items = new ArrayList<>();

    public NonFilteringAutocompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public void addAll(Collection<? extends String> collection) {
        super.addAll(collection);
        // The same strings are mirrored into items so the filter reports exactly what the adapter
        // holds.
        items.addAll(collection);
    }

    @Override
    public void clear() {
        super.clear();
        items.clear();
    }

    @Override
    public Filter getFilter() {
        return nonFilter; //Override filter here
    }
}
