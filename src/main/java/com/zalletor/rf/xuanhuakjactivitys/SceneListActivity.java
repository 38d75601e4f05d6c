/*
 * Lists the stored scenes in a styled ListView and opens SceneMoidfyActivity for a tapped scene,
 * passing the Scene as the extra "scene". initObject builds the DAO, the first adapter and the
 * listeners once; onResume then reloads the scenes and replaces the adapter, so edits made on the
 * modify screen show on return. The click listener reads the activity's scenes_list, which
 * onResume reassigns together with the adapter so positions stay aligned.
 */
package com.zalletor.rf.xuanhuakjactivitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.constat.ScreenPixel;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.utils.SceneUtil;

import java.util.List;

public class SceneListActivity extends Activity {
	private ListView scene_lv;
	private SceneAdapter scenesAdapter;
	private List<Scene> scenes_list;
	private SceneDao sceneDao;
	private Context context;
	private ImageButton banner_add_ib;
	private TextView banner_title_tv;
	private String TAG = "ScreenListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_manage);
		// 初始化对象
		initObject();

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		//先初始化，清空数据
		scenes_list.clear();
		// clear() also empties the list the old adapter holds, since both share one List object.
		scenes_list=null;
		scenesAdapter = null;
		
		// On first start onCreate has just loaded the same data, so the scenes are read twice.
		scenes_list = sceneDao.selAllScene();
		scenesAdapter = new SceneAdapter(context, scenes_list);
		scene_lv.setAdapter(scenesAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResource();
	}

	/**
	 * 初始化对象
	 */
	private void initObject() {
		context = this;

		sceneDao = new SceneDao(context);
		scenes_list = sceneDao.selAllScene();
		scenesAdapter = new SceneAdapter(context, scenes_list);

		scene_lv = (ListView) findViewById(R.id.scene_lv);
		banner_add_ib = (ImageButton) findViewById(R.id.banner_add_ib);
		// INVISIBLE keeps the button's space in the banner while hiding it.
		banner_add_ib.setVisibility(View.INVISIBLE);
		banner_title_tv = (TextView) findViewById(R.id.banner_title_tv);
		banner_title_tv.setText(context.getString(R.string.scene));

		scene_lv.setAdapter(scenesAdapter);
		// A tap or keypad confirm opens the edit screen for that position; focus selection does not.
		scene_lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// 修改情景的名称
				System.out.println("是否单击了listveiw的项1111");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		scene_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("是否单击了listveiw的项2222");
				Intent intent = new Intent(context, SceneMoidfyActivity.class);
				// position indexes scenes_list directly, which matches because the adapter shows
				// this same list.
				Scene scene = scenes_list.get(position);
				intent.putExtra("scene", scene);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Only the banner back button finishes the screen; other views are ignored.
	 */
	public void back(View view) {
		switch (view.getId()) {
		case R.id.banner_back_bt:
			SceneListActivity.this.finish();
			break;
		}
	}

	private void releaseResource() {

	}

	// 数据适配器
	public class SceneAdapter extends BaseAdapter {
		private Context context;
		private List<Scene> scenes_list;
		private LayoutInflater inflater;
		private int itemWidth, itemHeight;
		/**
		 * size is set in the constructor and setData and only picks the bottom background;
		 * getCount reads the live list size.
		 */
		private int size = 0;

		public SceneAdapter(Context context, List<Scene> scenes_list) {
			this.context = context;
			this.scenes_list = scenes_list;
			size = scenes_list.size();
			inflater = LayoutInflater.from(context);
			// Rows scale an 874x84 cell from a 960x640 reference; a 1920x1280 screen gives
			// 1748x168 pixels.
			itemWidth = ScreenPixel.SCREEN_WIDTH * 874 / 960;
			itemHeight = ScreenPixel.SCREEN_HEIGHT * 84 / 640;
		}

		/**
		 * Swaps the list without calling notifyDataSetChanged.
		 */
		public void setData(List<Scene> scenes_list) {
			this.scenes_list = scenes_list;
			size = scenes_list.size();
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
			// The position doubles as the id, so ids shift when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; its children are cached in
			// a ViewHolder on the tag so reused rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.scenes_item, null);
				
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						itemWidth, itemHeight);
				convertView.setLayoutParams(param);
				
				holder.scenePic_iv = (ImageView) convertView.findViewById(R.id.scenePic_iv);
				holder.sceneName_tv = (TextView) convertView.findViewById(R.id.sceneName_tv);
				holder.editorPic_iv = (ImageView) convertView.findViewById(R.id.edit_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 根据位置给背景图片赋值
			if (position == 0) {
				// First row gets the top shape, the last the bottom and the rest the middle; 3
				// scenes give top, middle, bottom, and a single scene gets top because position 0
				// is tested first.
				convertView
						.setBackgroundResource(R.drawable.setting_top_item_selector);
			} else if (position == (size - 1)) {
				convertView
						.setBackgroundResource(R.drawable.setting_down_item_selector);
			} else {
				convertView
						.setBackgroundResource(R.drawable.setting_middle_item_selector);
			}

			Scene screenInfo = scenes_list.get(position);
			System.out.println("依次打印对应的情景图片id："
					+ screenInfo.getPicId());
			int id = screenInfo.getPicId();// 0代表图片id不存在，1--8真实的图片id
			// Picture ids 1 to 8 map through SceneUtil; any other id, 0 included, clears the
			// background.
			if (id>=1 && id <=8) {
				holder.scenePic_iv.setBackgroundResource(SceneUtil
						.getScenePicIdByscenePicId(screenInfo.getPicId()));// 获取当前组的情景图片id
			} else {
				holder.scenePic_iv.setBackgroundResource(0);
			}
			holder.sceneName_tv.setText(screenInfo.getSceneName().trim());// 获取情景名称，去掉左右的空格
			holder.editorPic_iv.setImageResource(R.drawable.edit_icon);

			return convertView;
		}

		/**
		 * Holds the three child views found once per inflated row.
		 */
		private class ViewHolder {
			private ImageView scenePic_iv;
			private TextView sceneName_tv;
			private ImageView editorPic_iv;
		}

	}



}
