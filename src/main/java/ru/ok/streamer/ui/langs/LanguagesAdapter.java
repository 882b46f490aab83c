/*
 * A RecyclerView adapter that lists language items, each with its subtitle and a checkbox. Tapping
 * a row flips that item's checked flag in place and redraws the list. submitItems replaces the
 * whole list, and getCheckedLanguages returns the items currently checked. The adapter keeps the
 * very item objects it was given, so their checked flags change under whoever supplied them.
 */
package ru.ok.streamer.ui.langs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.parcel.StringPairItem;
import ru.ok.live.R;
import ru.ok.streamer.list.ItemsReceiver;

public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder> implements ItemsReceiver<StringPairItem> {

    private List<StringPairItem> languages = new ArrayList<>();

    static class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final CheckBox checkBox;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            // Taps are handled on the whole row; the checkbox only shows the state set during
            // binding.
            itemView.setClickable(true);
            nameView = (TextView) itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.spoken);
        }
    }

    @Override
    public LanguagesAdapter.LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lang, parent, false);
        return new LanguagesAdapter.LanguageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LanguagesAdapter.LanguageViewHolder vh, int position) {
        StringPairItem item = languages.get(position);
        vh.nameView.setText(item.subtitle);
        vh.checkBox.setChecked(item.checked);
        // The listener captures the item rather than its position, and it is replaced each time
        // the row is bound again.
        vh.itemView.setOnClickListener(v -> { toggleChecked(item, v);});
    }

    private void toggleChecked(StringPairItem item, View v) {
        item.checked = !item.checked;
        // Rebinding every row redraws the checkbox from the flipped flag.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the title's hash, so two items with equal titles share an id.
        return languages.get(position).title.hashCode();
    }

    @Override
    public void submitItems(List<StringPairItem> items) {
        // Clearing first means each new delivery replaces the list instead of adding to it.
        languages.clear();
        languages.addAll(items);
        notifyDataSetChanged();
    }

    public void clearLanguages(){
        languages.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a new list in display order that holds the adapter's own items, so later toggles
     * also show through it.
     */
    public ArrayList<StringPairItem> getCheckedLanguages() {
        ArrayList<StringPairItem> result = new ArrayList<>();
        for (StringPairItem language : languages) {
            if (language.checked){
                result.add(language);
            }
        }
        return result;
    }
}
