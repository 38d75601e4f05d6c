/*
 * Drives the drop-down list of previously logged-in users: each row shows a Gateway's user name
 * beside a delete icon, and its background is the top, middle or bottom piece of the drop-down
 * frame depending on position. The count used for that choice is cached in the constructor and in
 * setData. The delete icon's tag carries the row position, so a tap on it can be mapped back to an
 * entry of tcpGateways_list.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

/**
 * 描述：已登录用户下拉列表适配器
 */
public class TcpLoginedUserAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Gateway> tcpGateways_list = null;
    private int count;
    private int itemHeight,itemWidth;
    public TcpLoginedUserAdapter(Context context, List<Gateway> tcpGateways_list) {
        this.tcpGateways_list = tcpGateways_list;
        count = tcpGateways_list.size();
        inflater = LayoutInflater.from(context);
        // A 1920x1080 screen gives 1080*61/640 = 102 high and 1920*497/960 = 994 wide after
        // truncation.
        itemHeight = ScreenPixel.SCREEN_HEIGHT * 61/640;
        itemWidth = ScreenPixel.SCREEN_WIDTH * 497/960;
    }

    @Override
    public int getCount() {
        return tcpGateways_list.size();
    }

    /**
     * Updates count together with the list so the background choice in getView matches the new
     * length.
     */
    public void setData(List<Gateway> tcpGateways_list) {
        this.tcpGateways_list = tcpGateways_list;
        count = tcpGateways_list.size();
    }

    @Override
    public Object getItem(int position) {
        return tcpGateways_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class LoginedViewHolder {
        private TextView textView;
        private ImageView imageView;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        LoginedViewHolder holder = null;
        if (convertview == null) {
            holder = new LoginedViewHolder();
            // Inflated with no parent, so the row size comes only from the layout params set next.
            convertview = inflater.inflate(R.layout.login_user_select_popu_item, null);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    itemWidth, itemHeight);
            convertview.setLayoutParams(param);
            holder.textView = (TextView) convertview
                    .findViewById(R.id.login_user_name_tv);
            holder.imageView = (ImageView) convertview.findViewById(R.id.login_user_delete_iv);
            convertview.setTag(holder);
        } else {
            holder = (LoginedViewHolder) convertview.getTag();
        }

        // With three users positions 0, 1 and 2 get the up, middle and down pieces; with two, 0 is
        // up and 1 is down; with a single user the only row is position 0 and takes the up piece.
        if (position == 0) {
            convertview
                    .setBackgroundResource(R.drawable.login_drop_up_n);
        } else if (position + 1 == count && count > 1) {
            convertview
                    .setBackgroundResource(R.drawable.login_drop_down_n);
        } else {
            convertview
                    .setBackgroundResource(R.drawable.login_drop_middle_n);
        }

        Gateway tcpGateways = tcpGateways_list.get(position);

        holder.textView.setText(tcpGateways.getUserName());
        // Rewritten on every bind so a recycled row's delete icon names its current position.
        holder.imageView.setTag(position);
        return convertview;
    }
}
