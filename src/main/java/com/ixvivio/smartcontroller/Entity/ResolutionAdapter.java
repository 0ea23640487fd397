/*
 * Binds a string array to RecyclerView rows. A caller marks one row with setSelectPosition and
 * learns of taps through OnItemClickListener.
 */
package com.ixvivio.smartcontroller.Entity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvivio.smartcontroller.R;

/**
 * The "WxH" resolution list; the selected row is shown in yellow, -1 selects none.
 */
public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.Holder> {
    private String[] resolutions;
    /**
     * -1 matches no adapter position, so no row is highlighted until a selection is set.
     */
    private int selectPosition = -1;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView text;

        Holder(View itemView) {
            super(itemView);
            // The root of resolution_item must be a TextView or this cast fails.
            text = (TextView) itemView;
        }
    }

    public ResolutionAdapter(String[] resolutions) {
        this.resolutions = resolutions;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * No views are refreshed here. Rows already bound keep their colour until the caller notifies
     * the adapter of a change.
     */
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.resolution_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.text.setText(resolutions[position]);
        // The colour is set on every bind because rows are recycled. A reused row would otherwise
        // stay yellow.
        holder.text.setTextColor(holder.text.getResources().getColor(position == selectPosition ? R.color.yellow : R.color.white));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the tap happens, not when the row was bound, so it
                    // stays correct after items move. It can be -1 while the layout is changing.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list instead of an exception.
        return resolutions == null ? 0 : resolutions.length;
    }
}
