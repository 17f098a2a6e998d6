/*
 * Displays copy results as a list mixing two row kinds chosen by each FileStatusBean's type: file
 * rows with a name line plus a success or failure icon and label, and a collapse row whose tap is
 * reported to an OnCollapseClickListener. The list is held by reference, not copied, and
 * setDataList swaps it and refreshes the whole view. getItemViewType feeds the bean type to
 * onCreateViewHolder, which picks the layout, and onBindViewHolder then fills the row according to
 * its holder class.
 */
package com.valsavia.usb.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valsavia.usb.R;
import com.valsavia.usb.bean.FileStatusBean;

import java.util.List;

public class FileStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so changes made through the owner's list appear after the next notify
     * call; it may be null, which getItemCount treats as empty.
     */
    private List<FileStatusBean> dataList;
    private OnCollapseClickListener collapseClickListener;

    public FileStatusAdapter(List<FileStatusBean> dataList) {
        this.dataList = dataList;
    }

    /**
     * Replaces the list and redraws every row with notifyDataSetChanged, since no per-item change
     * information is available.
     */
    public void setDataList(List<FileStatusBean> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setOnCollapseClickListener(OnCollapseClickListener listener) {
        this.collapseClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The bean's type is passed through unchanged as the view type, and onCreateViewHolder
        // maps it to a layout.
        return dataList.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 类型2为折叠按钮
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collapse_button, parent, false);
            return new CollapseViewHolder(v);
        } else {
            // Every type other than 2, including any unexpected value, gets the file-status
            // layout.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_status, parent, false);
            return new FileViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FileStatusBean item = dataList.get(position);

        if (holder instanceof FileViewHolder) {
            FileViewHolder fileHolder = (FileViewHolder) holder;
            // The name line joins three fields with hyphens, e.g. fileName "a", singerName "b" and
            // fileDescription "c" give "a-b-c"; a null field shows as the text "null".
            fileHolder.tvFileName.setText(item.fileName + "-" + item.singerName + "-" + item.fileDescription);
            fileHolder.tvStatus.setText(item.statusText);
            fileHolder.tvStatus.setTextColor(item.statusColor);
            // Both branches replace the status text and color set just above, so what appears
            // depends only on isSuccess; the icon is also set in both branches so a recycled row
            // never keeps an old icon.
            if (item.isSuccess) {
                fileHolder.im_status.setBackgroundResource(R.drawable.icon_copy_success);
                fileHolder.tvStatus.setText("复制成功");
                fileHolder.tvStatus.setTextColor(Color.parseColor("#AEBCC7"));
            } else {
                fileHolder.im_status.setBackgroundResource(R.drawable.icon_copy_fail);
                fileHolder.tvStatus.setText("复制失败");
                fileHolder.tvStatus.setTextColor(Color.parseColor("#F6AD68"));
            }
        } else if (holder instanceof CollapseViewHolder) {
            CollapseViewHolder collapseHolder = (CollapseViewHolder) holder;
            collapseHolder.tvCollapseText.setText(item.fileName);
            collapseHolder.tvCollapseText.setTextColor(item.statusColor);

            // 设置点击监听器
            collapseHolder.itemView.setOnClickListener(v -> {
                // The callback passes no item or position; the row only shows the bean's fileName
                // in its statusColor.
                if (collapseClickListener != null) {
                    collapseClickListener.onCollapseClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Null-safe, so an adapter built with a null list shows no rows and getItemViewType and
        // onBindViewHolder are never called on it.
        return dataList != null ? dataList.size() : 0;
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView tvFileName;
        TextView tvStatus;
        ImageView im_status;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvStatus = itemView.findViewById(R.id.tv_status);
            im_status = itemView.findViewById(R.id.im_status);
        }
    }

    static class CollapseViewHolder extends RecyclerView.ViewHolder {
        TextView tvCollapseText;
        ImageView ivArrow;

        public CollapseViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCollapseText = itemView.findViewById(R.id.tv_collapse_text);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
        }
    }

    public interface OnCollapseClickListener {
        void onCollapseClick();
    }
}
