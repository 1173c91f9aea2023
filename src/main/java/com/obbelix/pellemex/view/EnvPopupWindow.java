/*
 * Popup list for choosing one of three fixed environment labels, 90 dp wide (scaled by the
 * AppConfig density) on a transparent background. Tapping a row dismisses the popup if it is
 * showing and then reports the row's position to the listener given to the constructor. The inner
 * EnvAdapter draws rows with a view holder and gives the row at its selected index a distinct
 * color; setSelectedIndex changes that row and redraws the list. Dismissing the popup re-enables
 * the anchor view passed to the constructor.
 */
package com.obbelix.pellemex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹框控制器
 */
public class EnvPopupWindow extends PopupWindow {

    private EnvAdapter adapter;
    private OnItemSelectListener listener;

    public EnvPopupWindow(Context context, final View anchor, OnItemSelectListener listener) {
        // The context must be an Activity; any other Context fails here with a ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View contentView = inflater.inflate(R.layout.pop_window, null, false);
        AppConfig appConfig = AppConfig.getInstance();
        setWidth((int)(90 * appConfig.getDensity()));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(contentView);

        // With neither outside touch nor focus, touches outside the popup reach the views below
        // and do not close it; it closes through a row tap or an explicit dismiss.
        setOutsideTouchable(false);
        setFocusable(false);

        this.listener = listener;

        // A row's position in this list is the index passed to onItemSelected: 0 for the first
        // label, 1 for the second, 2 for the third.
        List<String> items = new ArrayList<>();
        items.add("test 环境");
        items.add("pd 环境");
        items.add("rd 环境");

        // 设置弹出窗体的背景
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // dismiss calls this listener, so the anchor is enabled again on every close, including
        // the one triggered by a row tap.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                anchor.setEnabled(true);
            }
        });

        ListView list = (ListView) contentView.findViewById(R.id.pop_listview);
        adapter = new EnvAdapter(items, context);
        list.setAdapter(adapter);
        //去掉listview中的分割线
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if (isShowing()){
                    dismiss();
                }

              // Runs whether or not the popup was showing. When it was showing, dismiss has
              // already run, so the anchor is enabled again by this point.
              EnvPopupWindow.this.listener.onItemSelected(position);
            }
        });
    }

    /**
     * Holds the row's TextView in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder{
        TextView label;
    }

    public class EnvAdapter extends BaseAdapter {
        private List<String> items;
        private Context context;

        /**
         * Starts at 0, so the first row is highlighted until setSelectedIndex is called; an index
         * outside 0 to 2 highlights no row.
         */
        private int selectedIndex;

        public EnvAdapter(List<String> items, Context context) {
            this.items = items;
            this.context = context;
        }

        /**
         * Only stores the index; the list redraws only after notifyDataSetChanged, which
         * setSelectedIndex calls next.
         */
        public void setSelectedPosition(int position){
            selectedIndex = position;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if(convertView == null){
                view = LayoutInflater.from(context).inflate(R.layout.item_popwindow, null);
                holder = new ViewHolder();
                holder.label = (TextView)view.findViewById(R.id.item_pop_tv);
                view.setTag(holder);
            }else{
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.label.setText(items.get(position));
            // Both branches set a color because a recycled row may still carry the highlight from
            // the position it showed before.
            if (position == selectedIndex){
                holder.label.setTextColor(context.getResources().getColor(R.color.red_btn_bg));
            }else {
                holder.label.setTextColor(context.getResources().getColor(R.color.white));
            }

            return view;
        }
    }

    public void setSelectedIndex(int selectedIndex){
        if (adapter != null){
            adapter.setSelectedPosition(selectedIndex);
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(int index);
    }

}
