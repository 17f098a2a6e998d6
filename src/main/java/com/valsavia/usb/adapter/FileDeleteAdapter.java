/*
 * Binds a list of AdapterBean file entries to rows of item_show_file, showing a folder or file
 * icon and the name of each entry. Taps and long presses on a row are passed with that row's item
 * to two separately settable listeners, and the entries live in a list owned by the adapter and
 * refilled through setData.
 */
package com.valsavia.usb.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valsavia.usb.R;
import com.valsavia.usb.bean.AdapterBean;

import java.util.ArrayList;
import java.util.List;

public class FileDeleteAdapter extends RecyclerView.Adapter<FileDeleteAdapter.SelectViewHolder> {
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    int selectedItem = -1;

    ArrayList<AdapterBean> data = new ArrayList<>();

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not show; RecyclerView is not notified, so the caller must call a notify method
     * afterwards.
     */
    public void setData(List<AdapterBean> data) {
        this.data.clear();
        this.data.addAll(data);
    }

    /**
     * Only the upper bound is checked: an index at or past the size returns null, but a negative
     * index still throws from ArrayList.get.
     */
    public AdapterBean getItemFromPos(int i) {
        if (this.data.size() > i) {
            return data.get(i);
        }
        return null;
    }

    public void setSelectedItem(int pos) {
        this.selectedItem = pos;
    }

    @NonNull
    @Override
    public SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                               int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_file, parent, false);
        return new SelectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectViewHolder holder, int position) {
        final AdapterBean item = this.data.get(position);
        // Rows are recycled, so the icon is set in both branches; a reused row never keeps the
        // previous entry's icon.
        if (item.file.isDirectory()) {
            holder.im_file.setBackgroundResource(R.drawable.icon_dir);
        } else {
            holder.im_file.setBackgroundResource(R.drawable.icon_file);
        }
        holder.tv_name.setText(item.file.getName());
        // New listeners are attached at every bind and capture this row's item; the adapter's
        // listener fields are read at click time, so a listener set after binding still receives
        // clicks, and with none set the event is ignored.
        holder.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(item);
                }
            }
        });
        holder.ll_item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onClick(item);
                }
                // The long press is consumed, so it does not also count as a tap.
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    class SelectViewHolder extends RecyclerView.ViewHolder {

        ImageView im_file;
        ImageView im_select;
        TextView tv_name;
        LinearLayout ll_item;

        public SelectViewHolder(@NonNull View itemView) {
            super(itemView);
            im_file = itemView.findViewById(R.id.im_file);
            tv_name = itemView.findViewById(R.id.tv_name);
            ll_item = itemView.findViewById(R.id.ll_item);
        }
    }

    public interface OnItemClickListener {
        void onClick(AdapterBean item);
    }

    /**
     * Has the same signature as OnItemClickListener but is a separate type, so tap and long-press
     * handlers are stored and replaced independently.
     */
    public interface OnItemLongClickListener {
        void onClick(AdapterBean item);
    }
}
