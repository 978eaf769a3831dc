/*
 * Builds a navigation drawer list that mixes section headers with selectable entries. Each row's
 * type (0 for a header, 1 for an entry) is returned as its view type, which picks the layout in
 * onCreateViewHolder and the holder cast in onBindViewHolder. Selection is a single shared id.
 * Clicking an entry stores that id and rebinds every row so only the matching entry shows its
 * highlight, then passes the row to the optional listener.
 */
package com.ixdetix.yttag;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClick {
        void onClick(ItemRow row);
    }

    private final Context context;
    private final List<Row> rows;
    private final OnItemClick listener;
    /**
     * -1 means nothing is selected, provided no ItemRow is given id -1.
     */
    private int selectedId = -1;

    public DrawerAdapter(Context context, List<Row> rows, OnItemClick listener) {
        this.context = context;
        this.rows = rows;
        this.listener = listener;
    }

    public void setSelectedId(int id) {
        this.selectedId = id;
        // Every row is rebound because the position of the previously highlighted row is not
        // tracked, and both the old and new rows must be redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 0 gets the entry layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(context).inflate(R.layout.drawer_section_header, parent, false);
            return new SectionVH(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.drawer_item_gmail, parent, false);
            return new ItemVH(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Row row = rows.get(pos);

        // The holder class follows the row's type, so a SectionVH is bound only to a row whose
        // type is 0.
        if (holder instanceof SectionVH) {
            SectionRow s = (SectionRow) row;
            ((SectionVH) holder).title.setText(s.title);
            return;
        }

        ItemVH h = (ItemVH) holder;
        ItemRow it = (ItemRow) row;

        h.title.setText(it.title);
        h.icon.setImageResource(it.iconRes);

        // tintColor holds a color resource id and is resolved to a color here, not used as a raw
        // color value.
        int tint = ContextCompat.getColor(context, it.tintColor);
        h.icon.setImageTintList(ColorStateList.valueOf(tint));

        boolean selected = (it.id == selectedId);
        h.selectedBg.setVisibility(selected ? View.VISIBLE : View.GONE);

        h.itemView.setOnClickListener(v -> {
            // The selection is updated before the callback, so the highlight is already applied
            // when the listener runs.
            setSelectedId(it.id);
            if (listener != null) listener.onClick(it);
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ItemVH extends RecyclerView.ViewHolder {
        View selectedBg;
        ImageView icon;
        TextView title;

        ItemVH(View v) {
            super(v);
            selectedBg = v.findViewById(R.id.selected_bg);
            icon = v.findViewById(R.id.iv_icon);
            title = v.findViewById(R.id.tv_title);
        }
    }

    static class SectionVH extends RecyclerView.ViewHolder {
        TextView title;

        SectionVH(View v) {
            super(v);
            title = v.findViewById(R.id.tv_section);
        }
    }

    public static abstract class Row {
        public final int type;
        /**
         * The type value doubles as the RecyclerView view type.
         */
        Row(int type) { this.type = type; }
    }

    public static class SectionRow extends Row {
        public final String title;
        public SectionRow(String title) { super(0); this.title = title; }
    }

    public static class ItemRow extends Row {
        public final int id, iconRes, tintColor;
        public final String title;

        public ItemRow(int id, int iconRes, String title, int tintColor) {
            super(1);
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
            this.tintColor = tintColor;
        }
    }
}
