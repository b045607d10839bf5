/*
 * Binds each string of the given list to its own inflated TextView. The list reference is kept as
 * passed, not copied, so later changes to it appear only after a notify call.
 */
package com.dradavia.video.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavia.video.R;

import java.util.ArrayList;

/**
 * One chip a tag in the info dialog.
 */
public class AdapterTags extends RecyclerView.Adapter<AdapterTags.ViewHolder> {

    private final Context context;
    private final ArrayList<String> items;

    public AdapterTags(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of item_tag must be a TextView, since the inflated view is cast to one.
        // attachToRoot false leaves adding the view to the RecyclerView.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tag.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the TextView so that binding only has to set its text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tag;

        ViewHolder(TextView tag) {
            super(tag);
            this.tag = tag;
        }
    }
}
