/*
 * Shows a dialog with two grids of preset swatches, one for text colours and one for background
 * colours. Each tap is reported through OnColorSelectedListener with the colour and a flag saying
 * which grid it came from. ColorAdapter draws every swatch as a plain square View. Tapping a
 * swatch does not close the dialog, so several picks can be made before the close button dismisses
 * it.
 */
package com.example.helloworld;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class ColorPickerDialog {
    private Context context;
    private OnColorSelectedListener listener;

    // 预设的文本颜色选项
    private static final int[] TEXT_COLORS = {
            0xFF1565C0, // 系统蓝
            0xFFF44336, // 红色
            0xFF4CAF50, // 绿色
            Color.BLACK, // 黑色
            0xFFFF9800, // 橙色
            0xFF9C27B0, // 紫色
            0xFFFFEB3B, // 黄色
            0xFF00BCD4, // 青色
            0xFF9E9E9E, // 灰色
            Color.WHITE // 白色
    };

    // 预设的背景颜色选项（淡色系列）
    private static final int[] BG_COLORS = {
            0xFFE3F2FD, // 淡蓝
            0xFFFFEBEE, // 淡红
            0xFFE8F5E9, // 淡绿
            0xFFF5F5F5, // 淡灰
            0xFFFFF3E0, // 淡橙
            0xFFF3E5F5, // 淡紫
            0xFFFFFDE7, // 淡黄
            0xFFE0F7FA, // 淡青
            0xFFFAFAFA, // 浅灰
            0xFFEEEEEE  // 浅灰
    };

    public interface OnColorSelectedListener {
        /**
         * isTextColor is true for picks from the text grid and false for picks from the background
         * grid.
         */
        void onColorSelected(int color, boolean isTextColor);
    }

    public ColorPickerDialog(Context context, OnColorSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null parent because setView attaches it later, so the layout's root
        // layout params are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);

        GridView gridTextColors = view.findViewById(R.id.gridTextColors);
        GridView gridBgColors = view.findViewById(R.id.gridBgColors);

        // 设置文本颜色选择器
        ColorAdapter textAdapter = new ColorAdapter(TEXT_COLORS, true);
        gridTextColors.setAdapter(textAdapter);
        gridTextColors.setOnItemClickListener((parent, view1, position, id) -> {
            // The dialog is not dismissed here; the caller decides how to apply each pick.
            if (this.listener != null) {
                this.listener.onColorSelected(TEXT_COLORS[position], true);
            }
        });

        // 设置背景颜色选择器
        ColorAdapter bgAdapter = new ColorAdapter(BG_COLORS, false);
        gridBgColors.setAdapter(bgAdapter);
        gridBgColors.setOnItemClickListener((parent, view1, position, id) -> {
            if (this.listener != null) {
                this.listener.onColorSelected(BG_COLORS[position], false);
            }
        });

        // A null click listener still dismisses the dialog when the button is pressed.
        builder.setTitle("选择颜色")
                .setView(view)
                .setPositiveButton("关闭", null)
                .show();
    }

    private static class ColorAdapter extends BaseAdapter {
        private int[] colors;
        private boolean isTextColor;

        ColorAdapter(int[] colors, boolean isTextColor) {
            this.colors = colors;
            this.isTextColor = isTextColor;
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = new View(parent.getContext());
                // Width and height both come from color_swatch_size, so each swatch is square.
                int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.color_swatch_size);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
                convertView.setLayoutParams(params);
                convertView.setPadding(8, 8, 8, 8);
                holder = new ViewHolder();
                holder.colorView = convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int color = colors[position];
            // Set on every bind, which also replaces the bordered drawable that a recycled white
            // swatch may carry.
            holder.colorView.setBackgroundColor(color);

            // 为白色添加边框，使其在白色背景上可见
            if (isTextColor && color == Color.WHITE) {
                // Only the text grid can take this branch, because isTextColor is false for the
                // background grid.
                holder.colorView.setBackground(holder.colorView.getContext().getDrawable(android.R.drawable.editbox_background));
            }

            return convertView;
        }

        private static class ViewHolder {
            View colorView;
        }
    }
}
