/*
 * Supplies the socket grid with one fixed-size cell per DeviceInfo, all built from the single
 * socket_item layout. Views are cached in a SocketHolder kept as the cell's tag, so a recycled
 * cell is rebound without another findViewById pass. Binding writes the device name, stores the
 * row position as text in the content descriptions of the on and off controls, and gives those
 * controls the status ImageView as their tag, so their handlers can tell which socket was pressed
 * and which icon to change.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletor.rf.bo.DeviceInfo;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

public class SocketsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private static final String TAG = "LightsAdapter";
    private List<DeviceInfo> deviceInfos_list=null;
    private int itemW, itemH;

    public SocketsAdapter(Context context, List<DeviceInfo> deviceInfos_list) {
        this.deviceInfos_list = deviceInfos_list;
        inflater = LayoutInflater.from(context);
        // Same cell size as the light and lock grids: on a 1920x1080 screen, 604 by 467 pixels
        // after integer truncation.
        itemW = ScreenPixel.SCREEN_WIDTH * 302 / 960;
        itemH = ScreenPixel.SCREEN_HEIGHT * 277 / 640;
        Log.d(TAG, "itemW=" + itemW + ",itemH=" + itemH);
    }

    /**
     * Only swaps the list reference; notifyDataSetChanged still has to be called for the grid to
     * redraw.
     */
    public void setData(List<DeviceInfo> deviceInfos_list) {
        this.deviceInfos_list = deviceInfos_list;
    }
    @Override
    public int getCount() {
        return deviceInfos_list.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceInfos_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    // 插座的holder类
    private class SocketHolder {
        private ImageView socketStatus_iv;
        private TextView socketName_tv;
        private TextView socketOn_tv;
        private TextView socketOff_tv;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        SocketHolder socketHolder = null;
        // Fetched before any view work, so a position past the list end throws
        // IndexOutOfBoundsException here.
        DeviceInfo deviceInfo = deviceInfos_list.get(position);
        String lightName = deviceInfo.getDeviceName();
        Log.d(TAG, "deviceInfo=" + deviceInfo + ",position="
                + position);

        if (convertview == null) {
                socketHolder = new SocketHolder();
                // Inflated with no parent, so the fixed cell size is applied through the layout
                // params set next.
                convertview = inflater.inflate(R.layout.socket_item, null);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                        itemW, itemH);
                convertview.setLayoutParams(param);
                socketHolder.socketStatus_iv = (ImageView) convertview
                        .findViewById(R.id.socketStatus_iv);
                socketHolder.socketName_tv = (TextView) convertview
                        .findViewById(R.id.socketName_tv);
                socketHolder.socketOn_tv = (TextView) convertview
                        .findViewById(R.id.socketOn_tv);
                socketHolder.socketOff_tv = (TextView) convertview
                        .findViewById(R.id.socketOff_tv);

                convertview.setTag(socketHolder);
        } else {
                socketHolder = (SocketHolder) convertview.getTag();
        }
            // Every value is rewritten on bind because a recycled cell still holds another
            // socket's name and descriptions.
            socketHolder.socketName_tv.setText(lightName);
            // Stored as a string, e.g. "0" for the first cell, for the on and off handlers to read
            // back the row.
            socketHolder.socketOn_tv
                    .setContentDescription((position) + "");
            socketHolder.socketOff_tv
                    .setContentDescription((position) + "");
            // Both controls point to the same status icon of this cell, so either handler can
            // update it directly.
            socketHolder.socketOn_tv.setTag(socketHolder.socketStatus_iv);
            socketHolder.socketOff_tv.setTag(socketHolder.socketStatus_iv);
        return convertview;
    }

}
