package com.zalletor.rf.rooms;

import static com.zalletor.rf.rooms.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.bo.Scene;
import com.zalletor.rf.dao.SceneDao;
import com.zalletor.rf.xuanhuakjactivitys.SceneListActivity;
import com.zalletor.rf.xuanhuakjactivitys.SceneMoidfyActivity;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;


/** Scenes are listed, and one is renamed and given a new picture, against the gateway stand-in. One class a test: the app keeps its socket and its reply handler in statics, so a JVM logs in with one application only. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

	@Test
	public void sceneIsRenamedWithANewPicture() {
		Phone.freshGateway();
		Phone.loginLan();
		open(SceneListActivity.class);
		assertEquals(Arrays.asList("Home", "Away", "Sleep", "Wake up"), rows("scene_lv", R.id.sceneName_tv));
		act("row scene_lv 1", SceneMoidfyActivity.class);
		Phone.act("click addScene_ib");
		assertEquals("情景名和情景图片标识未改变", lastToast());
		Phone.act("type scene_name abcdefghijklmnopq");
		Phone.act("click addScene_ib");
		assertEquals("情景名称过长，大于16个字节", lastToast());
		Phone.act("type scene_name Away_now");
		Phone.act("click showRightScene_ib");
		// With the gateway gone the save fails; the same save is sent again once it is back.
		Phone.stopGateway();
		Phone.act("click addScene_ib");
		assertTrue(Phone.toasted(R.string.fail));
		Phone.freshGateway();
		act("click addScene_ib", SceneListActivity.class);
		assertEquals(Arrays.asList("Home", "Away_now", "Sleep", "Wake up"), rows("scene_lv", R.id.sceneName_tv));

		freshInstallLogin();
		Scene away = new SceneDao(RuntimeEnvironment.getApplication()).selSceneBySceneNo(2);
		assertEquals("Away_now", away.getSceneName().trim());
		assertEquals(3, away.getPicId());
	}
}
