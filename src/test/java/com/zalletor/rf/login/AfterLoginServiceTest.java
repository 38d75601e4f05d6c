package com.zalletor.rf.login;

import static com.zalletor.rf.login.Login.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalletor.rf.Phone;
import com.zalletor.rf.core.CmdManage;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.mina.SocketType;
import com.zalletor.rf.xuanhuakjactivitys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Job f: after a login, the gateway clock check, the heartbeat and re-login on a network change; the service's end. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginServiceTest {

	@Test
	public void clockCheckHeartbeatAndNetworkChange() throws Exception {
		Phone.freshGateway("user1:pass1");
		// The gateway's clock is set 10 minutes behind.
		byte[] cs = CmdManage.getClockSynchronizationCmd((int) (System.currentTimeMillis() / 1000 + 2208988800L - 600));
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(cs, cs.length, InetAddress.getByName("10.86.0.2"), 8086));
		}
		// Adding 2208988800 turns Unix seconds into seconds since 1900, and minus 600 gives the
		// ten-minute lag; the regex accepts -600 or -601 in case a second passes.
		assertTrue(Phone.waitFor(() -> standIn().matches("(?s).*clock set, offset now -60[01] s.*"), 5000));
		// Threads alive before login are kept so the loop below can pick out the heartbeat thread
		// that the login starts.
		java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		Phone.loginLan();
		AlertDialog clock = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("clock prompt", clock != null && clock.isShowing());
		assertEquals(text(R.string.clock_synchronization), Shadows.shadowOf(clock).getTitle().toString());
		clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the prompt must bring the offset to within one second either way.
		assertTrue("now sends cs", Phone.waitFor(() -> standIn().matches("(?s).*clock set, offset now -?[01] s.*"), 5000));

		// The heartbeat thread runs (and, with it, the network watch).
		Thread beat = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MinaService.HeartbeetThread && !earlier.contains(t)) {
				beat = t;
			}
		}
		assertNotNull("heartbeat thread after login", beat);

		Phone.net("mobile");
		assertTrue("logs in over the relay", Phone.waitFor(() -> standIn().contains("remote login as 'user1' accepted"), 15000));
		assertEquals(SocketType.TCP, MinaService.getSocketType());
		Phone.idle(6000);
		// Six seconds later the count is still one, so the relay's reply stopped the service from
		// trying the login again.
		assertEquals("the reply reached the service: no second login", 1, count(standIn(), "remote login as 'user1' accepted"));

		Phone.net("wifi");
		assertTrue(Phone.waitFor(() -> standIn().contains("-> 686400127167"), 10000));
		Phone.idle(7000);
		// After seven more seconds the socket type is still UDP, so no fallback to the relay
		// follows a LAN answer.
		assertEquals("stays on the LAN once the gateway answers", SocketType.UDP, MinaService.getSocketType());

		// An interrupt cuts the heartbeat's 3-minute sleep short, and the reply reaches the service.
		beat.interrupt();
		assertTrue(Phone.waitFor(() -> standIn().contains("-> 6864000868620000"), 5000));
		assertTrue(Phone.waitFor(() -> ShadowLog.getLogsForTag(MinaService.TAG).stream().anyMatch(l -> l.msg.contains("返回心跳包处理结果-成功")), 5000));

		// Each UDP send closes its socket again.
		int fds = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			assertEquals(0, MinaService.send(CmdManage.getHeartBeetCmd()));
		}
		assertTrue(new File("/proc/self/fd").list().length < fds + 50);

		// The destroyed service lets its heartbeat thread go.
		Thread let = beat;
		Application app = RuntimeEnvironment.getApplication();
		app.stopService(new Intent(app, MinaService.class));
		assertTrue(Phone.waitFor(() -> !let.isAlive(), 5000));
	}
}
