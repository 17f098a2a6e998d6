/*
 * Shows a list of AdapterBean entries as rows with a folder or file icon and the entry name, and
 * passes the tapped row's item to one optional click listener. The adapter keeps its own copy of
 * the entries, refilled by setData, and handles taps only, with no long-press handling.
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

public class FileShowAdapter extends RecyclerView.Adapter<FileShowAdapter.SelectViewHolder> {
    private OnItemClickListener onItemClickListener;
    int selectedItem = -1;

    ArrayList<AdapterBean> data = new ArrayList<>();

    /**
     * Replaces the adapter's own list with a copy of the given entries without notifying
     * RecyclerView; the caller has to trigger the refresh.
     */
    public void setData(List<AdapterBean> data) {
        this.data.clear();
        this.data.addAll(data);
    }

    /**
     * Returns null for an index at or beyond the size; negative indexes are not checked and throw
     * from ArrayList.get.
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
    public SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_show_file, parent, false);
        return new SelectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectViewHolder holder, int position) {
        final AdapterBean item = this.data.get(position);
        if (item.file.isDirectory()) {
            holder.im_file.setBackgroundResource(R.drawable.icon_dir);
        } else {
            holder.im_file.setBackgroundResource(R.drawable.icon_file);
        }
        holder.tv_name.setText(item.file.getName());
        // The listener field is read when the tap happens, not at bind time, so setting or
        // clearing it later affects rows already on screen; with no listener a tap does nothing.
        holder.ll_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(item);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    class SelectViewHolder extends RecyclerView.ViewHolder {

        ImageView im_file;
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
}
