/*
 * Supplies the lock grid with one fixed-size cell per DeviceInfo, all built from the single
 * lock_item layout. Views are cached in a LockHolder kept as the cell's tag, so a recycled cell is
 * rebound without another findViewById pass. Binding writes the device name, stores the row
 * position as text in the content descriptions of the on and off controls, and gives those
 * controls the status ImageView as their tag, so their handlers can tell which lock was pressed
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

public class LockAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private static final String TAG = "LockAdapter";
    private List<DeviceInfo> deviceInfos_list=null;
    private int itemW, itemH;

    public LockAdapter(Context context, List<DeviceInfo> deviceInfos_list) {
        this.deviceInfos_list = deviceInfos_list;
        inflater = LayoutInflater.from(context);
        // Truncating integer math on a 960x640 reference: a 1920x1080 screen gives 604 by 467
        // pixels.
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

    private class LockHolder {
        private ImageView lockStatus_iv;
        private TextView lockName_tv;
        private TextView lockOn_tv;
        private TextView lockOff_tv;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        LockHolder lockHolder = null;
        // Fetched before any view work, so a position past the list end throws
        // IndexOutOfBoundsException here.
        DeviceInfo deviceInfo = deviceInfos_list.get(position);
        String lockName = deviceInfo.getDeviceName();
        Log.d(TAG, "deviceInfo=" + deviceInfo + ",position="
                + position);

        if (convertview == null) {
            lockHolder = new LockHolder();
            // Inflated with no parent, so the fixed cell size is applied through the
            // AbsListView.LayoutParams below.
            convertview = inflater.inflate(R.layout.lock_item, null);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    itemW, itemH);
            convertview.setLayoutParams(param);
            lockHolder.lockStatus_iv = (ImageView) convertview
                    .findViewById(R.id.lockStatus_iv);
            lockHolder.lockName_tv = (TextView) convertview
                    .findViewById(R.id.lockName_tv);
            lockHolder.lockOn_tv = (TextView) convertview
                    .findViewById(R.id.lockOn_tv);
            lockHolder.lockOff_tv = (TextView) convertview
                    .findViewById(R.id.lockOff_tv);

            convertview.setTag(lockHolder);
        } else {
            lockHolder = (LockHolder) convertview.getTag();
        }
        // Name, descriptions and tags are rewritten on every bind because a recycled cell still
        // holds another lock's values.
        lockHolder.lockName_tv.setText(lockName);
        lockHolder.lockOn_tv
                .setContentDescription((position) + "");
        lockHolder.lockOff_tv
                .setContentDescription((position) + "");
        lockHolder.lockOn_tv.setTag(lockHolder.lockStatus_iv);
        lockHolder.lockOff_tv.setTag(lockHolder.lockStatus_iv);
        return convertview;
    }

}
