/*
 * Presents scenes as grid cells, each a single TextView that shows the scene name over a
 * background picked from the scene's picture id. The scene number is stored as that TextView's tag
 * for whoever handles taps on it, and a SceneHolder cached in the cell's tag avoids repeated view
 * lookups.
 */
package com.zalletor.rf.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.utils.SceneUtil;
import com.zalletor.rf.xuanhuakjactivitys.R;

import java.util.List;

/**
 * 描述：场景适配器
 */
public class ScenesAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private static final String TAG = "ScenesAdapter";
	private List<Scene> scenes_list = null;

	private int itemW, itemH;

	public ScenesAdapter(Context context, List<Scene> scenes_list) {
		this.scenes_list = scenes_list;
		inflater = LayoutInflater.from(context);
		// Both sides use 220 units, so a 1920x1080 screen gives 440 wide and 371 high after
		// truncation.
		itemW = ScreenPixel.SCREEN_WIDTH * 220 / 960;
		itemH = ScreenPixel.SCREEN_HEIGHT * 220 / 640;

		Log.d(TAG, "itemW=" + itemW + ",itemH=" + itemH);
	}

	public void setData(List<Scene> scenes_list) {
		this.scenes_list = scenes_list;
	}

	@Override
	public int getCount() {
		return scenes_list.size();
	}

	@Override
	public Object getItem(int position) {
		return scenes_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class SceneHolder {
		private TextView scene_tv;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		SceneHolder sceneHolder = null;
		Scene scene = scenes_list.get(position);

		String sceneName = scene.getSceneName();

		if (convertview == null) {
			sceneHolder = new SceneHolder();
			// Inflated with no parent, so the cell size comes only from the layout params set
			// next.
			convertview = inflater.inflate(R.layout.scene_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					itemW, itemH);
			convertview.setLayoutParams(param);

			sceneHolder.scene_tv = (TextView) convertview
					.findViewById(R.id.scene_tv);
			convertview.setTag(sceneHolder);
		} else {
			sceneHolder = (SceneHolder) convertview.getTag();
		}

		sceneHolder.scene_tv.setText(sceneName);
		// The value returned for the scene's picId is used directly as a drawable resource id.
		sceneHolder.scene_tv.setBackgroundResource(SceneUtil.getScenePicId(scene
				.getPicId()));
		// Rewritten on every bind so a recycled cell reports the scene it now shows, not the one
		// it showed before.
		sceneHolder.scene_tv
				.setTag(scene.getSceneNo());

		return convertview;
	}

}
