/*
 * Drives login, registration and password recovery through their screens against the in-process
 * server from AppTestBase. Each test checks the toasts shown, the screens opened and the account
 * state the server ends with. Every test uses its own mobile number, so no test depends on
 * another's account.
 */
package com.bravatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void logInStoresTheAccountAndOpensTheMainScreen() throws Exception {
		register("13800000001", "secret");
		// The login response's sampleId is passed as sid to ModifyMyInfo, giving the account a
		// real name and e-mail that the login screen should then store.
		post("ModifyMyInfo", "sid", post("IFC_Login", "uname", "13800000001", "pwd", Utils.md5("secret"))
				.getString("sampleId"), "realname", "王五", "email", "w@example.com");

		MainActivity main = logIn("13800000001", "secret").get();
		assertEquals("13800000001", VariableUtils.getStringValue(main, VariableUtils.ACCOUNT));
		assertEquals("王五", VariableUtils.getStringValue(main, VariableUtils.REAL_NAME));
		assertEquals("w@example.com", VariableUtils.getStringValue(main, VariableUtils.EMAIL));
		// Only non-empty is checked, since the server chooses the id.
		assertFalse(VariableUtils.getStringValue(main, VariableUtils.USER_ID).isEmpty());
	}

	@Test
	public void logInProblemsAreToldByToasts() throws Exception {
		// Stopping the server makes the third attempt fail on the network. The two empty-field
		// checks before it happen before any request is sent, so their toasts can be read at once.
		server.stop();
		LoginActivity activity = launch();
		click(activity, R.id.login_btn);
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.user_name, "13800000002");
		click(activity, R.id.login_btn);
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.password, "wrong");
		click(activity, R.id.login_btn);
		// Waits because the network failure is reported from a background thread.
		waitForToast("请检查网络！");

		// A fresh server also repoints Utils.HTTP_ADDRESS. The password field still holds "wrong"
		// while the account is registered with "secret", so the retry is refused.
		startServer(1, null);
		register("13800000002", "secret");
		click(activity, R.id.login_btn);
		waitForToast("用户名或密码错误");
		// A refused login must open no screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void registerWithAnSmsCode() throws Exception {
		LoginActivity login = launch();
		click(login, R.id.reg_btn);
		RegisterActivity activity = next(login, RegisterActivity.class).get();
		assertEquals("注册", text(activity, R.id.textview_title));

		type(activity, R.id.mobile_number, "13800000003");
		click(activity, R.id.get_verify_code_btn);
		waitForToast("验证码发送成功！");
		// The code is taken from the SMS the server recorded for this number, as a user would read
		// it.
		type(activity, R.id.verify_code, smsCode(server.lastSms("13800000003")));
		type(activity, R.id.password, "secret");
		type(activity, R.id.conf_password, "secret");
		click(activity, R.id.register_btn);
		waitForToast("注册成功！");
		assertTrue(activity.isFinishing());
		// Logging in through the API with status 1 proves the account exists with this password.
		assertEquals(1, post("IFC_Login", "uname", "13800000003", "pwd", Utils.md5("secret")).getInt("status"));
	}

	@Test
	public void registerFormIsCheckedAndServerRefusalsAreShown() throws Exception {
		LoginActivity login = launch();
		click(login, R.id.reg_btn);
		RegisterActivity activity = next(login, RegisterActivity.class).get();
		click(activity, R.id.register_btn);
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.mobile_number, "13800000004");
		type(activity, R.id.verify_code, "123456");
		type(activity, R.id.password, "secret");
		click(activity, R.id.register_btn);
		// The fields are checked in order, so with mobile, code and password filled, the missing
		// confirmation is reported next.
		assertEquals("请输入确认密码！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.conf_password, "other");
		click(activity, R.id.register_btn);
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.conf_password, "secret");
		click(activity, R.id.register_btn);
		// No SMS was requested for this number, so "123456" cannot match and the server refuses.
		waitForToast("注册失败，验证码错误");
		assertFalse(activity.isFinishing());

		type(activity, R.id.mobile_number, "12");
		click(activity, R.id.get_verify_code_btn);
		// A two-digit number is rejected when a code is requested; the test waits because the
		// answer arrives asynchronously.
		waitForToast("手机号码格式不正确");
	}

	@Test
	public void findBackSendsANewPasswordBySms() throws Exception {
		register("13800000005", "forgotten");
		LoginActivity login = launch();
		click(login, R.id.forget_password);
		FindBackActivity activity = next(login, FindBackActivity.class).get();

		click(activity, R.id.ok_btn);
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.mobile_number, "13800000005");
		click(activity, R.id.get_verify_code_btn);
		waitForToast("验证码发送成功！");
		String code = smsCode(server.lastSms("13800000005"));
		// Appending a digit makes a seven-digit code that cannot match.
		type(activity, R.id.verify_code, code + "0");
		click(activity, R.id.ok_btn);
		waitForToast("重设密码失败，验证码错误");
		type(activity, R.id.verify_code, code);
		click(activity, R.id.ok_btn);
		waitForToast("重设密码成功，新密码已经发送至您的手机！");
		assertTrue(activity.isFinishing());

		// The new password arrives as the latest SMS and smsCode takes its first six-digit run.
		// The old password must then fail with status 0.
		String password = smsCode(server.lastSms("13800000005"));
		assertEquals(1, post("IFC_Login", "uname", "13800000005", "pwd", Utils.md5(password)).getInt("status"));
		assertEquals(0, post("IFC_Login", "uname", "13800000005", "pwd", Utils.md5("forgotten")).getInt("status"));
	}

	@Test
	public void findBackForAnUnknownNumberFails() throws Exception {
		LoginActivity login = launch();
		click(login, R.id.forget_password);
		FindBackActivity activity = next(login, FindBackActivity.class).get();
		// This number was never registered and no code was requested, so the server answers that
		// the user does not exist.
		type(activity, R.id.mobile_number, "13800000006");
		type(activity, R.id.verify_code, "123456");
		click(activity, R.id.ok_btn);
		waitForToast("重设密码失败，该用户不存在");
		assertFalse(activity.isFinishing());
	}
}
