/*
 * Flattens a list of SlotGroups into one row list: a header row for each group's date, followed by
 * a row for each of its slots. The two kinds are told apart by whether the slot text is null. Slot
 * rows use the activated state to mark the single selected slot. selectedPosition indexes that
 * flat list, so getSelectedSlot reads the date and slot straight from the chosen row.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import models.SlotGroup;
import sdk.LayoutRes;

/**
 * Slots of SlotFragment under one header row per date. A tap selects one slot; getSelectedSlot
 * gives it as "date slot", or "" while none is selected.
 */
public class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.RowHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SLOT = 1;

    // One entry per row: the header's date or the slot's text, with the date it belongs to.
    private ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Index into rows of the chosen slot, or -1 while none is chosen. Only slot rows can become
     * selected, since headers get no click handler.
     */
    private int selectedPosition = -1;

    public SlotAdapter(ArrayList<SlotGroup> groups) {
        for (SlotGroup group : groups) {
            // A null second element marks a header row. For example, a group with date D and slots
            // A and B yields the rows [D,null], [D,A] and [D,B].
            rows.add(new String[]{group.getDate(), null});
            if (group.getSlots() != null) {
                // Each slot is turned into text with String.valueOf, so a null slot becomes the
                // text "null" and still counts as a slot row.
                for (Object slot : group.getSlots()) {
                    rows.add(new String[]{group.getDate(), String.valueOf(slot)});
                }
            }
        }
    }

    public String getSelectedSlot() {
        if (selectedPosition < 0) {
            return "";
        }
        String[] row = rows.get(selectedPosition);
        // For the example above, choosing the row [D,A] gives "D A".
        return row[0] + " " + row[1];
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position)[1] == null ? TYPE_HEADER : TYPE_SLOT;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? LayoutRes.item_slot_header : LayoutRes.item_slot;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        String[] row = rows.get(position);
        if (row[1] == null) {
            holder.textView.setText(row[0]);
            // Header holders come from their own layout and never receive a click handler, so
            // returning here leaves them inert.
            return;
        }
        holder.textView.setText(row[1]);
        holder.textView.setActivated(position == selectedPosition);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                // Both the old and the new rows are refreshed so that only the new one stays
                // activated. previous is -1 on the first pick, and that refresh is skipped.
                if (previous >= 0) {
                    notifyItemChanged(previous);
                }
                notifyItemChanged(selectedPosition);
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        TextView textView;

        RowHolder(View view) {
            super(view);
            textView = (TextView) view;
        }
    }
}
