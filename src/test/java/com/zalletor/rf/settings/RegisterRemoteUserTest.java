package com.zalletor.rf.settings;

import static org.junit.Assert.assertTrue;

import com.zalletor.rf.Phone;
import com.zalletor.rf.application.ZalletorApplication;
import com.zalletor.rf.bo.Gateway;
import com.zalletor.rf.mina.MinaService;
import com.zalletor.rf.xuanhuakjactivitys.R;
import com.zalletor.rf.xuanhuakjactivitys.RegisterRemoteUserActivity;
import com.zalletor.rf.xuanhuakjactivitys.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registering a remote user over the LAN (ur): the input checks, a failed send, a taken name, then
 * success back in Settings, a remote login with the new account, and the refusal over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterRemoteUserTest {

	static void register(String name, String pwd2, String email) {
		Phone.act("type reg_name_et " + name);
		Phone.act("type reg_pwd1_et secret1");
		Phone.act("type reg_pwd2_et " + pwd2);
		Phone.act("type reg_email_et " + email);
		Phone.act("click register_btn");
	}

	@Test
	public void registerRemoteUserThenLogInWithIt() {
		Phone.freshGateway("taken1:secret1");
		Phone.loginLan();
		Screens.settings();
		Screens.row(5);
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof RegisterRemoteUserActivity, 10000));

		register("alice1", "secret2", "alice@example.com");
		assertTrue(Phone.toasted(R.string.pwd_notSame_error));
		assertTrue(Screens.nothingOver());
		register("alice1", "secret1", "alice.with.a.much.longer.name.than.fits@mail.example.com");
		assertTrue(Phone.toasted(R.string.email_tooLong_error));
		assertTrue(Screens.nothingOver());

		// A send that fails (no gateway address to send to) closes the progress popup and says so.
		ZalletorApplication app = ZalletorApplication.getInstance();
		Gateway gateway = app.getCurrentGateway();
		String host = MinaService.udpHost;
		app.setCurrentGateway(null);
		MinaService.udpHost = "";
		register("alice1", "secret1", "alice@example.com");
		assertTrue(Phone.toasted(R.string.sendCmd_fail));
		assertTrue(Phone.waitFor(Screens::nothingOver, 5000));
		app.setCurrentGateway(gateway);
		MinaService.udpHost = host;

		register("taken1", "secret1", "alice@example.com");
		assertTrue(Phone.toasted(R.string.registered_error));
		assertTrue(Screens.nothingOver());
		register("alice1", "secret1", "alice@example.com");
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof SettingsActivity, 10000));
		assertTrue(Phone.toasted(R.string.register_success));

		assertTrue(Screens.remoteLogin("alice1", "secret1"));
		Screens.settings();
		Screens.row(5);
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof RegisterRemoteUserActivity, 10000));
		register("bobby1", "secret1", "bob@example.com");
		assertTrue(Phone.toasted(R.string.register_tcp_error));
	}
}
