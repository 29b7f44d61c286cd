/*
 * Shows the pictures and voice notes of a nav file held in the shared AppState.nav, and in camera
 * mode takes photos and records voice notes into it. The current item is the position field:
 * getItems splits the content of group position.groupIndex on "^", and refreshView and
 * parseSelectedItem split the chosen item on "|", reading field 0 as a title, field 1 as a picture
 * file name and field 2 as a voice flag and file name. The mode field (1 viewing, 2 camera, 3
 * share) decides which buttons show, what the two bottom buttons do and whether navigation and GPS
 * run. Uploads form a chain: beginUpload counts pending files and calls uploadNext, which sends
 * one file through ShareUtils.uploadItem, and stepUpload records a step's result and calls
 * uploadNext again until an item of type 31 ends the run. Downloads, uploads and voice playback
 * report back through the PicsHandler kept in the handler field, and onSaveInstanceState and
 * restoreState must use the same keys.
 */
package com.tortarix.hxcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortarix.common.AppState;
import com.tortarix.common.NavConfig;
import com.tortarix.common.NavType;
import com.tortarix.hxcamera.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click, long-click and touch listener for its buttons, so onClick and
 * onTouch switch on the view or action rather than each button getting its own listener.
 */
public class ShowPics extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	/**
	 * Request codes for startActivityForResult; REQUEST_TAKE_PHOTO and REQUEST_TAKE_PHOTO2 share
	 * one branch in onActivityResult, and REQUEST_TEXT results from the editor and the name dialog
	 * are fed back into loadFromIntent.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_TAKE_PHOTO2 = 3;
	static final int REQUEST_TEXT = 5;

	/**
	 * Set by takePhoto before the camera starts and kept in saved instance state, so
	 * onActivityResult can still find the photo file and read its EXIF data if the activity was
	 * recreated meanwhile.
	 */
	private String photoPath;

	private ImageView picView = null;
    /**
     * Current group and item. Sentinels: groupIndex -2 means no nav was chosen yet, itemIndex -1
     * means no item; after a photo is added the object is replaced by the position addPicture
     * returns.
     */
    ListPosition position = new ListPosition();

    //log in menu
	private View.OnClickListener loginMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loginMenu.dismiss();
		}
	};
	/**
	 * Created anew by each showLoginMenu call; loginMenuListener dismisses whichever menu is
	 * stored here, so it must be assigned before the menu can be clicked.
	 */
	LoginMenuWindow loginMenu;

    //camera menu
	private View.OnClickListener cameraMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cameraMenu.dismiss();
		}
	};
    /**
     * Created anew by each showCameraMenu call and dismissed by cameraMenuListener on any click.
     */
    CameraMenuWindow cameraMenu;

    //voice of the current item
    String voiceFileName;
	/**
	 * Filled by parseSelectedItem from field 2 of the current item; voicePresent is true only when
	 * the flag before "~" is above zero.
	 */
	boolean voicePresent = false;
	boolean editMode = false;
	/**
	 * Last voice and picture names a download was asked for; a refresh skips a new request while
	 * the name is unchanged. Navigation and new photos clear them so the next item may download
	 * again.
	 */
	private String lastVoiceFile = null;
	private String lastPicFile = null;

    /**
     * Progress dialog shown while a missing picture downloads; cancelling it clears lastPicFile
     * through downloadCancelListener, so a later refreshView will ask for the same picture again.
     */
    ProgressDialog downloadDialog;
	private DialogInterface.OnCancelListener downloadCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			lastPicFile = null;
		}
	};
    BroadcastReceiver statusReceiver;
    String title;

    //location at record or snap time
    int locationX;
    /**
     * Snapshot of AppState.location taken when recording starts or a photo result arrives, so the
     * stored position matches the moment of capture rather than a later fix.
     */
    int locationY;
    byte locationLevel;
    float locationAccuracy;

    /**
     * True once the current screen shows a picture; in camera mode it makes the talk and delete
     * buttons visible in updateButtons.
     */
    boolean hasPicture = false;

	/**
	 * When set, each new voice note or photo is sent at once with ShareUtils.uploadFile instead of
	 * waiting for a full upload run.
	 */
	boolean autoUpload = false;
	/**
	 * Set by the upload dialog's cancel button and checked first in uploadNext; beginUpload clears
	 * it before each run.
	 */
	boolean uploadCancelled = false;
	/**
	 * Selects the store path and, in uploadNext, the nav folder: 2 camera, 3 share, anything else
	 * the default folder.
	 */
	int storeType = 2;
	/**
	 * Number of finished upload steps, successful or not, shown against the dialog maximum set
	 * from countPending.
	 */
	int uploadProgress = 0;
	UploadProgressDialog uploadDialog;
	private ApkUpdater apkUpdater;

    String recordName;

    /**
     * Only 1, 2 and modeShare (3) are tested in this class; any other value makes saveCurrentFile
     * do nothing and shows the camera-style buttons.
     */
    int mode = 1; //1 for viewing pictures, 2 for camera

    public final int modeLocal = 1;
    public final int modeRemote = 2;
    public final int modeLogin = 4;

	private final int modeShare = 3;
	private final int modeUpload = 5;

    /**
     * Bitmap decoded from the last photo result; it is recycled before a new one is decoded.
     */
    Bitmap bitmap = null;

	private MediaRecorder recorder = null;
	/**
	 * Wall-clock milliseconds at ACTION_DOWN; ACTION_UP compares against it to drop recordings
	 * under one second.
	 */
	long recordStartTime;
	/**
	 * Chooses the ".wav" or ".3gp" extension for record names and is passed to start and stop
	 * recording so both use the same format.
	 */
	boolean useWavFormat = true;

	/**
	 * True after shareToWeChat starts WXEntryActivity; while true, confirmShare skips its same-nav
	 * check. renameAndSave and REQUEST_TEXT results set it back to false.
	 */
	boolean wxLaunched = false;

    /**
     * Receives download, upload and playback results; onCreate creates it, and initViews creates
     * one only if it is still null.
     */
    PicsHandler handler;

    /**
     * Registered once by the first initViews call even though initViews runs many times; onDestroy
     * unregisters it.
     */
    BroadcastReceiver navReceiver;

    /**
     * One Time object reused by several methods; uploadNext reads whatever time it last held, set
     * by beginUpload or later by onTouch or takePhoto.
     */
    Time clock = new Time();

    Button voiceButton;
    Button makeNavButton;

    /**
     * saveCurrentFile runs before initViews because it copies the opened nav into the nav folder
     * for the current mode and refreshes the title field that initViews writes to the title view;
     * the view then opens on the last group.
     */
    private void loadDownloadedNav(String name) {
		AppState.nav.openDownloaded(ShareUtils.downloadDir, name);
		saveCurrentFile();
		position.groupIndex = (short) (AppState.nav.groups.count - 1);
		resetItemIndex();
		initViews();
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees for ShareUtils.rotateBitmap. A missing
	 * tag reads as 1 (normal), and mirrored or transposed values fall to default, both giving 0;
	 * an unreadable file logs the IOException and also returns 0.
	 */
	private int getExifRotation(String path) {
		int rotate = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	/**
	 * deleteCurrent runs only from the positive button; the negative button just closes the
	 * dialog.
	 */
	final void confirmDelete() {
		new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("确定要删除吗？")
			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteCurrent();
				}
			}
		)
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		)
		.create()
		.show();
	}

	/**
	 * Informational dialog only; its button does nothing beyond closing it.
	 */
	final void showExportNotice() {
		new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("导出文件将保存至SD卡的hxcamera下，方便您转到电脑上查看或保管！")
			.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
		)
		.create()
		.show();
	}

	/**
	 * Unlike sendShare, which asks ShareUtils.getShareType for the type, this always passes share
	 * type 110.
	 */
	final void launchShare() {
		ShareUtils.share(this, ShareUtils.shareAction, storeType, (short) -1, 0, (byte) 110);
	}

    /**
     * Flips the global flag that refreshView reads to decide whether to play an item's voice on
     * display in viewing mode.
     */
    final void toggleAutoPlay() {
		ShareUtils.autoPlayVoice = !ShareUtils.autoPlayVoice;
	}

    /**
     * Opens the editor on the current item; the result returns as REQUEST_TEXT and is reloaded
     * through loadFromIntent.
     */
    final void launchEdit() {
    	ShareUtils.openEditor(this, REQUEST_TEXT, 2, position.groupIndex, position.itemIndex);
    }

    //open the account page
    final void openAccount() {
    	// The handler is stored globally before starting the account screen so that screen can
    	// send messages back to this activity; logged-in users get the password page, others the
    	// login page.
    	ShareUtils.accountHandler = handler;
		Intent intent = null;
		if (ShareUtils.loggedIn) {
			intent = new Intent(this, ModPwdActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
    }

    final void checkBeforeUpload() {
    	// Returns silently when ShareUtils reports no network; nothing is counted or sent.
    	if (ShareUtils.isOffline(this)) {
    		return;
    	}
    	// With a positive retention period, the upload starts only when the notice's single button
    	// is pressed; dismissing the dialog any other way starts nothing.
    	if (ShareUtils.retainDays > 0) {
    		new AlertDialog.Builder(this)
    		.setTitle("提示")
    		.setMessage("上传后服务器将保留" + ShareUtils.retainDays + "天")
    		.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
   					beginUpload();
    			}
    		}
    				)
    				.create()
    				.show();
    	} else {
    		beginUpload();
    	}
    }

    final void beginUpload() {
    	// The dialog cannot be cancelled by touch or back, so its button is the only way to stop a
    	// run; that button sets uploadCancelled rather than dismissing it.
    	uploadDialog = new UploadProgressDialog(this);
    	uploadDialog.setTitle("文件上传");
    	uploadDialog.setMessage("正在计算待上传文件数");
    	uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	uploadDialog.setProgress(0);
    	uploadDialog.setCanceledOnTouchOutside(false);
    	uploadDialog.setCancelable(false);
    	uploadDialog.setButton("取消上传", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The next uploadNext call sees this and returns without sending anything.
    			uploadCancelled = true;
    		}
    	}
    			);
    	uploadDialog.onStart();
    	uploadDialog.show();

    	//count first; the last upload is older than 7 days
    	clock.setToNow();
    	// 604800 is 7 × 86400 seconds. uploadTime is stored in seconds, so an uploadTime of 0
    	// (never uploaded) keeps withPre false and only new files are counted.
    	boolean withPre = AppState.nav.uploadTime > 0 &&
    			clock.toMillis(false) / 1000L - AppState.nav.uploadTime > 604800L;
    	// countPending receives the same withPre choice that uploadNext will use, so the bar's
    	// maximum matches the steps the chain walks.
    	uploadDialog.setMax(AppState.nav.countPending(withPre));
    	uploadDialog.setMessage("正在上传...");
    	// Cleared only now, after the dialog is built, so a cancel left from an earlier run cannot
    	// stop this one at its first uploadNext.
    	uploadCancelled = false;
    	uploadProgress = 0;

    	// Starts from before the first group (-1) with item 0. lastStepOk is true, so an empty run
    	// still ends with the success message.
    	uploadNext(-1, 0, (short) 0, true);
    }

    /**
     * Navigation and GPS are stopped only if a navigation type is active, so calling this twice is
     * harmless; it always returns to viewing mode and rebuilds the views.
     */
    void resetNavType() {
		if (AppState.navType != NavType.NAVTYPENon) {
			ShareUtils.stopNavigation();
			ShareUtils.stopGps();
			AppState.navType = NavType.NAVTYPENon;
		}

		//back to view pic
		mode = 1;
		initViews();
    }

	/**
	 * One link of the upload chain: finds the pending item after the given group, type and index
	 * and sends it. Result handling is left to stepUpload, which calls back here with the next
	 * index. A null from nextPending ends the method without closing the dialog.
	 */
	void uploadNext(int groupIndex, int type, short index, boolean lastStepOk) {
    	// The cancel button sets uploadCancelled, and this return ends the chain before any
    	// further item is sent. beginUpload clears it before the first call.
    	if (uploadCancelled) {
    		return;
    	}

   		//upload the previous nav file again when the last upload is older than 7 days
    	boolean withPre = AppState.nav.uploadTime > 0 &&
    			clock.toMillis(false) / 1000L - AppState.nav.uploadTime > 604800L;
    	// withPre is recomputed from clock, which beginUpload set; if onTouch or takePhoto reset
    	// clock in between, the later time is used.
    	ListPosition ret = AppState.nav.nextPending(groupIndex, type, index, withPre);
    	String dstName = null;
    	int uploader = 0;
		String uploadUrl = ShareUtils.uploadUrl;
		String path = ShareUtils.getStorePath(storeType);
		String navDir;
		// storeType picks the folder the renamed nav is copied into when the run ends: 2 camera, 3
		// share, otherwise the default folder.
		switch (storeType) {
		case 2:
			navDir = ShareUtils.navDirCamera;
			break;
		case 3:
			navDir = ShareUtils.navDirShare;
			break;
		default:
			navDir = ShareUtils.navDirDefault;
			break;
		}

    	if (ret != null) {
    		// Type 31 ends the run: the nav gets its upload name, is saved, and the dialog closes
    		// with a success or error message.
    		if (ret.type == 31) {
    			// Upload name from the nav file name: "trip_1700.nav" gives root "trip_1700",
    			// whose part after "_" is numeric, so it stays "trip_1700.nav"; "trip.nav" has no
    			// such part, so makeNavName builds the name from "trip" and storeType.
    			String[] cuts = AppState.split(AppState.nav.fileName, ".");
    			if (cuts != null && cuts.length > 0) {
	    			String rootName = cuts[0];
	    			String navUploadName = null;

	    			String[] items = AppState.split(rootName, "_");
	    			if (items.length > 1 && ShareUtils.isNumber(items[1])) {
	    				navUploadName = rootName + ".nav";
	    			} else {
	    				navUploadName = ShareUtils.makeNavName(items[0], storeType);
	    			}
	    			//clean the backup nav
	    			File oldSrcFile = new File(path, AppState.nav.fileName);
	    			// The nav file under its current name is removed from the store path before it
	    			// is copied into the nav folder and saved under the upload name.
	    			oldSrcFile.delete();
	    			AppState.copyFile(path, navDir, navUploadName);
	    			// lastStepOk is the flag of the step just finished, or true when nothing was
	    			// pending. Upload time (in seconds) and uploaded = 1 are recorded only when
	    			// that last step reported success.
	    			if (lastStepOk) {
		    			Time t = new Time();
		    			t.setToNow();
		    			AppState.nav.uploadTime = (int) (t.toMillis(false) / 1000L);
		    			AppState.nav.uploaded = 1;
	    			}
	    			AppState.nav.save(path, navUploadName);
	    		}

    			// The message reflects only the last step's flag passed in, not earlier steps of
    			// the run.
    			if (lastStepOk) {
	    			AppState.showMessage("上传完成", (byte) 95, 1);
	    		} else {
	    			AppState.showMessage("上传出错", (byte) 95, 1);
	    		}

    			uploadDialog.dismiss();
			} else {
	    		// Voice-type items are read from the voice folder, types 4 and 11 from the picture
	    		// folder, 5 and 12 from the thumbnail folder; type 30 stays in the store path and
	    		// goes to the uploader URL tagged with storeType. Other types keep the store path
	    		// and a null destination.
	    		if (ret.type == 1 || ret.type == 2 || ret.type == 3 ||
	    			ret.type == 6 || ret.type == 7 ||
	    			ret.type == 13 || ret.type == 14 || ret.type == 15 || ret.type == 16 ||
	    			ret.type == 17) {
	    			path = AppState.voiceDir;
	    			dstName = ShareUtils.voiceServerDir;
	    		} else {
	    			switch (ret.type) {
	    			case 4:
	    			case 11:
	    				path = AppState.picDir;
	    				dstName = ShareUtils.picServerDir;
	    				break;
	    			case 5:
	    			case 12:
	    				path = AppState.thumbDir;
	    				dstName = ShareUtils.thumbServerDir;
	    				break;
	    			case 30:
	    				dstName = ShareUtils.dataServerDir;
	    				uploader = storeType;
	    				uploadUrl = ShareUtils.uploaderUrl;
	    				break;
	    			}
	    		}

	    		// The file is sent with this activity's handler and the item's own group and
	    		// index, so the reply can identify the step for stepUpload.
	    		ShareUtils.uploadItem(this, ret, 0, ret.groupIndex, ret.itemIndex,
	    			path, ret.fileName, dstName, uploadUrl,
	    			ShareUtils.getSessionId(), 62,
	    			handler, false, uploader);
	    	}
    	}
    }

	/**
	 * Reads the start position, mode, auto-upload, store type and share flag from the intent;
	 * absent extras give group -2, item -1, camera mode and store type 2. withNet is not read
	 * here.
	 */
	void loadFromIntent(Intent intent, boolean withNet) {
        position.groupIndex = (short) intent.getIntExtra(ShareUtils.KEY_START_GROUP, -2);
        position.itemIndex = (short) intent.getIntExtra(ShareUtils.KEY_ITEM_INDEX, -1);
        mode = intent.getIntExtra(ShareUtils.KEY_MODE, 2);
        autoUpload = intent.getBooleanExtra(ShareUtils.KEY_AUTO_UPLOAD, false);
        storeType = intent.getIntExtra(ShareUtils.KEY_STORE_TYPE, 2);
        boolean bShare = intent.getBooleanExtra(ShareUtils.KEY_SHARE, false);

        // Camera entry with no chosen nav: the latest camera nav is opened at its last group; if
        // it fails to load, an empty nav keeps the file name and takes the part before the first
        // "." as title.
        if (mode == 2 && position.groupIndex == -2) { //from entrance to camera
        	String path = ShareUtils.getStorePath(2);
        	String selectStr = ShareUtils.findNavFile(path, ShareUtils.navDirCamera);
        	if (selectStr != null) {
        		if (AppState.nav.load(path, selectStr, false)) {
        			position.groupIndex = (short) (AppState.nav.groups.count - 1);
        			title = ShareUtils.defaultTitle;
        		} else {
        			AppState.nav.clear();
        			AppState.nav.fileName = selectStr;
        			String[] cuts = AppState.split(selectStr, ".");
        			AppState.nav.title = cuts[0];
        			position.groupIndex = -2;
        			position.itemIndex = -1;
        		}

        		title = AppState.nav.title;
    			// A nav with owner 0/0 is editable by anyone; otherwise only the account with the
    			// same user and sub id may edit, and any other user is switched to viewing mode
    			// (1).
    			if ((AppState.nav.ownerId == 0 && AppState.nav.ownerSubId == 0) ||
    					(ShareUtils.account.userId == AppState.nav.ownerId &&
    					ShareUtils.account.subId == AppState.nav.ownerSubId)) {
    				//free to edit
    			} else {
    				//set read only
    				mode = 1;
    			}
        	} else { //pop to get a new file name
        		// With no nav file found, the name dialog asks for one; its REQUEST_TEXT result
        		// comes back into loadFromIntent with the chosen values.
        		openNameDialog(false);
        	}
        }

        // A missing item index is filled by resetItemIndex: last item in camera mode, first in
        // viewing mode, -1 if the group is absent.
        if (position.itemIndex < 0) {
        	resetItemIndex();
        }

        initViews();

        // After initViews, the title view is set to the nav title when the intent came from a
        // share.
        if (bShare) {
        	title = AppState.nav.title;
        	TextView tv = (TextView) findViewById(R.id.tv_title_name);
        	tv.setText(title);
        }
    }

    /**
     * Reads back every key onSaveInstanceState writes; defaults cover keys that are absent, and
     * storeType defaults to 1 here rather than the field's 2. The content view must already be set
     * because updateTitleBackground looks up a button.
     */
    void restoreState(Bundle savedInstanceState) {
    	photoPath = savedInstanceState.getString(ShareUtils.KEY_PHOTO_PATH);

		position.groupIndex = savedInstanceState.getShort(ShareUtils.KEY_GROUP_INDEX, (short) -1);
		position.itemIndex = savedInstanceState.getShort(ShareUtils.KEY_ITEM_INDEX, (short) 0);
		position.type = savedInstanceState.getInt(ShareUtils.KEY_TYPE, 0);
		position.fileName = savedInstanceState.getString(ShareUtils.KEY_FILE_NAME);
    	autoUpload = savedInstanceState.getBoolean(ShareUtils.KEY_AUTO_UPLOAD, false);
    	uploadCancelled = savedInstanceState.getBoolean(ShareUtils.KEY_UPLOADING, false);
    	storeType = savedInstanceState.getInt(ShareUtils.KEY_STORE_TYPE, 1);
    	uploadProgress = savedInstanceState.getInt(ShareUtils.KEY_UPLOAD_PROGRESS, 0);
    	mode = savedInstanceState.getInt(ShareUtils.KEY_MODE, 1);
		recordName = savedInstanceState.getString(ShareUtils.KEY_RECORD_NAME);
		hasPicture = savedInstanceState.getBoolean(ShareUtils.KEY_HAS_PICTURE, false);
		title = savedInstanceState.getString(ShareUtils.KEY_TITLE);
		editMode = savedInstanceState.getBoolean(ShareUtils.KEY_EDIT_MODE, false);

		updateTitleBackground();
    }

    /**
     * Only a successful step (succeeded) marks its file uploaded, by item type. Progress advances and
     * the nav is saved either way, so marks persist if the run stops.
     */
    void stepUpload(ListPosition ret, String dstPath, boolean succeeded) {
    	// Only a successful step marks anything; types with no case here, such as 1, 3, 7 and 30,
    	// are sent but never marked.
    	if (succeeded) {
    		switch (ret.type) {
			case 2:
				AppState.nav.markHeadUploaded(ret.itemIndex, ret.fileName);
				break;
			case 4:
				AppState.nav.markMediaUploaded(false, ret.fileName, ret.groupIndex, ret.itemIndex, 3);
				break;
			case 5:
				AppState.nav.markMediaUploaded(false, ret.fileName, ret.groupIndex, ret.itemIndex, 4);
				break;
			case 6:
				AppState.nav.markMediaUploaded(false, ret.fileName, ret.groupIndex, ret.itemIndex, 5);
				break;
    		// Types 11 to 13 call markMediaUploaded with true and types 4 to 6 with false, each
    		// pair sharing the last argument 3, 4 or 5.
    		case 11:
				AppState.nav.markMediaUploaded(true, ret.fileName, ret.groupIndex, ret.itemIndex, 3);
    			break;
    		case 12:
				AppState.nav.markMediaUploaded(true, ret.fileName, ret.groupIndex, ret.itemIndex, 4);
    			break;
    		case 13:
				AppState.nav.markMediaUploaded(true, ret.fileName, ret.groupIndex, ret.itemIndex, 5);
    			break;
			// Types 14 to 17 mark single-bit flags 16, 32, 64 and -128 (the byte 0x80) on the
			// group.
			case 14:
				AppState.nav.markFlagUploaded(ret.fileName, ret.groupIndex, (byte) 16);
				break;
			case 15:
				AppState.nav.markFlagUploaded(ret.fileName, ret.groupIndex, (byte) 32);
				break;
			case 16:
				AppState.nav.markFlagUploaded(ret.fileName, ret.groupIndex, (byte) 64);
				break;
			case 17:
				AppState.nav.markFlagUploaded(ret.fileName, ret.groupIndex, (byte) -128);
				break;
			default:
				break;
    		}
    	}

    	// Progress counts failed steps too, so the bar reaches countPending's maximum even when
    	// some files fail.
    	uploadProgress++;
    	uploadDialog.setProgress(uploadProgress);

    	AppState.nav.save(ShareUtils.getStorePath(storeType), AppState.nav.fileName);

    	// Continues in the same group and type from the next index; the step's result travels on
    	// as lastStepOk for the end-of-run message.
    	uploadNext(ret.groupIndex, ret.type, (short) (ret.itemIndex + 1), succeeded);
    }

	void renameAndSave(String dstName) {
		// A name without "." gets ".nav": "trip" becomes "trip.nav", while "trip.nav" is kept. The
		// renamed nav is then loaded from the store path for storeType.
		String[] items = AppState.split(dstName, ".");
		if (items.length < 2) {
			dstName += ".nav";
		}
		String path = ShareUtils.getStorePath(storeType);
		AppState.nav.load(path, dstName, false);
		// The renamed nav is always shown in viewing mode at its last group; saveCurrentFile
		// copies it into the camera folder because mode is now 1.
		mode = 1;
        position.groupIndex = (short) (AppState.nav.groups.count - 1);
		saveCurrentFile();
        resetItemIndex();
        refreshView();
        updateButtons();
        wxLaunched = false;
	}

	/**
	 * The name screen always opens in mode 2 as a new file; its result returns under REQUEST_TEXT
	 * and is reloaded by loadFromIntent.
	 */
	void openNameDialog(boolean bShare) {
	    Bundle bundle = new Bundle();
	    Intent it = new Intent(this, NameActivity.class);
	    bundle.putInt(ShareUtils.KEY_MODE, 2);
	    bundle.putBoolean(ShareUtils.KEY_NEW_FILE, true);
	    bundle.putBoolean(ShareUtils.KEY_SHARE, bShare);

	    it.putExtras(bundle);
	    startActivityForResult(it, REQUEST_TEXT);
	}

	/**
	 * In camera mode the index goes to the last item, in viewing mode to the first: with 3 items,
	 * camera gives 2 and viewing gives 0. An out-of-range group gives -1.
	 */
	void resetItemIndex() {
		String[] items = getItems();
        if (items != null) {
        	position.itemIndex = (short) (items.length - 1);
        	if (mode == 1) {
        		position.itemIndex = 0;
        	}
        } else {
        	position.itemIndex = -1;
        }
	}

	void confirmShare(final boolean bShare) {
    	// The current nav counts as the last shared one when ShareUtils.lastNavFile, with its
    	// extension replaced by ".nav", equals its file name ignoring case: "Trip.x" matches
    	// "trip.nav". The check is skipped after WXEntryActivity was launched.
    	boolean bNavSame = false;
    	if (!wxLaunched && ShareUtils.lastNavFile != null) {
    		String items[] = AppState.split(ShareUtils.lastNavFile, ".");
    		String navName = items[0] + ".nav";
    		if (AppState.nav.fileName != null && navName.compareToIgnoreCase(AppState.nav.fileName) == 0) {
    			bNavSame = true;
    		}
    	}
		// For the same nav, the user chooses between sharing now and later; later opens the name
		// dialog only when this was not a share request. For another nav, the action follows
		// bShare directly.
		if (bNavSame) {
			new AlertDialog.Builder(this)
			.setTitle(null)
			.setMessage("要将" + AppState.nav.title + "分享给好友吗?")
			.setPositiveButton("下次再说", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!bShare) {
	    				openNameDialog(false);
	    			}
				}
			}
			)
			.setNegativeButton("分享", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendShare();
				}
			}
			)
			.create()
			.show();
		} else {
			if (bShare) {
				sendShare();
			} else {
				openNameDialog(false);
			}
		}
    }

	/**
	 * Moves to the next or previous group, skipping group 0 when wrapping. With 4 groups, forward
	 * from 3 wraps to 1 and back from 1 wraps to 3; with one group, forward wraps to 0.
	 */
	void stepPicture(boolean forward) {
		if (forward) {
	        position.groupIndex++;
	        if (position.groupIndex >= AppState.nav.groups.count) {
	        	position.groupIndex = 0;
	        	if (AppState.nav.groups.count > 1) {
	        		position.groupIndex = 1;
	        	}
	        }
		} else {
	        position.groupIndex--;
	        if (position.groupIndex < 1) {
	        	position.groupIndex = (short) (AppState.nav.groups.count - 1);
	        }
		}

        // Forward lands on the first item, backward on the last; a group with no items leaves the
        // index at -1.
        position.itemIndex = -1;
        String[] items = getItems();
        if (items != null && items.length > 0) {
            if (forward) {
            	position.itemIndex = 0;
            } else {
            	position.itemIndex = (short) (items.length - 1);
            }
        }
	}

	/**
	 * Returns null when position is null or its group is outside the nav, which includes the -1
	 * and -2 sentinels.
	 */
	String[] getItems() {
        String[] items = null;
		if (position != null && position.groupIndex >= 0 && position.groupIndex < AppState.nav.groups.count) {
			String itemsStr = AppState.nav.groups.entries[position.groupIndex].content;
            items = AppState.split(itemsStr, "^");
		}
		return items;
	}

	/**
	 * The left title button shows head1 when logged in and head otherwise.
	 */
	void updateTitleBackground() {
        Button btnMore = (Button) findViewById(R.id.btn_title_left);
        if (ShareUtils.loggedIn) {
        	btnMore.setBackgroundResource(R.drawable.head1);
        } else {
        	btnMore.setBackgroundResource(R.drawable.head);
        }
	}

	/**
	 * Only delegates to the default key dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

	void initViews() {
        // The handler is normally made in onCreate; this covers a call that finds it still null.
        if (handler == null) {
        	handler = new PicsHandler(this, Looper.myLooper());
        }

		ShareUtils.initCommonViews(this);

		Button btnMore = (Button) findViewById(R.id.btn_title_left);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setOnClickListener(this);

		voiceButton = (Button) findViewById(R.id.voice);
		voiceButton.setOnClickListener(this);

		TextView tv = (TextView) findViewById(R.id.tv_title_name);
		tv.setText(title);

		makeNavButton = (Button) findViewById(R.id.btn_title_makenav);
		makeNavButton.setVisibility(View.VISIBLE);
		makeNavButton.setOnClickListener(this);

		// refreshVoice runs before picView is looked up, which is fine because it only uses the
		// player, voice fields and handler.
		refreshVoice();

		//pictures current position
		View last = this.findViewById(R.id.btn_last);
		last.setOnClickListener(this);
		View next = this.findViewById(R.id.btn_next);
		next.setOnClickListener(this);

		Button voice = (Button) this.findViewById(R.id.tv_talk);
		voice.setOnClickListener(this);
		voice.setOnLongClickListener(this);
		voice.setOnTouchListener(this);

		// picView and voiceButton must be set before refreshView and updateButtons below, which
		// hide, clear or fill them.
		picView = (ImageView) this.findViewById(R.id.iv_img);

        // Camera and share modes set viewMode 6 and 7 and, if no navigation runs, start walker
        // navigation with GPS; located is cleared, so taking a photo warns until a position is
        // found.
        if (mode == 2 || mode == modeShare) {
			AppState.nav.viewMode = mode == 2 ? (byte) 6 : (byte) 7;

			if (AppState.navType == NavType.NAVTYPENon) {
		        ShareUtils.located = false;
				AppState.navType = NavType.NAVTYPEWalker;
				ShareUtils.setGpsEnabled(true);
				ShareUtils.startNavigation();
			}
		}

        refreshView();
        updateButtons();

        // Registered only on the first call, because initViews runs again after name dialogs,
        // downloads and restores.
        if (navReceiver == null) {
        	navReceiver = new PicsReceiver(this);
        	IntentFilter filter = new IntentFilter();
    		filter.addAction(ShareUtils.KEY_ITEM_INDEX);
    		filter.addAction(ShareUtils.navAction);
    		filter.addAction(ShareUtils.shareAction);
    		registerReceiver(navReceiver, filter);
        }
	}

	/**
	 * Camera and viewing modes copy the current nav into the camera folder, share mode into the
	 * share folder; any other mode returns without updating title.
	 */
	void saveCurrentFile() {
		String path;
        if (mode == 2 || mode == 1) {
        	path = AppState.cameraNavPath;
           	AppState.copyFile(path, ShareUtils.navDirCamera, AppState.nav.fileName);
        } else if (mode == modeShare) {
        	path = AppState.shareNavPath;
           	AppState.copyFile(path, ShareUtils.navDirShare, AppState.nav.fileName);
        } else {
        	return;
        }
        title = AppState.nav.title;
	}

    void prepareVoiceDownload() {
		// Downloads a voice file only when the item says one exists, it is missing locally and its
		// name differs from the last one requested, so repeated refreshes of one item start only
		// one download.
		if (voiceFileName != null && voicePresent) {
			File f = new File(AppState.voiceDir, voiceFileName);
			if (!f.exists()) {
				if (lastVoiceFile == null || !lastVoiceFile.equals(voiceFileName)) {
					lastVoiceFile = voiceFileName;
					ShareUtils.voiceDownloading = AppState.download(null, ShareUtils.voiceServerDir,
							 		  		   voiceFileName,
							 		  		   handler,
							 		  		   1,
							 		  		   f,
							 		  		   0,
							 		  		   position.itemIndex,
							 		  		   16,
							 		  		   true,
							 		  		   null,
							 		  		   0,
							 		  		   null);
				}
			}
		}
    }

	void refreshVoice() {
    	// Any playing voice is always stopped first, so switching items never leaves two players
    	// running.
    	AppState.player = ShareUtils.stopPlayer(AppState.player);
		if (voicePresent) {
			// voiceChanged is true for a file other than the last one played, and is passed to
			// ShareUtils.playVoice with the item index.
			boolean voiceChanged =
					lastVoiceFile == null ||
					!lastVoiceFile.equals(voiceFileName);
			lastVoiceFile = voiceFileName;

			AppState.player = ShareUtils.playVoice(AppState.player,
											voiceFileName,
											(byte) 115,
											handler,
											position.itemIndex,
											voiceChanged);
		} else {
			// Without a voice file, voiceFileName itself is shown as a message.
			AppState.showMessage(voiceFileName, (byte) 115, 1);
		}
	}

	void parseSelectedItem() {
		//parse item to get the voice file name
		voiceFileName = null;

		// Item fields are split on "|" and must number more than 3. Field 2 is "flag~name" or just
		// a name: "1~a.wav" gives a.wav and present; "0~a.wav" gives a.wav and not present;
		// "a.wav" gives a.wav and not present.
		String[] items = getItems();

		if (items != null && position.itemIndex >= 0 && position.itemIndex < items.length) {
        	String segment[] = AppState.split(items[position.itemIndex], "|");
	    	if (segment != null && segment.length > 3) {
	        	String[] flagAndName = AppState.split(segment[2], "~");

	        	voicePresent = false;
	        	voiceFileName = segment[2];

	        	if (flagAndName.length > 1) {
	                voiceFileName = flagAndName[1];
	                // A flag that is not an integer makes Integer.parseInt throw
	                // NumberFormatException.
	                voicePresent = Integer.parseInt(flagAndName[0]) > 0;
	        	}
	    	}
		}

        // An empty name becomes null, so callers test only for null.
        if (voiceFileName != null && voiceFileName.length() < 1) {
        	voiceFileName = null;
        }
	}

	void updateButtons() {
		findViewById(R.id.bottom).setVisibility(View.VISIBLE);

        Button voice = (Button) findViewById(R.id.tv_talk);
        View vb = findViewById(R.id.v_talk);
        // The talk button shows in camera mode once a picture exists, or in viewing mode while
        // editing.
        if ((hasPicture && mode == 2) ||
        	(mode == 1 && editMode)) {
            voice.setVisibility(View.VISIBLE);
            vb.setVisibility(View.VISIBLE);
        } else {
            voice.setVisibility(View.GONE);
            vb.setVisibility(View.GONE);
        }

		if (mode == 1) {
	       	Button btn = (Button) findViewById(R.id.btn_last);
	       	btn.setVisibility(View.VISIBLE);
	        View view = findViewById(R.id.v_last);
	        view.setVisibility(View.VISIBLE);
	        btn.setBackgroundResource(R.drawable.pre);

	       	btn = (Button) findViewById(R.id.btn_next);
	       	btn.setVisibility(View.VISIBLE);
	       	btn.setBackgroundResource(R.drawable.next);

	        view = findViewById(R.id.v_next);
	        view.setVisibility(View.VISIBLE);

        	String[] items = getItems();
        	// The bottom bar hides when the group has no items, or when it has at most one item
        	// and the nav has at most one group; && binds tighter than ||.
        	if (items == null || items.length <= 1 && AppState.nav.groups.count <= 1) {
        		findViewById(R.id.bottom).setVisibility(View.GONE);
        	}
        	refreshView();
		} else {
	       	// In camera mode the left button becomes delete, shown only after a picture exists,
	       	// and the right one becomes the snap button.
	       	Button btn = (Button) findViewById(R.id.btn_last);
	       	btn.setBackgroundResource(R.drawable.del);
	        View view = findViewById(R.id.v_last);

	        if (hasPicture) {
	            btn.setVisibility(View.VISIBLE);
	            view.setVisibility(View.VISIBLE);
	        } else {
	        	btn.setVisibility(View.GONE);
	        	view.setVisibility(View.GONE);
	        }

	       	btn = (Button) findViewById(R.id.btn_next);
	       	btn.setBackgroundResource(R.drawable.snap);
 		}
	}

	void sendShare() {
		ShareUtils.share(this, ShareUtils.shareAction, storeType, (short) -1, 0,
				ShareUtils.getShareType(storeType));
	}

	/**
	 * Viewing mode picks the edit or operate menu by editMode; every other mode gets the camera
	 * menu.
	 */
	void showCameraMenu() {
		MenuType item = MenuType.camera;

		switch (mode) {
		case 1:
		{
			if (editMode) {
				item = MenuType.editpic;
			} else {
				item = MenuType.operpic;
			}
		} break;
		default:
			break;
		}

		cameraMenu = new CameraMenuWindow(this, cameraMenuListener, item);
		View v = findViewById(R.id.picwnd);
		cameraMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Viewing mode and camera mode choose the login or logout item by login state; share mode
	 * keeps the camera login item whatever the state.
	 */
	void showLoginMenu() {
		MenuType item = MenuType.login_camera;

		switch (mode) {
		case 1:
		{
			item = ShareUtils.loggedIn ? MenuType.logout_view : MenuType.login_view;
		} break;
		case modeShare:
			break;
		default:
			item = ShareUtils.loggedIn ? MenuType.logout_camera : MenuType.login_camera;
			break;
		}

		loginMenu = new LoginMenuWindow(this, loginMenuListener, item);
		View v = findViewById(R.id.picwnd);
		loginMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	void confirmUpload() {
        // Not logged in: the user may continue without logging in, log in first, or cancel;
        // continuing goes through checkBeforeUpload like a logged-in user.
        if (ShareUtils.isOffline(this)) {
           return;
        }

		if (!ShareUtils.loggedIn) {
			new AlertDialog.Builder(ShowPics.this)
					.setTitle("提示")
					.setMessage("您还未登录。登录后上传，方便您今后管理相片！")
					.setPositiveButton("继续上传", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							checkBeforeUpload();
						}
					}
					)
					.setNeutralButton("先登录", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openAccount();
						}
					}
					)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}
					)
					.create()
					.show();
		} else {
			checkBeforeUpload();
		}
	}

	void shareToWeChat() {
	    Time t = new Time();
	    t.setToNow();
		String msg = null;
		// Sharing needs an upload first; with a positive retention period it also needs the last
		// upload to be newer than retainDays × 86400 seconds, so 7 days allows 604800 seconds.
		if (AppState.nav.uploaded == 0) {
			msg = "分享前需上传到云端。现在上传吗？";
		} else {
			if (ShareUtils.retainDays > 0 && t.toMillis(false) / 1000L - AppState.nav.uploadTime >
				ShareUtils.retainDays * 86400) {
				msg = "上次上传是" + ShareUtils.retainDays + "天前，需重新上传。现在上传吗？";
			}
		}

		if (msg != null) {
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage(msg)
			.setPositiveButton("上传", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					confirmUpload();
				}
			}
			)
			.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}
			)
			.create()
			.show();
		} else { //share
			// Loads the current nav into AppState.currentPhoto and passes the current group and
			// item to WXEntryActivity; wxLaunched makes later confirmShare calls skip the same-nav
			// check.
			wxLaunched = true;
			AppState.currentPhoto.load(ShareUtils.getStorePath(storeType), AppState.nav.fileName);
			Intent intent = new Intent(this, WXEntryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putShort(ShareUtils.KEY_GROUP_INDEX, position.groupIndex);
			bundle.putShort(ShareUtils.KEY_ITEM_INDEX, position.itemIndex);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The content view is set first because updateTitleBackground, restoreState and initViews
	    // all look up views in it.
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.pics);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM serial is stored globally and used instead of the account ids in photo and voice
        // file names when the user id is 0.
        ShareUtils.simSerial = tm.getSimSerialNumber();

        ShareUtils.prepare(false, storeType, handler);

	   	// The handler is created after ShareUtils.prepare is called with the field's current
	   	// value.
	   	handler = new PicsHandler(this, Looper.myLooper());

		// A network type of 0 or more counts as connected; only then run the update check, the
		// server-state request and the usage statistics.
		boolean netConnected = NetworkUtil.getNetworkType(this) >= 0;

		if (netConnected) {
            apkUpdater = new ApkUpdater(this);
            apkUpdater.setTarget(ShareUtils.downloadDir, "hxcamera.apk");
            String baseUrl = AppState.serverUrl + "/download/hxcamera.apk";
            apkUpdater.setUrl(baseUrl);
            apkUpdater.start();

  		    ShareUtils.requestServerState(handler);
		}
 		updateTitleBackground();

		statusReceiver = new StatusReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ShareUtils.statusAction);
		registerReceiver(statusReceiver, filter);

        Intent intent = getIntent();

        // A restore rebuilds from saved fields; a first start resets the nav title and file name
        // to defaults and then lets the intent choose what to load.
        if (savedInstanceState != null) { //load saved data
            restoreState(savedInstanceState);
            initViews();
        } else { //first time
        	AppState.nav.title = "未命名";
        	AppState.nav.fileName = AppState.nav.title + ".nav";

    		loadFromIntent(intent, netConnected);
        }
        title = AppState.nav.title;

        boolean bToView = intent.getBooleanExtra("toview", false);
        String checkPicName = intent.getStringExtra(ShareUtils.KEY_CHECK_PIC);

        // The "toview" extra switches a camera start back to viewing mode and stops any
        // navigation.
        if (bToView) {
        	resetNavType();
        }

        // A pic name's extension is replaced with ".spd", so "abc.jpg" asks for "abc.spd" from the
        // data folder on the server.
        if (checkPicName != null && checkPicName.length() > 3) {
            int i = checkPicName.lastIndexOf('.');
            checkPicName = checkPicName.substring(0, i) + ".spd";

            String path = ShareUtils.getStorePath(storeType);
        	AppState.download(path, ShareUtils.dataServerDir, checkPicName, handler, 2, null, 0, 0,
    				200, false, null, 0, null);
        }

        //usage statistics
        if (netConnected) {
	        int totalDownCount = 0;
	        boolean firstRun = false;

	        File sf = new File(AppState.dataDir, "statistics.txt");
	        // A missing statistics.txt counts as a first run: one download total is posted and the
	        // general statistics call sends 1, otherwise 0.
	        if (!sf.exists()) {
	        	totalDownCount = 1;
	        	firstRun = true;

	        	ShareUtils.postStatistics(handler, "totaldowned_hxcamera.asp", totalDownCount);
	        }

	        ShareUtils.postStatistics(handler, "statistics_hxcamera.asp", firstRun ? 1 : 0);
        }
    }

	@Override
	protected void onDestroy() {
		// Viewing mode sends message 53 with the current group and item to the explorer handler if
		// one is set; camera and share modes stop navigation and GPS instead.
		if (mode != 2 && mode != modeShare) {
	        if (mode == 1 && ShareUtils.explorerHandler != null) {
		        Message msg = Message.obtain();
				msg.what = 53;
		        msg.arg1 = position.groupIndex;
		        msg.arg2 = position.itemIndex;

		        ShareUtils.explorerHandler.sendMessage(msg);
	        }
		} else if (AppState.navType != NavType.NAVTYPENon) {
			ShareUtils.stopNavigation();
			ShareUtils.stopGps();
			AppState.navType = NavType.NAVTYPENon;
		}

        // Both receivers are unregistered unconditionally, so initViews and onCreate must have
        // registered them first.
        unregisterReceiver(navReceiver);
        unregisterReceiver(statusReceiver);

		super.onDestroy();
	}

	@Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Fields are read back from the bundle again and the views rebuilt from them.
        restoreState(savedInstanceState);
        initViews();
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Every key written here is read back in restoreState, so a new field kept across
    	// recreation needs both sides.
    	outState.putString(ShareUtils.KEY_PHOTO_PATH, photoPath);
    	outState.putShort(ShareUtils.KEY_GROUP_INDEX, position.groupIndex);
    	outState.putShort(ShareUtils.KEY_ITEM_INDEX, position.itemIndex);
    	outState.putInt(ShareUtils.KEY_TYPE, position.type);
    	outState.putString(ShareUtils.KEY_FILE_NAME, position.fileName);
    	outState.putBoolean(ShareUtils.KEY_AUTO_UPLOAD, autoUpload);
    	outState.putBoolean(ShareUtils.KEY_UPLOADING, uploadCancelled);
    	outState.putInt(ShareUtils.KEY_STORE_TYPE, storeType);
    	outState.putInt(ShareUtils.KEY_UPLOAD_PROGRESS, uploadProgress);
    	outState.putInt(ShareUtils.KEY_MODE, mode);
        outState.putString(ShareUtils.KEY_RECORD_NAME, recordName);
        outState.putBoolean(ShareUtils.KEY_HAS_PICTURE, hasPicture);
        outState.putString(ShareUtils.KEY_TITLE, title);
        outState.putBoolean(ShareUtils.KEY_EDIT_MODE, editMode);
        super.onSaveInstanceState(outState);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	// Press and hold on the talk button records; lifting or cancelling stops and keeps the
    	// note if it lasted at least one second.
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN: {
   			clock.setToNow();
        	recordStartTime = clock.toMillis(false);
            locationX = AppState.location.x;
            locationY = AppState.location.y;
            locationLevel = AppState.location.level;
            locationAccuracy = AppState.location.accuracy;

            // File names use the SIM serial for a user id of 0 when available, else
            // "userId_subId", then the time in seconds and the extension: user 12, sub 3 at 1000 s
            // gives "12_3_1000.wav".
            if (ShareUtils.account.userId == 0 && ShareUtils.simSerial != null) {
            	recordName = ShareUtils.simSerial;
            } else {
            	recordName = ShareUtils.account.userId + "_" + ShareUtils.account.subId;
            }
            recordName += "_" + (clock.toMillis(false) / 1000L);

            if (useWavFormat) {
            	recordName += ".wav";
            } else {
            	recordName += ".3gp";
            }
        	recorder = ShareUtils.startRecording(useWavFormat, recordName);
    	} break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL: {
    		clock.setToNow();
    		ShareUtils.stopRecording(useWavFormat, recorder);

        	// A recording under 1000 ms is deleted from the voice folder and nothing is attached.
        	if (clock.toMillis(false) - recordStartTime < 1000L) {
				AppState.showMessage("录音时间太短！", (byte) 120, 1);

				//delete wave file
				AppState.deleteFile(AppState.voiceDir, recordName);
        	} else {
    	       	// The note is attached only in camera mode or viewing edit mode; addVoice
    	       	// returning more than one character counts as success, which marks the nav
    	       	// modified and not uploaded.
    	       	if ((mode == 2 ||
    	       		(mode == 1 && editMode)) && position != null) {
					String result = AppState.nav.groups.addVoice(position.groupIndex, position.itemIndex, recordName);
					if (result != null && result.length() > 1) {
						AppState.nav.modified = true;
						AppState.nav.uploaded = 0;

						if (autoUpload) {
							ShareUtils.uploadFile(this, AppState.nav.fileName,
									 0, position.groupIndex, position.itemIndex,
									 AppState.voiceDir,
									 recordName, ShareUtils.voiceServerDir, ShareUtils.uploadUrl,
									 ShareUtils.getSessionId(), 186,
									 handler, false, 0);
						}
					}
	        	}

	    		// The nav is saved and the view refreshed for any recording of at least one
	    		// second, even when nothing was attached.
	    		AppState.nav.save(ShareUtils.getStorePath(storeType), AppState.nav.fileName);

	    		refreshView();
        	}
    	} break;
    	default:
    		break;
    	}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
        	ContentResolver cr = this.getContentResolver();
        	switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
            case REQUEST_TAKE_PHOTO2: {
            	lastVoiceFile = null; //for the next download item
 				lastPicFile = null;

            	// The previous bitmap is recycled before the new one is decoded, so both are never
            	// held at once. The view is cleared first, so it never draws a recycled bitmap.
            	picView.setImageBitmap(null);
            	if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            	bitmap = null;
            	//maxH is the longer screen side
            	int maxH = AppState.screenHeight;
            	// maxH becomes the longer screen side and is raised to at least 960, scaling maxW
            	// alike: 480×800 gives maxW 480 × 960 / 800 = 576 and maxH 960.
            	int maxW = AppState.screenWidth;
            	if (maxW >= maxH) {
            		int tmp = maxW;
            		maxW = maxH;
            		maxH = tmp;
            	}

            	if (maxH < 960) {
            		maxW = maxW * 960 / maxH;
            		maxH = 960;
            	}

             	// No returned data means the camera wrote to photoPath through EXTRA_OUTPUT; with
             	// a content Uri the bytes are read and first decoded for bounds only, then sampled
             	// to fit maxH × maxW pixels.
             	if (data == null) {
             		bitmap = ShareUtils.loadBitmap(photoPath, maxH, maxW);
            	} else {
            		Uri originalUri = data.getData();
                    if (originalUri != null) {
                       try {
                          byte[] content = ShareUtils.readBytes(cr
                            .openInputStream(originalUri));
              		      BitmapFactory.Options opts = new BitmapFactory.Options();
                          opts.inJustDecodeBounds = true;
                          ShareUtils.decodeBitmap(content, opts);

                          opts.inSampleSize = ShareUtils.computeSampleSize(opts, -1, maxH * maxW);
                          opts.inJustDecodeBounds = false;

                          // An out-of-memory or read error leaves bitmap null, which leads to the
                          // failure message below.
                          try {
                            bitmap = ShareUtils.decodeBitmap(content, opts);
                          } catch (OutOfMemoryError e) {
                          }
                       } catch (Exception e) {
                       }
                    } else {
                    	bitmap = ShareUtils.loadBitmap(photoPath, maxH, maxW);
                    }
            	}

             	if (bitmap != null) {
             		hasPicture = true;

             		// Rotation is read from the EXIF data of the file at photoPath.
             		int rotate = getExifRotation(photoPath);
             		if (rotate != 0) {
             			bitmap = ShareUtils.rotateBitmap(bitmap, rotate);
             		}

            		locationX = AppState.location.x;
            		locationY = AppState.location.y;
            		locationLevel = AppState.location.level;
            		locationAccuracy = AppState.location.accuracy;

            		// The file name is the last "/" part of photoPath; the full picture is saved
            		// under it before any display rotation.
            		String[] items = AppState.split(photoPath, "/");
            		if (items != null && items.length > 0) {
	            		String snapName = items[items.length - 1];
	            		ShareUtils.saveBitmap(bitmap, AppState.picDir, snapName);
	            		ListPosition result = AppState.nav.addPicture(true, locationX, locationY, 0,
	            				(byte) 0, 0, "", "", "", (byte) 0, (byte) 0, "", (short) 0, (short) 0,
	            				snapName);

	        			AppState.nav.save(ShareUtils.getStorePath(storeType), AppState.nav.fileName);

	        			// Wider-than-tall pictures are turned 90 degrees for display and the
	        			// thumbnail; the saved full picture keeps its orientation.
	        			if (bitmap.getWidth() > bitmap.getHeight()) {
	        				bitmap = ShareUtils.rotateBitmap(bitmap, 90);
	        			}

			        	picView = (ImageView) this.findViewById(R.id.iv_img);
			        	picView.setImageBitmap(bitmap);
			        	picView.invalidate();

						// The thumbnail uses the picture name with a leading "_": "12_3_1000.jpg"
						// gives "_12_3_1000.jpg".
						String itemName = "_" + snapName;
			            ShareUtils.saveThumbnail(bitmap, 114, AppState.thumbDir, itemName);
			    		updateButtons();

			    		// A non-null position from addPicture becomes the current one; with
			    		// auto-upload the picture and its thumbnail are sent at once. Otherwise
			    		// the item index becomes -1.
			    		if (result != null) {
			    			voiceButton.setVisibility(View.INVISIBLE);
			    			position = result;

		            		if (autoUpload) {
		            			ShareUtils.uploadFile(this, AppState.nav.fileName,
									 0, position.groupIndex, position.itemIndex,
									 AppState.picDir,
									 snapName, ShareUtils.picServerDir, ShareUtils.uploadUrl,
									 ShareUtils.getSessionId(), 12,
									 handler, false, 0);

		            			ShareUtils.uploadFile(this, AppState.nav.fileName,
										 0, position.groupIndex, position.itemIndex,
										 AppState.thumbDir,
										 itemName, ShareUtils.thumbServerDir, ShareUtils.uploadUrl,
										 ShareUtils.getSessionId(), 10,
										 handler, false, 0);
		            		}
			    		} else {
			    			position.itemIndex = -1;
			    		}
            		}
            	} else {
         			AppState.showMessage("拍照不成功,可能SD卡空间不够!", (byte) 120, 1);
            	}
        	} break;

            case 4: {
            	// Shows the bitmap carried in the result's "data" extra without saving it.
            	bitmap = (Bitmap) data.getParcelableExtra("data");
            	if (bitmap != null) {
            		picView.setImageBitmap(bitmap);
            	}
            } break;
            // Editor or name results carry the same extras as a start intent, so loadFromIntent
            // reloads from them; the new item starts without a picture.
            case REQUEST_TEXT: {
            	loadFromIntent(data, false);
            	hasPicture = false;
            	updateButtons();
            	wxLaunched = false;
            } break;
            default:
            	break;
        	}
        }
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.voice: {
        		refreshVoice();
        	} break;

        	case R.id.btn_last: {
   				// Clearing the remembered names lets the newly shown item start its own downloads.
   				lastVoiceFile = null;
   				lastPicFile = null;

        		// Viewing mode steps back one item and moves to the last item of the previous
        		// group when it passes the first; camera mode asks to delete instead.
        		if (mode == 1) {
                    position.itemIndex--;
                    if (position.itemIndex < 0) {
                    	stepPicture(false);
                    }
                    refreshView();
        		} else {
        			if (mode == 2) {
        				confirmDelete();
        			}
        		}
        	} break;

        	case R.id.btn_next: {
    			lastVoiceFile = null;
    			lastPicFile = null;

        		// Viewing mode steps forward and moves to the next group past the last item;
        		// camera mode takes a photo, first warning when no position is found yet.
        		if (mode == 1) {
                    position.itemIndex++;

                    String[] items = getItems();
                    if (items == null || position.itemIndex >= items.length) {
                    	stepPicture(true);
                    }
                    refreshView();
        		} else {
        			if (mode == 2) {
    	           		if (!ShareUtils.located) {
    	           			new AlertDialog.Builder(this)
    	           			.setTitle("提示")
    	           			.setMessage("还没定位，所拍照片不能在地图上显示。是否继续？")
    	           			.setPositiveButton("继续", new DialogInterface.OnClickListener() {
    	           				public void onClick(DialogInterface dialog, int which) {
    	           					takePhoto();
    	           		        }
    	           			})
    	           			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    	           			    public void onClick(DialogInterface dialog, int which) {
	           			     }
    		       	             }).create()
    		          		 .show();
    	           		} else {
    	           			takePhoto();
    	           		}
        			}
        		}
        	} break;

        	case R.id.btn_title_left: {
			    showLoginMenu();
        	} break;

        	case R.id.btn_title_makenav: {
			    showCameraMenu();
        	} break;

        	default:
        		break;
        }
	}

    void deleteCurrent() {
		lastVoiceFile = null;
		lastPicFile = null;

    	// Removes the current item and saves under the camera store path (type 2) whatever
    	// storeType holds.
    	if (position != null) {
    		AppState.nav.groups.remove(position);
			AppState.nav.save(ShareUtils.getStorePath(2), AppState.nav.fileName);

			refreshView();
			updateButtons();
    	}
     }

	/*
	 * take photo
	 */
	void takePhoto() {
	    // The name follows the record-name rule with the time in seconds and ".jpg"; EXTRA_OUTPUT
	    // makes the camera write the full image to photoPath, which onActivityResult reads when no
	    // data comes back.
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    clock.setToNow();
	    String name = ShareUtils.account.userId == 0 && ShareUtils.simSerial != null ?
	    		ShareUtils.simSerial : ShareUtils.account.userId + "_" + ShareUtils.account.subId;
	    photoPath = AppState.picDir + "/" +
	    				name + "_" + clock.toMillis(false) / 1000L + ".jpg";
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
	    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	void refreshView() {
        String[] items = getItems();

		// The voice button, player and image are reset first, so an item without a picture or
		// voice shows none of the previous item's.
		voiceButton.setVisibility(View.GONE);
		AppState.player = ShareUtils.stopPlayer(AppState.player);
		picView.setImageBitmap(null);

        if (items != null && items.length >= 1) {
        	// itemIndex indexes the items array directly, so it must lie within the current
        	// group's items whenever this runs.
        	String segment[] = AppState.split(items[position.itemIndex], "|");

        	if (segment != null && segment.length >= 4) {
        		TextView tv = (TextView) findViewById(R.id.tv_title_name);

        		// An empty field 0 falls back to the nav title.
        		if (segment[0].length() > 0) {
        			tv.setText(segment[0]);
        		} else {
        			tv.setText(title);
        		}

    			// Field 1 names a picture only when longer than 3 characters; any earlier bitmap
    			// is recycled before the new file is loaded.
    			if (segment[1].length() > 3) {
    				Drawable drawable = picView.getDrawable();
    				picView.setImageBitmap(null);
    				if (drawable != null) {
        				Bitmap old = ((BitmapDrawable) drawable).getBitmap();
        				if (old != null && !old.isRecycled()) old.recycle();
    				}
        			Bitmap picture = ShareUtils.loadBitmap(AppState.picDir + "/" + segment[1],
        					  AppState.screenWidth, AppState.screenHeight);

    				hasPicture = true;
        			if (picture == null) {
    					//download pic from server if not exist
    					File f = new File(AppState.picDir, segment[1]);
						// A missing picture is requested only when its name differs from the last
						// requested one; the progress dialog appears only if the download starts.
						boolean picChanged =
							lastPicFile == null ||
							!lastPicFile.equals(segment[1]);
            			lastPicFile = segment[1];

						if (picChanged && AppState.download(null, ShareUtils.picServerDir,
								 		  		   segment[1],
								 		  		   handler,
								 		  		   1,
								 		  		   f,
								 		  		   0,
								 		  		   NavConfig.fullImage,
								 		  		   18,
								 		  		   true,
								 		  		   null,
								 		  		   0,
								 		  		   null)) {
							downloadDialog = ProgressDialog.show(this, null,
									"正从网上下载...", true, true, downloadCancelListener);
						}
    				} else {
		   			    // Pictures wider than tall are shown turned 90 degrees.
		   			    picView.setImageBitmap(picture.getHeight() < picture.getWidth()
		   			    		? ShareUtils.rotateBitmap(picture, 90) : picture);
		   			    picView.invalidate();
        			}
    			}

        		parseSelectedItem();

				if (voiceFileName != null) {
					voiceButton.setVisibility(View.VISIBLE);
				}

				prepareVoiceDownload();

	        	// Voice plays automatically only in viewing mode with auto-play on and a voice
	        	// name present.
	        	if (mode == 1 && voiceFileName != null &&
	        		ShareUtils.autoPlayVoice) {
	        		refreshVoice();
	        	}
        	}
        }
    }
}
