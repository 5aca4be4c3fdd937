/*
 * Hosts the Cocos2d-x JavaScript game and connects it to push, device-ID, deep-link, permission
 * and debug features. onCreate builds the push broadcast action from the package name and reads
 * TARGET_DEVICE metadata. After initJPush registers PushMsgReceiver, each matching broadcast is
 * wrapped as JSON and passed to JavaScript through onPushCMD on the GL thread. Every onResume runs
 * handleIntentData, which leaves the deep-link query or a base64 JSON of the extras in
 * intentExtrasStr for JavaScript to collect with getIntentExtras. getResources records the
 * starting font scale and weight, and onConfigurationChanged restarts the app when either changes.
 */
package com.pridanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.pridanex.oaid.OAIDHelper;
import com.pridanex.photopicker.PhotoPicker;
import com.pridanex.push.JPushKit;
import com.pridanex.share.CameraUtil;
import com.pridanex.share.ShareKit;
import com.pridanex.utils.ApiCompat;
import com.pridanex.utils.AppUtils;
import com.pridanex.utils.PermissionsUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public
abstract class CocosBaseActivity extends Cocos2dxActivity
{
	/**
	 * Extra names that PushMsgReceiver reads from the push broadcast.
	 */
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_TITLE = "title";

	/**
	 * Static, so it is shared by every instance; onResume sets it true before super.onResume and
	 * onPause sets it false.
	 */
	public static boolean isForeground = false;
	private IDDShareApi mIDDShareApi;//钉钉分享
	private OAIDHelper oaidHelper;
	private String logtag = "pridanex";
	/**
	 * Read once in onCreate from manifest metadata; the value "tv" makes initJPush skip push
	 * setup.
	 */
	public static String target_device = "" ;
	/**
	 * 监听类相关
 	 */
	public class PushMsgReceiver extends BroadcastReceiver{

			/**
			 * Handles only intents whose action equals MESSAGE_RECEIVED_ACTION. The extras text is
			 * inserted unquoted, so it must already be JSON object text; empty extras become {}.
			 * For example, message hello with no extras produces {"msg":"hello","extra":{}}.
			 */
			@Override
			public
			void onReceive (Context context, Intent intent){
				if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())){
					String messge = intent.getStringExtra(KEY_MESSAGE);
					String extras = intent.getStringExtra(KEY_EXTRAS);
					if (!JPushKit.isEmpty(extras)){
						Log.v(AppHelper.appTag,"extras : " + extras + "\n");
					}else{
						extras = "{}";
					}

					String data = "{\"msg\":" + JSONObject.quote(messge) + ",";
					data+="\"extra\":";
					data+=extras + "}";

					onPushCMD(data);
				}
			}
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();

		// Fallback used only if the package lookup fails. The resolved name prefixes the action,
		// e.g. com.pridanex.play2math.MESSAGE_RECEIVED_ACTION.
		String packName = "com.pridanex.play2math";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			packName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// This must be set before registerMessageReceiver runs, because the receiver's filter
		// reads this static field.
		MESSAGE_RECEIVED_ACTION = packName+".MESSAGE_RECEIVED_ACTION";
		Log.v("pridanex","MESSAGE_RECEIVED_ACTION:" + MESSAGE_RECEIVED_ACTION);
		target_device = AppUtils.getMetaData(this).getString("TARGET_DEVICE");

		// 打开调试设置的按键序列
		enableDebugCodes = new int[]{
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP
		};
		// Must come after enableDebugCodes is assigned, because it sizes inputDebugTimes from that
		// array's length (20 presses).
		initDebugInput();

		// OAID setup starts here only when an OAID is already cached; otherwise it is not started
		// in onCreate.
		if (!OAIDHelper.getInstance().getCachedOAID(this).isEmpty()){
			Log.d(AppHelper.appTag,"已经获得过了OAID，初始化APP的时候就得到了。");
			initMdidSdk();
		}
	}


	/**
	 * Passes the cert path, cert URL and app ID from metadata to OAIDHelper. With a cached OAID,
	 * JavaScript is told at once. Without one, the certificate is initialised on the GL thread;
	 * onCertInited passes the cert string to getDeviceIds, and onIdsValid notifies JavaScript.
	 */
	protected
	void initMdidSdk(){

		//读取证书配置
		Bundle bundle = AppUtils.getMetaData(this);
		String certPath = bundle.getString("OAID_CERT_PATH");
		String certURL = bundle.getString("OAID_CERT_URL");
		String appID = bundle.getString("APP_ID");
		OAIDHelper.getInstance().setConfig(certPath,certURL,appID);
        String cached_oaid = OAIDHelper.getInstance().getCachedOAID(this);
        if (cached_oaid.equals(""))
        {
            //读取证书
            Log.d(AppHelper.appTag,"no cached oaid,get it from oaid sdk");
            // Captured because inside the anonymous classes below, this refers to those classes
            // and not to the activity.
            final CocosBaseActivity ctx = this;
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OAIDHelper.getInstance().initCert(ctx, new OAIDHelper.AppIdsUpdater() {
                        @Override
                        public void onIdsValid(String oaid) {
                            Log.d(AppHelper.appTag,"获得了OAID：" + oaid);
                            AppHelper.tellJsOAIDReady();
                        }
                        @Override
                        public void onCertInited(String certstr) {
                            OAIDHelper.getInstance().getDeviceIds(ctx,certstr,true,false,false);

                        }
                    });

                }
            });

        } else {
            Log.d(AppHelper.appTag,"get cached oaid from share:" + cached_oaid);
            AppHelper.tellJsOAIDReady();

        }


	}
	//初始化jpush
	protected void initJPush(final String JPUSH_APP_ID,final String channel) {

	    //判断必要的参数是否存在
		if((target_device.equals("tv")) ||
           (JPUSH_APP_ID == null) || JPUSH_APP_ID.equals(""))
        {
			// A TV target or a missing app ID leaves push disabled. That keeps the JPush calls in
			// onResume, onPause and onDestroy switched off, and no receiver is registered.
			isPushEnabled = false;
			return;
		}

		JPushInterface.setBadgeNumber(this, 0);
		// Initialisation is posted to the UI thread, so isPushEnabled becomes true only after it
		// runs. Lifecycle callbacks that arrive before then skip the JPush calls.
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JPushKit.init(JPUSH_APP_ID, channel);
				isPushEnabled = true;
			}
		});
		// Registered right away, before the posted init runs. onDestroy unregisters it only if
		// isPushEnabled became true.
		registerMessageReceiver();

	}
	public boolean isPushEnabled = false;

	//===========================================================================
	//按键退出相关
	//===============================================================================
	protected void registerKey() {
		// Back is acted on at key-up. Returning false lets the event continue to other handlers.
		this.getGLSurfaceView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public
			boolean onKey(View view, int i, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					if (i == KeyEvent.KEYCODE_BACK) {
						keyBackExitApp();
					}
				}
				return false;
			}
		});
	}

	private long backLastTime;
	protected void keyBackExitApp() {

		// Double-press exit. backLastTime starts at 0, so the first press always shows the toast.
		// For example, a press at 10000 ms records the time; a press at 11500 ms (gap 1500, not
		// over 2000) exits the process; a press at 12500 ms (gap 2500) only shows the toast again.
		if (System.currentTimeMillis() - backLastTime > 2000){
			backLastTime = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		}else{
			System.exit(0);
		}

	}

	//===============================================================================
	//onNewIntent情况处理
	//===============================================================================
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the onResume that follows makes handleIntentData read the
		// new intent instead of the launch intent.
		setIntent(intent);
		Log.d(AppHelper.appTag, "onNewIntent");
	}
    //===============================================================================
    //intent处理，有几种情况，获得scheme，以及Intent中包含的数据
    //===============================================================================
    protected String intentExtrasStr = "";
	/**
	 * An empty string means nothing is pending. Passing true clears the value, so each payload is
	 * handed over once.
	 */
	public String getIntentExtras(boolean isClear){

		String ret = intentExtrasStr;
		if(isClear){
			intentExtrasStr = "";
		}
		return  ret;
	}
	// tell js to handle deeplink data
	private void handleIntentData() {
		 Log.d(AppHelper.appTag,"handleIntentData--->start");
		 String appScheme = AppHelper.getAppName();
		 try {
			 Intent intent = getIntent();
			 if (intent != null) {
				 // scheme
				 Uri data = intent.getData();
				 String schemeData = null;
				 if (data != null) {
					 Log.d(AppHelper.appTag,"handleIntentData getScheme:"+data.getScheme());
					 Log.d(AppHelper.appTag,"handleIntentData getPath:"+data.getPath());
					 Log.d(AppHelper.appTag,"handleIntentData getQuery:"+data.getQuery());
					 Log.d(AppHelper.appTag,"handleIntentData getEncodedPath:"+data.getEncodedPath());
					 Log.d(AppHelper.appTag,"handleIntentData getEncodedQuery:"+data.getEncodedQuery());
							// For example , data is "pridanex:?shareid=AAAAAAAA", then
					 if(data.getScheme().length() > 0  && appScheme.length() > 0){
						 Log.d(AppHelper.appTag," handleIntentData  1");

						if(data.getScheme().equals("pridanex") || data.getScheme().equals(appScheme) ) {
							schemeData = data.getEncodedQuery();
							Log.d(AppHelper.appTag," handleIntentData  2");
							intentExtrasStr =  schemeData;
							intent.setData(null);
							return;
						}
						Log.d(AppHelper.appTag," handleIntentData  3");
					 }
					 Log.d(AppHelper.appTag," handleIntentData  4");
				 }

				 Log.d(AppHelper.appTag," handleIntentData  5");
				 // extras
				 Bundle bundle = intent.getExtras();

				 if (bundle == null) {
					 Log.d(AppHelper.appTag, "getExtras:null bundle");
					 return;
				 }

				 Log.d(AppHelper.appTag, "getExtras");
				 JSONObject extrasObject = new JSONObject();
				 Set<String> keys = bundle.keySet();

				 // A base64_string extra is passed through unchanged and takes priority over any
				 // other extras.
				 if(keys.contains("base64_string")){  //如果base64_String直达 base64的方式

					 Log.d(AppHelper.appTag," handleIntentData  6");
					 intentExtrasStr = bundle.get("base64_string").toString();
					 Log.d(AppHelper.appTag, "base64_string:"+intentExtrasStr);
					 intent.removeExtra("base64_string");
					 return;
				 }else{
					 Log.d(AppHelper.appTag," handleIntentData  7");
				 }

				 // Each extra is copied into the JSON and removed from the intent. A key whose
				 // value cannot be added is logged and skipped.
				 for (String key : keys) {
					 Log.d(AppHelper.appTag," handleIntentData  8");
					 try {
						 extrasObject.put(key, bundle.get(key));
						 Log.d(AppHelper.appTag, "intent key:" + key);
						 intent.removeExtra(key);
					 } catch (JSONException ex) {
						 Log.d(AppHelper.appTag," handleIntentData  9");
						 Log.d(AppHelper.appTag, "Can not put value of key to json");
						 ex.printStackTrace();
					 }
				 }


				 Log.d(AppHelper.appTag, extrasObject.toString());

				 // Encoded with NO_WRAP so the result is one line. For example, {"k":"v"} becomes
				 // eyJrIjoidiJ9. A non-null bundle with no keys still yields e30= (base64 of {})
				 // and overwrites any pending value.
				 String  retStr = new String(Base64.encode(extrasObject.toString().getBytes(), Base64.NO_WRAP));
				 Log.d(AppHelper.appTag, "extra string at below");
				 Log.d(AppHelper.appTag, retStr);

				 intentExtrasStr = retStr;
			 }
	 }catch (Exception e){
		 Log.d(AppHelper.appTag," handleIntentData  10 error");
		 e.printStackTrace();
	 }
	}

	//===============================================================================
	//Activity状态操作
	//===============================================================================
	@Override
	public
	void onResume() {
		isForeground = true;
		super.onResume();
		if(isPushEnabled){
			// The JPush resume call is made only on API 26 and up; the badge is reset on every
			// version.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				JPushInterface.onResume(getContext());
				Log.d("pridanex", "reg:" + JPushInterface.getRegistrationID(this));
			}
			JPushInterface.setBadgeNumber(this, 0);
		}

		// Runs on every resume, so both the launch intent and intents delivered through
		// onNewIntent are processed.
		handleIntentData();
	}

	@Override
	public
	void onPause() {
		isForeground = false;
		super.onPause();
		if(isPushEnabled){

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				JPushInterface.onPause(this);
			}

		}
	}

	@Override
	public
	void onStop() {
		super.onStop();
	}


	@Override
	public
	void onDestroy() {

		// Unregisters only when push was enabled and a receiver exists, which matches the cases
		// where initJPush registered one.
		if (isPushEnabled){
			if (null != pushMsgReceiver) {
				unregisterReceiver(pushMsgReceiver);
			}
		}

		super.onDestroy();
	}


	//===============================================================================
	//自定义推送处理
	//===============================================================================
	public static String MESSAGE_RECEIVED_ACTION = "com.pridanex.push.MESSAGE_RECEIVED_ACTION";
	
	private PushMsgReceiver pushMsgReceiver;
	/**
	 * On API 33 and up the receiver is registered with RECEIVER_NOT_EXPORTED through ApiCompat.
	 * Below that, senders must hold a permission named after the package. The filter uses
	 * system-high priority.
	 */
	public void registerMessageReceiver() {
		pushMsgReceiver = new PushMsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ApiCompat.registerReceiver(this, pushMsgReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(pushMsgReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		} else {
			registerReceiver(pushMsgReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}



	//===============================================================================
	//一些辅助公共函数
	//===============================================================================
	public String getAppMetaStr(String key){
		Bundle bundle = AppUtils.getMetaData( this);
		String str = "";
		try{
			// Returns "" when the key is missing. If the metadata bundle is null, the call throws
			// inside the try and the method still returns "".
			str = bundle.getString(key, "");
		}catch (Exception e){
			Log.e("pridanex-android","metadata is null or " + e.getMessage(),e);
		}
		return str;
	}



	@Override public
	Cocos2dxGLSurfaceView onCreateView() {
		// The surface is made translucent, and the EGL config asks for 5/6/5 colour bits, 0 alpha
		// bits, a 16-bit depth buffer and an 8-bit stencil buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Add the "alpha"
		glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Add the "stencil"
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}


/**
 * javascript api
 */

	public void setAppJSBEnv(){
		final CocosBaseActivity ctx = this;
		runOnGLThread(new Runnable() {
			@Override public
			void run() {
				String retString = "window.android={apiLevel:" + AppHelper.getAPILevel();

				retString += "}";
				Cocos2dxJavascriptJavaBridge.evalString( retString );

				AppHelper.getMac(ctx);

			}
		});
	}

	/**
	 * The command is base64-encoded so quotes in its JSON cannot break the single-quoted
	 * JavaScript literal. The call does nothing if window.onPushCMD is not defined.
	 */
	public
	void onPushCMD(final String cmd) {
		runOnGLThread(new Runnable() {

			@Override public
			void run() {

				Cocos2dxJavascriptJavaBridge.evalString(
						"if(window.onPushCMD!=null){window.onPushCMD('" + new String(Base64.encode(cmd.getBytes(), Base64.NO_WRAP)) + "')}" );
			}
		});
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 257 sends the returned photo through ShareKit, and code 10001 reports a
        // photo-picker result.
        if(requestCode == 257){
            String pickPhotoPath = CameraUtil.getResultPhotoPath(this, data, "/sdcard/pridanex/");

			ShareKit.getInstance().sendImgToWeixin(pickPhotoPath,ShareKit.isTimeline);

        }
        else if (requestCode == 10001){
        	//处理拍照结果
			if (resultCode == Activity.RESULT_CANCELED){
				//资源为空
				PhotoPicker.onRecordEnd(0, new ArrayList<String>(), new ArrayList<String>());
				// A cancelled pick reports empty lists and returns early, which skips the Tencent
				// dispatch at the end.
				return;
			}
			else {
				if (PhotoPicker.maxCount > 1){

					// Multi-select results arrive as string lists, and a missing list is replaced
					// by an empty one.
					ArrayList<String> list1 = data.getStringArrayListExtra("photoPaths");
					ArrayList<String> list2 = data.getStringArrayListExtra("thumbPaths");
					if(list1 == null){
						list1 = new ArrayList<String>();
					}
					if(list2 == null){
						list2 = new ArrayList<String>();
					}

					Log.v(logtag,list1.toString());
					Log.v(logtag,list2.toString());
					PhotoPicker.onRecordEnd(0, list1, list2);
				}
				else {
					// Single-select results give one path. A thumbnail is added only when it is
					// non-empty, so the thumb list may be shorter than the photo list.
					Bundle bundle = data.getExtras();
					String path = bundle.getString("photoPath");
					String thumbPath = bundle.getString("thumbPath");

					ArrayList<String> list = new ArrayList<String>();
					list.add(path);

					ArrayList<String> listThumb = new ArrayList<String>();
					if (thumbPath != null && !thumbPath.equals("")){
						listThumb.add(thumbPath);
					}
					PhotoPicker.onRecordEnd(0, list, listThumb);
				}

			}
		}

		 // Every other request code, and non-cancelled 257/10001 results, also go to the Tencent
		 // SDK.
		 Tencent.onActivityResultData(requestCode, resultCode, data, new DefaultUiListener());

    }
    public void onReq(BaseReq req) {

    }

    public void onResp(BaseResp resp) {

        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
        }
    }

	// 检测权限处理回调
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {

		// 检测到权限未获取，提示用户到设置中打开权限
		if (requestCode == -5) {
			// Only request code -5 is handled. Any denied permission opens the dialog that points
			// to app settings.
			if (!PermissionsUtils.checkGrantStatus(grantResults)) {
				showMissingPermissionDialog("请点击 \"设置\"-\"权限\"");
			}
		}
	}

	/**
	 * The dialog cannot be cancelled; its only button closes it and opens the app's settings page.
	 */
	public void showMissingPermissionDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Context ctx = this;
		builder.setMessage("当前应用需要对应的权限才能正常运行\n" + msg + " 打开所需权限");
		builder.setTitle("需要获得您的许可");
		// 对话框不可取消
		builder.setCancelable(false);
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PermissionsUtils.startAppSettings(ctx);
			}
		});

		builder.create().show();
	}

	/**
	 * The dialog cannot be cancelled; tapping its button requests the same permissions through
	 * PermissionsUtils.
	 */
	public void showReqPermissionDialog(String msg,final String ...permissions) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Activity activity = this;
		builder.setMessage(msg);
		// 对话框不可取消
		builder.setCancelable(false);
		builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PermissionsUtils.checkPermissions(activity,permissions);
			}
		});

		builder.create().show();
	}


	/**
	 * Does nothing below API 23 or when every permission is already granted. Otherwise it shows
	 * the request dialog and polls once per second on a Timer thread, starting after 1000 ms. Once
	 * nothing is missing, the task cancels itself and the app restarts.
	 */
	public void checkReqPermission(final Activity activity,String tip,final String ...perms) {
		//动态权限判断逻辑
		//6.0以下不处理，6.0以上需要申请动态权限
		if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
			return ;
		}

		boolean isAllGranted = !PermissionsUtils.lacksPermissions(this,perms);

		// 检测是否已获得权限
		if (isAllGranted) {
			return;
		}

		showReqPermissionDialog(tip,perms);
		TimerTask mExitTask = new TimerTask() {
			@Override
			public void run() {
				Boolean ret = PermissionsUtils.lacksPermissions(activity,perms);
				Log.e(AppHelper.appTag,"检测必要权限:" + ret);
				if(!ret){
					Log.e(AppHelper.appTag,"检测必要权限:重启");
					this.cancel();
					AppHelper.restartApp();
				}
			}
		};
		Timer timer = new Timer();
		// 每秒检测一次权限，全部获得后重启应用
		timer.schedule(mExitTask,1000,1000);
	}


	public void doExit(){
	}

	/**
	 * 检测调试按键序列
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key-down passes through the debug-sequence check first; the result of super is
		// returned unchanged.
		checkDebugAction(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

    protected int[] enableDebugCodes = null;
	protected long[] inputDebugTimes = null;
	/**
	 * The longest gap allowed between two consecutive presses of the sequence, in event-time
	 * milliseconds.
	 */
	protected int maxTimeBetweenDebugCodes = 1000;//最大时间间隔，毫秒
	protected int debugInputIndex = 0;

	protected void initDebugInput(){
		inputDebugTimes = new long[enableDebugCodes.length];
		debugInputIndex = 0;
	}

	protected void resetDebugInput(){
        Arrays.fill(inputDebugTimes, 0);
		debugInputIndex = 0;
	}
	/**
	 * A state machine over enableDebugCodes. A correct key stores its time and advances the index.
	 * A wrong key or a gap over 1000 ms resets the index to 0, and that press does not count as a
	 * new start. For example, at index 4 the sequence expects VOLUME_DOWN, and a fifth VOLUME_UP
	 * resets it. Auto-repeat key-downs also pass through here and count as presses.
	 */
	protected void checkDebugAction(int keyCode, KeyEvent event) {
		Log.d("onKeyDown>>", keyCode + " getRepeatCount:" + event.getRepeatCount() + " event.getDownTime():" + event.getDownTime() + "，KeyEvent.KEYCODE_VOLUME_UP：24 KeyEvent.KEYCODE_VOLUME_DOWN：25 debugInputIndex:"+debugInputIndex  ) ;
		if(debugInputIndex>0){
		Log.d("debugger", ">>"+ ( event.getEventTime()-inputDebugTimes[debugInputIndex-1])  );
		}
		//先判断
		if( keyCode != enableDebugCodes[debugInputIndex]){
			Log.d("debugger", "NOT valid key input. debugInputIndex:" + debugInputIndex ) ;
			resetDebugInput();
			return;
		}

		//判断时间间隔
		if(   (debugInputIndex>0) && (( event.getEventTime()-inputDebugTimes[debugInputIndex-1])>maxTimeBetweenDebugCodes )  ){
			Log.d("debugger", "Out time input" ) ;
			resetDebugInput();
			return;
		}


					inputDebugTimes[debugInputIndex] = event.getEventTime();
					debugInputIndex++;
					Log.d("debugger", "well done! debugInputIndex:" + debugInputIndex+"/"+enableDebugCodes.length ) ;
					// After the 20th correct press, the state is reset before the debugger
					// settings open, so the sequence can be entered again.
					if(debugInputIndex==enableDebugCodes.length){
						Log.d("debugger", "unlocked all") ;
						resetDebugInput();
						AppHelper.openDebuggerSettings();
					}
	}

	public boolean isCustomExit() {
		return false;
	}

	/**
	 * 0 means the font scale has not been captured and MAX_VALUE means the font weight has not;
	 * getResources fills both in on its first call.
	 */
	protected float originFontScale = 0;
	protected int originFontWeight = Integer.MAX_VALUE;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any change from the captured font scale restarts the app instead of adapting the running
		// layout.
		if (Float.compare(newConfig.fontScale,originFontScale) != 0){
			Log.d(AppHelper.appTag,"收到系统配置变更 fontScale: " + newConfig.fontScale);
			AppHelper.restartApp();
		}
		// fontWeightAdjustment exists only from API 31, and it is compared only after getResources
		// has captured a value.
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			if(originFontWeight!= Integer.MAX_VALUE && originFontWeight != newConfig.fontWeightAdjustment){
				Log.d(AppHelper.appTag,"收到系统配置变更 originFontWeight: " + newConfig.fontWeightAdjustment);
				AppHelper.restartApp();
			}
		}
	}
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
        // A value below 0.1 is treated as not yet captured, so only the first call records the
        // scale.
        if (originFontScale < 0.1f) {
			originFontScale = configuration.fontScale;
			Log.d(AppHelper.appTag, "获取系统配置 fontScale: " + configuration.toString());
			Log.d(AppHelper.appTag, "Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT+" Build.VERSION_CODES.S: "+android.os.Build.VERSION_CODES.S);

		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			if(originFontWeight == Integer.MAX_VALUE){
				originFontWeight = configuration.fontWeightAdjustment;
				Log.d(AppHelper.appTag, "获取系统配置 fontWeightAdjustment: " + configuration.fontWeightAdjustment);
			}
		}
		return resources;

	}
}
