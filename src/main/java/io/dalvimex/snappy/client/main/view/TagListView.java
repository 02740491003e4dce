package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.dalvimex.snappy.client.model.GuestTag;

import java.util.ArrayList;
import java.util.List;

/**
 * A checkbox list of guest tags. Tags are shown by name (or code when unnamed) and read back as
 * tag codes.
 */
public class TagListView extends ListView {

    private final List<GuestTag> tags = new ArrayList<>();

    public TagListView(Context context) {
        super(context);
        init();
    }

    public TagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    /**
     * Shows the given tags, checking those whose code is in selectedCodes (which may be null).
     */
    public void setData(List<GuestTag> tags, List<String> selectedCodes) {
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }

        List<String> names = new ArrayList<>();
        for (GuestTag tag : this.tags) {
            names.add(tag.tagName == null ? tag.tagCode : tag.tagName);
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));

        clearChoices();
        for (int i = 0; i < this.tags.size(); i++) {
            setItemChecked(i, selectedCodes != null && selectedCodes.contains(this.tags.get(i).tagCode));
        }
    }

    /**
     * Codes of the checked tags, in list order.
     */
    public List<String> getSelectedTags() {
        List<String> selected = new ArrayList<>();
        SparseBooleanArray checked = getCheckedItemPositions();
        for (int i = 0; i < tags.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(tags.get(i).tagCode);
            }
        }
        return selected;
    }
}
