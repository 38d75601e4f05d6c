/*
 * Fills the shared banner in an activity's layout: the back-button text, the title text, and
 * whether the add button is hidden.
 */
package com.zalletor.rf.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalletor.rf.xuanhuakjactivitys.R;

public class BannerUtil {
	
	/**
	 * @category setBannerTitle
	 */
	public static void setBannerTitle(String back,String title,String add,Activity contex){
		// The activity's current layout must contain all three ids, or these lookups return null.
		Button banner_back_bt=(Button) contex.findViewById(R.id.banner_back_bt);
		TextView banner_title_tv=(TextView) contex.findViewById(R.id.banner_title_tv);
		ImageButton banner_add_ib=(ImageButton) contex.findViewById(R.id.banner_add_ib);
	
		// A null or empty argument leaves that view as laid out.
		if(back!=null&&!back.equals("")){
			banner_back_bt.setText(back);
		}
		if(title!=null&&!title.equals("")){
			banner_title_tv.setText(title);
		}
		// Any non-empty add value hides the button; INVISIBLE keeps its space in the layout.
		if(add!=null&&!add.equals("")){
			banner_add_ib.setVisibility(View.INVISIBLE);
		}
	}

}
