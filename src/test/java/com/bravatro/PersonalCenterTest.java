package com.bravatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PersonalCenterTest extends AppTestBase {

	@Test
	public void centreShowsTheAccountWithoutARealName() throws Exception {
		MainActivity centre = openCentre("13800000021");
		assertEquals("个人中心", text(centre, R.id.textview_title));
		assertEquals("13800000021", text(centre, R.id.name));
		click(centre, R.id.score_detail_layout);
		assertEquals("积分明细后续增加！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void modifyPersonalInfoShowsTheNewName() throws Exception {
		MainActivity centre = openCentre("13800000022");
		click(centre, R.id.modify_personal_info);
		main.pause().stop();
		ModifyPersonalInfoActivity activity = next(centre, ModifyPersonalInfoActivity.class).get();
		assertEquals("", text(activity, R.id.name));
		click(activity, R.id.done);
		assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.name, "张三");
		type(activity, R.id.email, "zhang@example.com");
		click(activity, R.id.done);
		waitForToast("修改成功！");
		assertTrue(activity.isFinishing());
		main.restart().start().resume();
		assertEquals("张三", text(centre, R.id.name));
		assertEquals("zhang@example.com",
				post("getMyInfo", "sid", VariableUtils.getStringValue(centre, VariableUtils.USER_ID)).getString("email"));
	}

	@Test
	public void modifyPasswordChecksTheOldOneAndReplacesIt() throws Exception {
		MainActivity centre = openCentre("13800000023");
		click(centre, R.id.modify_password_layout);
		ModifyPasswordActivity activity = next(centre, ModifyPasswordActivity.class).get();
		type(activity, R.id.ori_password, "wrong");
		type(activity, R.id.new_password, "newpass");
		type(activity, R.id.conf_password, "other");
		click(activity, R.id.done);
		assertEquals("两次输入的新密码不一致！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.conf_password, "newpass");
		click(activity, R.id.done);
		waitForToast("修改密码失败，原密码错误");
		assertFalse(activity.isFinishing());

		type(activity, R.id.ori_password, "secret");
		click(activity, R.id.done);
		waitForToast("修改密码成功！");
		assertTrue(activity.isFinishing());
		assertEquals(1, post("IFC_Login", "uname", "13800000023", "pwd", Utils.md5("newpass")).getInt("status"));
		assertEquals(0, post("IFC_Login", "uname", "13800000023", "pwd", Utils.md5("secret")).getInt("status"));
	}

	@Test
	public void logoutGoesBackToTheLoginScreenWithTheAccountFilledIn() throws Exception {
		MainActivity centre = openCentre("13800000024");
		click(centre, R.id.logout_btn);
		assertTrue(centre.isFinishing());
		login.restart().start().resume();
		assertFalse(login.get().isFinishing());
		assertEquals("13800000024", text(login.get(), R.id.user_name));
		assertEquals("", text(login.get(), R.id.password));
		assertFalse(VariableUtils.getBooleanValue(centre, VariableUtils.LOGIN));
	}
}
