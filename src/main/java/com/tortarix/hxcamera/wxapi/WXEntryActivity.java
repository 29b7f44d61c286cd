/*
 * Hosts the WeChat share screen and receives WeChat callbacks. onCreate builds the UI, registers
 * with the WeChat API and reads the item and region indexes into position, taking them from saved
 * state or from the launching intent. Both onCreate and onNewIntent pass the intent to
 * handleIntent, which calls back onReq or onResp. The share buttons call shareToFriend or
 * shareToMoments, which build a request from AppState.currentPhoto and the typed text, send it and
 * close the activity. position survives recreation through onSaveInstanceState and restoreState.
 */
package com.tortarix.hxcamera.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarix.common.AppState;
import com.tortarix.hxcamera.ListPosition;
import com.tortarix.hxcamera.NetworkUtil;
import com.tortarix.hxcamera.R;
import com.tortarix.hxcamera.ShareUtils;
import com.tortarix.hxcamera.ShowPics;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	private Button toFriendButton;
	private Button toFriendsButton;
	
	/**
	 * Created and registered in onCreate, and every share and intent hand-off goes through it, so
	 * it is null before onCreate runs.
	 */
	private IWXAPI wxApi;
	
	/**
	 * Item and region index of the photo to share; -1 in either field means none, and
	 * loadThumbnail then returns null.
	 */
	ListPosition position = new ListPosition();
	
	// 构造一个用于请求的唯一标识
	private String buildTransaction(final String type)
	{
		// Example: type "appdata" at millis 12345 gives "appdata12345", and a null type gives just
		// "12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix
	 * check.
	 */
	private static boolean isWithinDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator stops a sibling with a shared prefix from matching: base
			// /a/b accepts /a/b and /a/b/c but rejects /a/bc. An IOException counts as outside.
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Handles a message opened from WeChat. It may save the sender's extInfo and load the attached
	 * image as the current photo. On every path it then opens ShowPics in view mode and closes
	 * this activity.
	 */
	private void handleShowMessage(ShowMessageFromWX.Req req) {
		WXMediaMessage wxMessage = req.message;
		WXAppExtendObject appObj = wxMessage != null && wxMessage.mediaObject instanceof WXAppExtendObject
				? (WXAppExtendObject) wxMessage.mediaObject : null;
		
		String shareName;
		if (wxMessage != null && appObj != null) {
			// messageExt names a folder under AppState.photoDir, and the check below rejects names
			// that climb out of it.
			String folderName = wxMessage.messageExt;
			
			String extensionInfo = appObj.extInfo;
			String filePath = appObj.filePath;
			byte[] imageData = appObj.fileData;
			
			String photoDir = AppState.photoDir + "/" + folderName;
			
			if (isWithinDir(AppState.photoDir, photoDir)) {
				//save to folder
				AppState.writeFile(photoDir, ShareUtils.SHARE_FILE_NAME, extensionInfo);
				
				// shareName stays empty when there is no network, so ShowPics then receives an
				// empty extra.
				shareName = "";
				if (NetworkUtil.getNetworkType(this) != -1) { // network is on if goes here.
					shareName = extensionInfo;
				}
				
				// The file is read only when no bytes came inline, and only from inside photoDir.
				if (imageData == null && filePath != null && isWithinDir(AppState.photoDir, filePath)) {
					int lastSlash = filePath.lastIndexOf('/');
					// Requires a slash after the first character: "/p/d/img.jpg" reads img.jpg
					// from /p/d, while "/img.jpg" or a path with no slash is skipped.
					if (lastSlash > 0) {
						String file = filePath.substring(lastSlash + 1);
						imageData = ShareUtils.readFileBytes(filePath.substring(0, lastSlash), file);
					}
				}
				
				// load the received photo as the current one
				if (imageData != null) {
					AppState.currentPhoto.setData(imageData);
					AppState.currentPhoto.locationLevel = 1;
					AppState.currentPhoto.load(photoDir, extensionInfo);
				}
			} else {
				shareName = "";
			}
		} else {
			shareName = "";
		}

		// Reached on every path, including rejected or empty messages, where shareName is empty.
		Intent intent = new Intent(this, ShowPics.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("toview", true);
		bundle.putString(ShareUtils.EXTRA_EXT_INFO, shareName);
		
		intent.putExtras(bundle);
		// The same intent is also kept in ShareUtils.pendingIntent for other code to read.
		ShareUtils.pendingIntent = intent;

		this.startActivity(intent);
		finish();
	}
	
	/**
	 * Sends the current photo's bytes and extInfo as an app-data message to a WeChat chat, with
	 * the typed text as the description; on the receiving side, handleShowMessage uses messageExt
	 * "photo" as the folder name.
	 */
	final void shareToFriend() {
		WXAppExtendObject appdata = new WXAppExtendObject();

		// The array is sized from dataLength and filled by copyData from dataOffset, so the
		// message holds its own array.
		byte[] fileData = new byte[AppState.currentPhoto.dataLength()];
		AppState.currentPhoto.copyData(fileData, AppState.currentPhoto.dataOffset);
		appdata.fileData = fileData;
		appdata.extInfo = AppState.currentPhoto.extInfo;
		appdata.filePath = "";

		WXMediaMessage msg = new WXMediaMessage();
		msg.setThumbImage(loadThumbnail());
		msg.title = AppState.currentPhoto.shareTitle;
		msg.description = ((TextView)findViewById(R.id.tv_msg)).getText().toString();
		msg.messageExt = "photo";
		msg.messageAction = "";
		msg.mediaObject = appdata;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
		
		// Closes without waiting for WeChat's answer.
		finish();
	}
	/**
	 * Posts a link to ShareUtils.SHARE_URL on the WeChat timeline. The title joins shareTitle and
	 * the typed text with CRLF, so "Trip" and "hi" give "Trip\r\nhi".
	 */
	final void shareToMoments() {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = ShareUtils.SHARE_URL;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String message = ((TextView)findViewById(R.id.tv_msg)).getText().toString();
		msg.description = message;
		msg.title = AppState.currentPhoto.shareTitle + "\r\n" + message;
		Bitmap bmp = loadThumbnail();
		if (bmp != null) {
			// The bitmap is recycled after encoding because nothing here uses it again.
			msg.thumbData = compressBitmap(bmp, true);
		} else {
			msg.thumbData = null;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
		
		finish();
	}
	
	private void onGetMessageReq()
	{
	}
	
	/**
	 * Also hides the close-keyboard title button; HIDE_NOT_ALWAYS leaves the keyboard up if the
	 * user opened it explicitly.
	 */
	void hideKeyboard() {
		setMakeNavVisible(false);

		EditText editText = (EditText) findViewById(R.id.tv_msg);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Reads the indexes written by onSaveInstanceState; a missing key gives -1, which
	 * loadThumbnail treats as no photo.
	 */
	void restoreState(Bundle savedInstanceState) {
        position.itemIndex = savedInstanceState.getShort(ShareUtils.EXTRA_ITEM_INDEX, (short)-1);
        position.subIndex = savedInstanceState.getShort(ShareUtils.EXTRA_SUB_INDEX, (short)-1);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden button takes no space in the title bar.
	 */
	void setMakeNavVisible(boolean visible) {
		View navButton = findViewById(R.id.btn_title_makenav);
		navButton.setVisibility(visible ?  View.VISIBLE : View.GONE);
	}

	/**
	 * Encodes the bitmap as PNG into memory. With recycle true the bitmap can't be drawn
	 * afterwards, so callers must not reuse it.
	 */
	public byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (recycle)
            bitmap.recycle();
        byte[] result = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            // A close failure is only logged, since the bytes are already collected.
            e.printStackTrace();
        }
        return result;
	}

	/**
	 * Looks up the item at position.itemIndex, splits its content on "^" into regions and splits
	 * the chosen region on "|". Field 1 names a file under AppState.picDir, so region
	 * "a|b.png|c|d" loads picDir/b.png. Returns null for any out-of-range index or for a region
	 * with fewer than four fields.
	 */
	Bitmap loadThumbnail() {
		Bitmap result = null;
		
		if (position.itemIndex >= 0 && position.itemIndex < AppState.currentPhoto.itemList.count) {
			// regions
			String[] regionList = AppState.split(AppState.currentPhoto.itemList.items[position.itemIndex].content, "^");
			if (regionList != null && position.subIndex >= 0 && position.subIndex < regionList.length) {
				String[] item = AppState.split(regionList[position.subIndex], "|");
				if (item != null && item.length >= 4) {
					// Loads at AppState.picWidth by picHeight, then passes the result to
					// scaleBitmap with 150.
					result = ShareUtils.scaleBitmap(ShareUtils.loadBitmap(AppState.picDir + "/" + item[1], AppState.picWidth, AppState.picHeight), 150d);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		
		// Must run before any other wxApi use, since the share methods and handleIntent rely on
		// it.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		toFriendButton = (Button) findViewById(R.id.btn_tofriend);
		toFriendButton.setOnClickListener(new ToFriendClickListener(this));
		toFriendsButton = (Button) findViewById(R.id.btn_tofriends);
		// The timeline button is hidden when the installed WeChat reports an API level below
		// timeline support, though its listener is still attached.
		if (wxApi.getWXAppSupportAPI() < Build.TIMELINE_SUPPORTED_SDK_INT) {
			toFriendsButton.setVisibility(View.GONE);
		}
		toFriendsButton.setOnClickListener(new ToFriendsClickListener(this));
		
        Button titleLeftButton = (Button)findViewById(R.id.btn_title_left);
        titleLeftButton.setBackgroundResource(R.drawable.back);
        titleLeftButton.setOnClickListener(new CloseClickListener(this));
		
        View editText = findViewById(R.id.tv_msg);
        editText.setOnClickListener(new TextClickListener(this));
		
		Button makeNavButton = (Button)findViewById(R.id.btn_title_makenav);
		makeNavButton.setBackgroundDrawable(null);
		makeNavButton.setText("关闭键盘");
		// Starts hidden; tapping the text field shows it, and tapping it hides it again along with
		// the keyboard.
		makeNavButton.setVisibility(View.GONE);
		makeNavButton.setOnClickListener(new KeyboardCloseClickListener(this));
        
        TextView titleTextView = (TextView)findViewById(R.id.tv_title_name);
        titleTextView.setText("分享");        
        
		Intent intent = getIntent();
        // Saved state takes precedence over the intent, so a recreated activity keeps its
        // selection.
        if (savedInstanceState != null){
            restoreState(savedInstanceState);
        } else {
    		position.itemIndex = intent.getShortExtra(ShareUtils.EXTRA_ITEM_INDEX, (short)-1);
    		position.subIndex = intent.getShortExtra(ShareUtils.EXTRA_SUB_INDEX, (short)-1);
    		
    		if (position.itemIndex < 0) {
    			// Without an item there is nothing to share. finish only schedules closing, so
    			// handleIntent below still runs.
    			finish();
    		}
        }
		
		// 处理发送到微信的请求及处理微信请求的结果
		wxApi.handleIntent(intent, this);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning the newest intent after this activity is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req)
	{
		// Only show-message requests do work; get-message requests reach an empty handler, and
		// other types are ignored.
		switch (req.getType())
		{
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			onGetMessageReq();
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			handleShowMessage((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResp(BaseResp resp)
	{
		int result = 0;
		
		// Maps the WeChat result code to a string resource, and any code not listed becomes the
		// unknown message.
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores both indexes as shorts under the same keys the launching intent uses, and
        // restoreState reads them back.
        outState.putShort(ShareUtils.EXTRA_ITEM_INDEX, position.itemIndex);
        outState.putShort(ShareUtils.EXTRA_SUB_INDEX, position.subIndex);
        
        super.onSaveInstanceState(outState);
    }
}
