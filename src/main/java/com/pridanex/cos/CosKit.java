/*
 * Bridges a Cocos JavaScript layer to Tencent COS object storage: static entry points forward to a
 * lazily created singleton that holds temporary credentials, a CosXmlService and a map of
 * in-flight uploads keyed by destination object name. initTmpKey must run before uploadFile or
 * queryFile, because it stores the keys and builds the service that those calls use directly. When
 * the SDK needs credentials, ServerCredentialProvider reads the stored keys back from the
 * singleton. Progress, results, failures and single cancels go back through onCallback, which
 * wraps them in JSON, Base64-encodes it and calls cosKit.nativeCall in JavaScript.
 */
package com.pridanex.cos;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.pridanex.AppHelper;
import com.pridanex.CocosBaseActivity;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class CosKit {
	/**
	 * Temporary credentials and region set by setTmpKeyInfo; startTime and expiredTime are parsed
	 * from strings and passed unchanged to SessionQCloudCredentials.
	 */
	public class TmpKeyInfo {
		public String tmpSecretId;
		public String tmpSecretKey;
		public String sessionToken;
		public long startTime;
		public long expiredTime;
		public String region;
	}
	public class UploadingStatus {
		public static final int STATUS_IDLE = 0;
		public static final int STATUS_UPLOADING = 1;
	}

	private static final String TAG = "TENCENT_COS";

	/**
	 * Single shared instance, built by getInstance from the current Cocos activity.
	 */
	private volatile static CosKit _instance = null;

	/**
	 * Null until initService runs; uploadFile and queryFile use it without a check, while the two
	 * cancel methods test it for null.
	 */
	private CosXmlService cosXmlService;

	private Context context;

	/**
	 * One object created in the constructor and overwritten field by field, so the credential
	 * provider reads whatever keys were set last.
	 */
	private TmpKeyInfo tmpKeyInfo;

	// 进行中的上传请求 key = 目标文件名
	private  Map<String, CosXmlRequest> requestMap;
	/**
	 * On first use, creates the singleton from the Cocos activity and initialises the FileUtils
	 * provider; later calls return the same instance.
	 */
	public static CosKit getInstance() {
		if (_instance == null) {
			CocosBaseActivity activity = (CocosBaseActivity) Cocos2dxHelper.getActivity();
			_instance = new CosKit(activity);
            FileUtils.initProvider();
		}
		return _instance;
	}

	/**
	 * startTime and expiredTime must be decimal strings, otherwise Long.parseLong throws
	 * NumberFormatException before the service is built; each call replaces the service.
	 */
	public static void initTmpKey(String tmpSecretId, String tmpSecretKey, String sessionToken, String startTime, String expiredTime, String region) {
		Log.v(TAG, "CosKit initTmpKey tmpSecretId: " + tmpSecretId + " startTime: " + startTime);
		CosKit.getInstance().setTmpKeyInfo(tmpSecretId, tmpSecretKey, sessionToken, startTime, expiredTime, region);
		/// 这儿传入的是临时密钥初始化service
		CosKit.getInstance().initService();
	}

	/**
	 * The upload goes to the region given to initTmpKey, because the service was built with that
	 * region.
	 */
	public static void uploadFile(final String localFullPath, final String dest, final String bucket, final String region) {
        CosKit.getInstance().uploadFile(localFullPath, dest, bucket);
	}


    public static void queryFile(final String dest, final String bucket, final String region) {
        CosKit.getInstance().queryFile(dest, bucket);
    }

	/**
	 * taskId is the dest object name that keys the request map.
	 */
	public static void cancelUpload(final String taskId) {
		Log.d(TAG, "CosKit cancelUpload");
		CosKit.getInstance().cancelUploadTask(taskId);
	}

	public static void cancelAllUpload() {
		Log.d(TAG, "CosKit cancelUpload");
		CosKit.getInstance().cancelAllUploadTask();
	}

	public static boolean hasUpload(final String taskId) {
		Log.d(TAG, "CosKit hasUploadTask");
		return CosKit.getInstance().hasUploadTask(taskId);
	}


	/**
	 * The map is wrapped as synchronized so that each single get, put or remove is atomic.
	 */
	public CosKit(Context context) {
		this.context = context;
		tmpKeyInfo = new TmpKeyInfo();
		requestMap = Collections.synchronizedMap(new HashMap<String, CosXmlRequest>());
	}

	/**
	 * Sets a JavaScript global flag; a failure is only logged.
	 */
	public void init_environment() {
		try {
			AppHelper.callJsFun("window._pridanex_cos_version = 1;");
		} catch (Exception ex) {
			Log.e(TAG, "CosKit init_environment error: " + ex.toString());
		}
	}

	/**
	 * Produces {error, msg, data}, leaving out msg and data when they are null or empty. The JSON
	 * is Base64-encoded with NO_WRAP, so the text has no quotes or line breaks to break the quoted
	 * JavaScript argument. For example, a cancel becomes cosKit.nativeCall("<base64 of the
	 * JSON>").
	 */
	public void onCallback(final int error, final String msg, final JSONObject data) {
		try {
			JSONObject returnJson = new JSONObject();
			returnJson.put("error", error);
			if (msg != null && msg.length() > 0) {
				returnJson.put("msg", msg);
			}
			if (data != null && data.length() > 0) {
				returnJson.put("data", data);
			}
			AppHelper.callJsFun("cosKit.nativeCall(\"" + new String(Base64.encode(returnJson.toString().getBytes(), Base64.NO_WRAP)) + "\")");
		} catch (Exception ex) {
			Log.e(TAG, "CosKit onCallback error: " + ex.toString());
		}
	}

	/**
	 * Only stores values; initTmpKey calls initService after this.
	 */
	public void setTmpKeyInfo(String tmpSecretId, String tmpSecretKey, String sessionToken, String startTime, String expiredTime, String region) {
		tmpKeyInfo.tmpSecretId = tmpSecretId;
		tmpKeyInfo.tmpSecretKey = tmpSecretKey;
		tmpKeyInfo.sessionToken = sessionToken;
		tmpKeyInfo.startTime = Long.parseLong(startTime);
		tmpKeyInfo.expiredTime = Long.parseLong(expiredTime);
		tmpKeyInfo.region = region;
	}

	public TmpKeyInfo getTmpKeyInfo() {
		return tmpKeyInfo;
	}

	// 上传文件到Cos
	public void uploadFile(final String localFullPath, final String dest, final String bucket) {

		// Error 1 means the local file is missing and error 2 means dest already has a tracked
		// upload; in both cases the method returns before any request starts.
		File file = new File(localFullPath);
		Log.v(TAG, "CosKit uploadFile fileExist: " + file.exists() + " path: " + file.getPath());
		if (!file.exists()) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("filePath", localFullPath);
				jsonObject.put("fileName", dest);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			onCallback(1, "文件不存在！", jsonObject);
			return ;
		}

		// Only one tracked upload may exist per dest, so a second call for the same dest while the
		// first is in flight gets error 2.
		if (requestMap.containsKey(dest)) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("filePath", localFullPath);
				jsonObject.put("fileName", dest);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			onCallback( 2, "已存在同一个上传请求！", jsonObject);
			return;
		}

		PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, dest, localFullPath);
		// 设置传输进度监听
		putObjectRequest.setProgressListener(new CosXmlProgressListener() {
			@Override
			public void onProgress(long progress, long max) {
				Log.v(TAG, "CosKit uploadFile onProgress: " + progress + "/" + max );
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("type", "uploading");
					if (max <= 0) {
						Log.w(TAG, "CosKit 没有拿到文件字节数 不更新进度 ");
						return;
					}
					// Whole-number percent, truncated: 512 of 2048 bytes gives 51200 / 2048 = 25.
					// Multiplying before dividing keeps small ratios from rounding to zero.
					final long percent = progress * 100 / max;
					jsonObject.put("percent",  (int)percent);
					jsonObject.put("filePath", localFullPath);
					jsonObject.put("fileName", dest);
					onCallback(0, null, jsonObject);
				}catch (Exception ex) {
					Log.w(TAG, "CosKit uploadFile onProgress error: " + ex.toString());
					// A failure while reporting progress untracks dest, so hasUpload turns false
					// and a new upload for dest is accepted while this request keeps running.
					requestMap.remove(dest);
				}
			}
		});


		// The request is tracked before the async call starts, so a listener that fires quickly
		// still finds this request under dest.
		requestMap.put(dest, putObjectRequest);
		// 使用异步回调
		cosXmlService.putObjectAsync(putObjectRequest, new CosXmlResultListener() {
			@Override
			public void onSuccess(CosXmlRequest request, CosXmlResult result) {
				Log.v(TAG, "CosKit uploadFile result: " + ((PutObjectResult) result).eTag);
				try {
					JSONObject returnJson = new JSONObject();
					returnJson.put("type", "complete");
					returnJson.put("percent", 100);
					returnJson.put("filePath", localFullPath);
					returnJson.put("fileName", dest);

					final PutObjectResult putObjectResult = (PutObjectResult) result;

					JSONObject detailJson = new JSONObject();
					if (putObjectResult.eTag != null) {
						final String currentETag = putObjectResult.eTag.replaceAll("\"", ""); // etag 需要去除双引号
						detailJson.put("eTag", currentETag);
					}
					// The access URL is always sent, and the eTag only when the SDK returned one.
					detailJson.put("accessUrl", putObjectResult.accessUrl);

					returnJson.put("detail", detailJson);
					CosKit.this.onCallback(0, null, returnJson);
				} catch (Exception e) {
					Log.w(TAG, "CosKit uploadFile onSuccess error: " + e.toString());
				}

                // Runs even if building the JSON failed, so the same dest can be uploaded again. A
                // newer upload that took dest after a cancel stays tracked.
                if (requestMap.get(dest) == request) {
                    requestMap.remove(dest);
                }
			}

			@Override
			public void onFail(CosXmlRequest request, CosXmlClientException exception, CosXmlServiceException serviceException) {
				// After a cancel, dest may belong to a newer upload, which this failure must not
				// report or untrack.
				if (requestMap.containsKey(dest) && requestMap.get(dest) != request) {
					return;
				}
				// Both kinds of failure reach JavaScript as error 1 with the same message; they
				// differ only in which exception's stack trace is printed.
				if (exception != null) {
					exception.printStackTrace();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("filePath", localFullPath);
						jsonObject.put("fileName", dest);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					onCallback(1, "网络异常！", jsonObject);
				} else {
					serviceException.printStackTrace();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("filePath", localFullPath);
						jsonObject.put("fileName", dest);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					onCallback(1, "网络异常！", jsonObject);
				}
				// As in onSuccess, dest is untracked only while it still maps to this request.
				if (requestMap.get(dest) == request) {
					CosKit.this.requestMap.remove(dest);
				}
			}
		});
	}

	/**
	 * Builds an HTTPS service for the region in tmpKeyInfo. The keys are not passed here;
	 * ServerCredentialProvider fetches them when the SDK asks for credentials.
	 */
	public void initService() {
		// 使用已经获取到的临时密钥初始化
		CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
				.setRegion(tmpKeyInfo.region)
				.isHttps(true)
				.builder();

		Log.v(TAG, "CosKit initService tmpSecretId: " + tmpKeyInfo.tmpSecretId + " region: " + tmpKeyInfo.region);

		// 初始化 CosXmlService
		context = Cocos2dxActivity.getContext();
		// The context field is replaced with the Cocos activity context before the service is
		// created.
		cosXmlService = new CosXmlService(context, serviceConfig, new ServerCredentialProvider());
	}

	/**
	 * Returns the keys the singleton holds at the moment the SDK asks, without any network
	 * request.
	 */
	public static class ServerCredentialProvider extends BasicLifecycleCredentialProvider {
		@Override
		protected QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException {
			// 使用已保存的临时密钥
			TmpKeyInfo info = CosKit.getInstance().getTmpKeyInfo();
			Log.v(TAG, "CosKit SessionQCloudCredentials tmpSecretId: " + info.tmpSecretId);
			return new SessionQCloudCredentials(info.tmpSecretId, info.tmpSecretKey,
					info.sessionToken, info.startTime, info.expiredTime);
		}
	}

    /**
     * Sends a HEAD request for dest and reports its ETag, with quotes removed, as a complete
     * event. If there is no etag header, the lookup throws inside the try block and JavaScript
     * gets error 1.
     */
    public void queryFile(final String dest, final String bucket) {
		HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucket, dest);
		cosXmlService.headObjectAsync(headObjectRequest, new CosXmlResultListener() {
			@Override
			public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
				HeadObjectResult headObjectResult = (HeadObjectResult) cosXmlResult;
				Log.v(TAG, "CosKit queryFile result: " + cosXmlResult.printResult() + " " + headObjectResult.headers.get("etag") + " " + headObjectResult.headers.toString());
				try {
					String etag = headObjectResult.headers.get("etag").get(0).replace("\"", "");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("type", "complete");
					jsonObject.put("msg", "query file success! etag: " + etag);
					jsonObject.put("etag", etag);
					CosKit.this.onCallback(0, null, jsonObject);
				} catch (Exception ex) {
					Log.w(TAG, "CosKit queryFile error: " + ex.toString());
					CosKit.this.onCallback(1, "网络异常！", null);
				}
			}

			@Override
			public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException clientException, CosXmlServiceException serviceException) {
				if (clientException != null) {
					Log.v(TAG, "CosKit queryFile failed clientException errorCode: " + clientException.errorCode + " msg: " + clientException.toString());
					clientException.printStackTrace();
					CosKit.this.onCallback(1, "网络异常！", null);
				} else {
					Log.v(TAG, "CosKit queryFile failed serviceException errorCode: " + serviceException.getMessage());
					serviceException.printStackTrace();
					CosKit.this.onCallback(1, "网络异常！", null);
				}
			}
		});
	}

	/**
	 * Cancels and untracks the request for dest if there is one, then reports a cancel event even
	 * when dest had none. Removing the entry at once lets a new upload reuse dest, and the
	 * identity checks in the listeners keep the old request from touching that newer entry.
	 */
	public void cancelUploadTask(final String dest) {
		Log.d(TAG, "CosKit.cancel " + dest);
		CosXmlRequest request = requestMap.get(dest);
		if (cosXmlService != null && request != null) {
			cosXmlService.cancel(request);
			requestMap.remove(dest);
		}
		JSONObject returnJson = new JSONObject();
		try {
			returnJson.put("fileName", dest);
			returnJson.put("type", "cancel");
			CosKit.this.onCallback(0, "取消上传", returnJson);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends nothing to JavaScript, and leaves the map unchanged while the service is null.
	 */
	public void cancelAllUploadTask() {
		if (cosXmlService != null) {
			cosXmlService.cancelAll();
			requestMap.clear();
		}
	}

	/**
	 * True from uploadFile's put until success, failure, cancel or a progress error removes dest.
	 */
	public boolean hasUploadTask(final String dest) {
		return requestMap.containsKey(dest);
	}

}
