/*
 * Binds an array of drawable ids into beard_item rows and reports each tap to one listener as
 * position plus id. The lock flag only affects the mark set at bind time.
 */
package com.allania.beardediteur;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The strip of beard thumbnails. While locked, every item from position 5 on carries a lock mark.
 */
public class RecyclerResAdapter extends RecyclerView.Adapter<RecyclerResAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onImageClick(int pos, int resId);
    }

    private final Context context;
    private final int[] resIds;
    /**
     * A change through setUnlocked shows only on items bound afterwards, so the list must rebind
     * for the marks to change.
     */
    private boolean unlocked;
    private OnItemClickListener listener;

    public RecyclerResAdapter(Context context, int[] resIds, boolean unlocked) {
        this.context = context;
        this.resIds = resIds;
        this.unlocked = unlocked;
    }

    public void setListner(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.beard_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.image.setImageResource(resIds[position]);
        // With the flag off, positions 0 to 4 stay unmarked and 5 onward are marked; taps still
        // reach the listener either way.
        holder.lockMark.setVisibility(!unlocked && position >= 5 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than taken from the bind, because the
                // holder may have moved since; NO_POSITION, during removal or layout, drops the
                // tap.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION)
                    listener.onImageClick(pos, resIds[pos]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return resIds.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View lockMark;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.beard_img);
            lockMark = itemView.findViewById(R.id.lock_mark);
        }
    }
}
