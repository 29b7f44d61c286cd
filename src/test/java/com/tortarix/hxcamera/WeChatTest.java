/*
 * Covers WeChat sharing in both directions. ShowPics starts WXEntryActivity with a trip, and that
 * screen sends a SendMessageToWX request to the WeChat package. WXEntryActivity also handles a
 * ShowMessageFromWX request by saving the shared name and opening ShowPics. Whether WeChat counts
 * as installed, and so whether moments is offered, depends on the package installWeChat registers
 * with the shadow package manager. Sent requests are recovered by reading the started intent's
 * extras back into a Req with fromBundle.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tortarix.common.AppState;
import com.tortarix.hxcamera.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sharing a trip to WeChat and receiving one, through ShowPics and WXEntryActivity. */
public class WeChatTest extends AppTestBase {
	/**
	 * The header carries upload time 1700000000 and flag 1, which lets the share menu go straight
	 * to WXEntryActivity without an upload prompt.
	 */
	static final String TRIP = "西湖|0|0|1700000000|1\n|a.jpg||1|1|0|0|0";

	/** The WeChat app, the host, as the SDK finds it installed. */
	void installWeChat() {
		// The SDK looks for this package, its signature and the version meta-data; the moments
		// test shows the button is hidden until it is registered.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[] {new Signature("01")};
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = wechat.packageName;
		wechat.applicationInfo.metaData = new Bundle();
		wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x21020001);
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	WXEntryActivity openShareScreen(String trip) throws Exception {
		// A 300 by 200 picture lets the friend test check that the thumbnail is halved to 150 by
		// 100.
		writePicture(AppState.picDir, "a.jpg", 300, 200);
		writeFile(AppState.cameraNavPath, "西湖_1.nav", trip);
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		pics.findViewById(R.id.btn_title_makenav).performClick();
		clickMenu(pics.cameraMenu, "分享");
		// The share intent is taken off the shadow's list and the screen is built from it by hand.
		Intent share = shadowOf(pics).getNextStartedActivity();
		return Robolectric.buildActivity(WXEntryActivity.class, share).setup().get();
	}

	/**
	 * The intent must target the WeChat package; its extras rebuild the request exactly as WeChat
	 * would read it.
	 */
	SendMessageToWX.Req sent(WXEntryActivity wx) {
		Intent intent = shadowOf(wx).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.fromBundle(intent.getExtras());
		return req;
	}

	@Test
	public void sharingAsksForAnUploadFirst() throws Exception {
		// Retain days of 3 with nothing uploaded asks for an upload first, and accepting while
		// offline only shows a toast.
		ShareUtils.retainDays = 3;
		writeFile(AppState.cameraNavPath, "西湖_1.nav", "西湖|0|0|0|0\n|a.jpg||0|0|0|0|0");
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		pics.shareToWeChat();
		assertEquals("分享前需上传到云端。现在上传吗？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("网络未连接，请检查网络设置", toast());

		// Uploaded, but four days before 1700000000, which is more than the three retain days, so
		// sharing asks again and still starts nothing.
		AppState.nav.uploaded = 1;
		AppState.nav.uploadTime = 1700000000 - 4 * 86400;
		pics.shareToWeChat();
		assertEquals("上次上传是3天前，需重新上传。现在上传吗？", dialogMessage());
		assertNull(shadowOf(pics).getNextStartedActivity());
	}

	@Test
	public void sendsTheTripToAFriend() throws Exception {
		installWeChat();
		WXEntryActivity wx = openShareScreen(TRIP);
		// Focusing the message shows btn_title_makenav, which the test treats as the keyboard
		// toggle; clicking it hides the button again.
		wx.findViewById(R.id.tv_msg).performClick();
		View keyboard = wx.findViewById(R.id.btn_title_makenav);
		assertEquals(View.VISIBLE, keyboard.getVisibility());
		keyboard.performClick();
		assertEquals(View.GONE, keyboard.getVisibility());

		((EditText) wx.findViewById(R.id.tv_msg)).setText("好看");
		// Sending to a friend finishes the screen and uses the session scene. The whole trip file
		// travels as fileData with its name in extInfo, and the typed text becomes the
		// description.
		wx.findViewById(R.id.btn_tofriend).performClick();
		assertTrue(wx.isFinishing());
		SendMessageToWX.Req req = sent(wx);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("西湖", req.message.title);
		assertEquals("好看", req.message.description);
		WXAppExtendObject trip = (WXAppExtendObject) req.message.mediaObject;
		assertEquals("西湖_1.nav", trip.extInfo);
		assertEquals(TRIP, new String(trip.fileData, StandardCharsets.UTF_8));
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
	}

	@Test
	public void momentsGetsTheWebPageWhereWeChatAllowsIt() throws Exception {
		// Without WeChat registered the moments button is gone, and the left title button just
		// finishes the screen.
		WXEntryActivity without = openShareScreen(TRIP);
		assertEquals(View.GONE, without.findViewById(R.id.btn_tofriends).getVisibility());
		without.findViewById(R.id.btn_title_left).performClick();
		assertTrue(without.isFinishing());

		// Rebuilding from the same intent after installing shows that the button depends on the
		// installed package, not on the trip.
		installWeChat();
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, without.getIntent()).setup().get();
		assertEquals(View.VISIBLE, wx.findViewById(R.id.btn_tofriends).getVisibility());
		((EditText) wx.findViewById(R.id.tv_msg)).setText("好看");
		wx.findViewById(R.id.btn_tofriends).performClick();
		SendMessageToWX.Req req = sent(wx);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// Moments gets a web page at SHARE_URL rather than the trip data; the title joins the trip
		// title and the message with CRLF.
		assertEquals(ShareUtils.SHARE_URL, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("西湖\r\n好看", req.message.title);
		assertNotNull(BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length));
	}

	/**
	 * Builds the request WeChat delivers when a shared trip is opened; messageExt carries the
	 * folder name used under AppState.photoDir.
	 */
	static ShowMessageFromWX.Req received(String folder, String trip) {
		WXAppExtendObject data = new WXAppExtendObject();
		data.fileData = trip.getBytes(StandardCharsets.UTF_8);
		data.extInfo = "西湖_1.nav";
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(data);
		req.message.messageExt = folder;
		return req;
	}

	@Test
	public void opensAReceivedTripFromTheServer() throws Exception {
		startServer(0);
		writeFile(serverDir + "/data", "西湖_1.spd", TRIP);
		writePicture(serverDir + "/pic", "a.jpg", 300, 200);
		writeFile(AppState.cameraNavPath, "mine_1.nav", "我的|0|0|0|0");
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// extInfo is written to SHARE_FILE_NAME under photoDir/photo and the title to shareTitle.
		// The started intent then opens ShowPics, which fetches the trip from the server's data
		// folder.
		wx.onReq(received("photo", TRIP));
		assertEquals("西湖_1.nav", Files.readString(new File(AppState.photoDir + "/photo", ShareUtils.SHARE_FILE_NAME).toPath()));
		assertEquals("西湖", AppState.currentPhoto.shareTitle);
		Intent open = shadowOf(wx).getNextStartedActivity();
		ShowPics pics = launch(open).get();
		waitFor(() -> shown(pics) != null);
		assertEquals(1, pics.mode);
		assertEquals("西湖", AppState.nav.title);
		assertEquals("西湖", StartTest.title(pics));
		assertNotNull(shown(pics));

		// A folder name containing .. writes nothing, neither in photo nor in the x folder beside
		// dataDir.
		new File(AppState.photoDir + "/photo", ShareUtils.SHARE_FILE_NAME).delete();
		Robolectric.buildActivity(WXEntryActivity.class).setup().get().onReq(received("../x", TRIP));
		assertFalse(new File(AppState.photoDir + "/photo", ShareUtils.SHARE_FILE_NAME).exists());
		assertFalse(new File(AppState.dataDir + "/x", ShareUtils.SHARE_FILE_NAME).exists());
	}

	@Test
	public void opensNothingFromAnUnreadableMessage() throws Exception {
		// Three messages that cannot be used: trip data given only as a path, a text object
		// instead of app data, and an empty request.
		writeFile(AppState.dataDir, "他的_1.nav", TRIP);
		ShowMessageFromWX.Req outside = received("photo", TRIP);
		((WXAppExtendObject) outside.message.mediaObject).fileData = null;
		((WXAppExtendObject) outside.message.mediaObject).filePath = AppState.dataDir + "/他的_1.nav";
		ShowMessageFromWX.Req text = received("photo", TRIP);
		text.message.mediaObject = new WXTextObject("西湖");
		// Each leaves shareTitle null but still starts an activity, whose ext-info extra is empty.
		for (ShowMessageFromWX.Req req : new ShowMessageFromWX.Req[] {outside, text, new ShowMessageFromWX.Req()}) {
			WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
			wx.onReq(req);
			assertNull(AppState.currentPhoto.shareTitle);
			assertEquals("", shadowOf(wx).getNextStartedActivity().getStringExtra(ShareUtils.EXTRA_EXT_INFO));
		}
	}

	@Test
	public void showsWeChatsAnswer() {
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// Each WeChat error code maps to its own string; any other code, here -99, gets the
		// unknown text.
		int[][] answers = {{BaseResp.ErrCode.ERR_OK, R.string.errcode_success},
				{BaseResp.ErrCode.ERR_USER_CANCEL, R.string.errcode_cancel},
				{BaseResp.ErrCode.ERR_AUTH_DENIED, R.string.errcode_deny}, {-99, R.string.errcode_unknown}};
		for (int[] answer : answers) {
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = answer[0];
			wx.onResp(resp);
			assertEquals(app.getString(answer[1]), toast());
		}
	}
}
