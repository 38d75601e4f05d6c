/*
 * Translates scene IDs 1 to 8 into drawable resource IDs in several variants: 84 px icons, 120 px
 * selector images in pressed or normal state, and full-size images. Each method is a plain switch
 * with its own fallback for IDs outside 1-8: the input unchanged, -1, or 0. Callers must therefore
 * check results per method.
 */
package com.zalletor.rf.utils;

import com.zalletor.rf.xuanhuakjactivitys.R;

/**
 * 情景模式图片获取的方法类
 * @category SceneUtil
 */
public class SceneUtil {
/**
 * 通过情景模式ID获得情景模式图片ID（84*84）
 * @param int 情景模式ID(1~8)
 * @return 情景模式图片ID（84*84），ID不在1~8时原样返回
 */
public static int getScenePicIdByscenePicId(int scenePicId){
	// The parameter doubles as the result, so an ID with no case falls through untouched.
	switch(scenePicId){
	case 1:
		scenePicId=R.drawable.c_gohome84;
		break;
	case 2:
		scenePicId=R.drawable.c_leave_home84;
		break;
	case 3:
		scenePicId=R.drawable.c_meetting84;
		break;
	case 4:
		scenePicId=R.drawable.c_eat84;
		break;
	case 5:
		scenePicId=R.drawable.c_rest84;
		break;
	case 6:
		scenePicId=R.drawable.c_read84;
		break;
	case 7:
		scenePicId=R.drawable.c_receive_visitor84;
		break;
	case 8:
		scenePicId=R.drawable.c_go_up84;
		break;
	}
	return scenePicId;
}
/**
 * 通过情景模式ID获得情景模式图片ID（选中背景为蓝色的（120*120）/非选中背景为灰色的（120*120））
 * @category getSceneSelectorIdByScenePicId
 * @param int 情景模式ID(1~8)
 * @param boolean 是否是点击后
 * @return 情景模式图片ID（120*120）
 */
public static int getSceneSelectorIdByScenePicId(int scenePicId,boolean iSrRefresh){
	// -1 remains when the ID matches no case in the chosen branch.
	int selectorScenePicId=-1;
	// true picks the pressed _p image and false the normal _n one, so scene 3 with true gives
	// c_meetting_120_p.
	if(iSrRefresh){//点击后
		switch(scenePicId){
		case 1:
			selectorScenePicId=R.drawable.c_gohome120_p;
			break;
		case 2:
			selectorScenePicId=R.drawable.c_leave_home_120_p;
			break;
		case 3:
			selectorScenePicId=R.drawable.c_meetting_120_p;
			break;
		case 4:
			selectorScenePicId=R.drawable.c_eat_120_p;
			break;
		case 5:
			selectorScenePicId=R.drawable.c_rest_120_p;
			break;
		case 6:
			selectorScenePicId=R.drawable.c_read_120_p;
			break;
		case 7:
			selectorScenePicId=R.drawable.c_receive_visitor_120_p;
			break;
		case 8:
			selectorScenePicId=R.drawable.c_go_up_120_p;
			break;
		}
	
	}else{//点击前
		switch(scenePicId){
		case 1:
			selectorScenePicId=R.drawable.c_gohome120_n;
			break;
		case 2:
			selectorScenePicId=R.drawable.c_leave_home_120_n;
			break;
		case 3:
			selectorScenePicId=R.drawable.c_meetting_120_n;
			break;
		case 4:
			selectorScenePicId=R.drawable.c_eat_120_n;
			break;
		case 5:
			selectorScenePicId=R.drawable.c_rest_120_n;
			break;
		case 6:
			selectorScenePicId=R.drawable.c_read_120_n;
			break;
		case 7:
			selectorScenePicId=R.drawable.c_receive_visitor_120_n;
			break;
		case 8:
			selectorScenePicId=R.drawable.c_go_up_120_n;
			break;
		}
	}
	return selectorScenePicId;
}
/**
 * 通过情景模式ID获得选中状态的情景模式图片ID（120*120）
 * @category getSceneIdByScenePic120Id
 * @param int 情景模式ID(1~8)
 * @return 情景模式图片ID（120*120），未知ID返回-1
 */
public static int getSceneIdByScenePic120Id(int scenePicId){
	// Gives the same result as the pressed branch of getSceneSelectorIdByScenePicId, so scene 5
	// gives c_rest_120_p and any other ID gives -1.
	int sceneId=-1;
	switch(scenePicId){
	case 1:
		sceneId=R.drawable.c_gohome120_p;
		break;
	case 2:
		sceneId=R.drawable.c_leave_home_120_p;
		break;
	case 3:
		sceneId=R.drawable.c_meetting_120_p;
		break;
	case 4:
		sceneId=R.drawable.c_eat_120_p;
		break;
	case 5:
		sceneId=R.drawable.c_rest_120_p;
		break;
	case 6:
		sceneId=R.drawable.c_read_120_p;
		break;
	case 7:
		sceneId=R.drawable.c_receive_visitor_120_p;
		break;
	case 8:
		sceneId=R.drawable.c_go_up_120_p;
		break;
	
	}
	return sceneId;
}
/**
 * 设置情景模式图片
 * @category getScenePicId
 * @param int scenePic
 * @return 情景模式图片的资源ID int Srenpic
 */
public static int getScenePicId(int scenePic){
	// 0 is the fallback here. Android never assigns 0 as a resource ID, so it marks an unknown
	// scene.
	int Srenpic=0;
	switch (scenePic) {
	case 1:
		Srenpic=R.drawable.c_gohome;
		break;
	case 2:
		Srenpic=R.drawable.c_leave_home;
		break;
	case 3:
		Srenpic=R.drawable.c_meetting;
		break;
	case 4:
		Srenpic=R.drawable.c_eat;
		break;
	case 5:
		Srenpic=R.drawable.c_rest;
		break;
	case 6:
		Srenpic=R.drawable.c_read;
		break;
	case 7:
		Srenpic=R.drawable.c_receive_visitor;
		break;
	case 8:
		Srenpic=R.drawable.c_go_up;
		break;
	}
	return Srenpic;
}
	}
