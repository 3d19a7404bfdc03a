/*
 * Lists a word's definition groups, one row per group, each showing its definition numbered and
 * converted from HTML, with a spoken description that also gives the total count. The constructor
 * copies the given groups into its own list, so a null argument gives an empty list instead of
 * failing, and later changes to the caller's list do not reach the adapter.
 */
package com.amazon.edu.dialog.glossary.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.network.v2.definition.AMZNDefinitionResponse;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.List;

public class WordDefinitionAdapter extends RecyclerView.Adapter<WordDefinitionAdapter.WordDefinitionViewHolder> {
    private static final String TAG = "WordDefinitionAdapter";
    private final ArrayList<AMZNDefinitionResponse.AMZNDefinitionsGroup> groups;

    public WordDefinitionAdapter(List<AMZNDefinitionResponse.AMZNDefinitionsGroup> wordDefinitionGroups) {
        groups = new ArrayList<>();
        if (wordDefinitionGroups == null) {
            Log.e(TAG, "Null Definition Groups");
        } else {
            groups.addAll(wordDefinitionGroups);
        }
    }
    @Override
    public WordDefinitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.word_single_defination_view, parent, false);
        return new WordDefinitionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WordDefinitionViewHolder holder, int position) {
        holder.bind(groups.get(position));
        // Tells accessibility services that the row's content changed, so a reused row is read
        // again with its new text.
        holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public class WordDefinitionViewHolder extends RecyclerView.ViewHolder {
        private final TextView definition;

        private WordDefinitionViewHolder(View itemView) {
            super(itemView);
            definition = (TextView) itemView.findViewById(R.id.definition);
        }

        private void bind(AMZNDefinitionResponse.AMZNDefinitionsGroup wordDefinitionGroup) {
            // Positions start at 0, so one is added: the third group reads "3. " plus its text.
            // Concatenating the Spanned from Html.fromHtml keeps only its plain text, so markup
            // styling is lost.
            String content = (getAdapterPosition() + 1) + ". " + Html.fromHtml(wordDefinitionGroup.definition);
            // getItemCount is the enclosing adapter's, so the third of five groups is announced as
            // "3 of 5. " followed by the text.
            String contentDesc = (getAdapterPosition() + 1) + " of " + getItemCount() + ". " +Html.fromHtml(wordDefinitionGroup.definition);
            definition.setText(content);
            definition.setContentDescription(contentDesc);
            definition.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }
}
