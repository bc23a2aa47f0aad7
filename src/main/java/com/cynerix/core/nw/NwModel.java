/*
 * Sends the lock service's HTTP calls through a Volley queue: successes arrive as Messages on a
 * handler built from the given callback, and errors go to a per-code listener when one is
 * registered. doRequest records the listener under the integer request code. doRequestEncode adds
 * appId and, when the shared SessionManager has a session type, encodes each value with a session
 * key stored under requestCode plus salt/1000. doRealRequest maps the code to an endpoint and
 * result class, and doSpecifiedRequest posts the form. stepSucessSdk decodes replies with the same
 * key index, while handleError and sendError turn failures into ErrorCodes values.
 */
package com.cynerix.core.nw;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonSyntaxException;
import com.cynerix.SdkConfig;
import com.cynerix.AccountStore;
import com.cynerix.SessionManager;
import com.cynerix.BleLog;
import com.cynerix.PrefsUtil;
import com.cynerix.ErrorCodes;
import com.cynerix.core.nw.entity.AuthIdListInfoEntity;
import com.cynerix.core.nw.entity.AuthRecordListEntity;
import com.cynerix.core.nw.entity.CityListEntity;
import com.cynerix.core.nw.entity.ConfigEntity;
import com.cynerix.core.nw.entity.DeviceDetailEntity;
import com.cynerix.core.nw.entity.HistoryAddrEntity;
import com.cynerix.core.nw.entity.IdcardInfoEntity;
import com.cynerix.core.nw.entity.LocationEntity;
import com.cynerix.core.nw.entity.LockAuthListEntity;
import com.cynerix.core.nw.entity.LockListEntity;
import com.cynerix.core.nw.entity.LockPwdShareListEntity;
import com.cynerix.core.nw.entity.LockPwdSyncEntity;
import com.cynerix.core.nw.entity.LockUpdateInfoEntity;
import com.cynerix.core.nw.entity.LoginEntity;
import com.cynerix.core.nw.entity.LongLockPwdEntity;
import com.cynerix.core.nw.entity.LongLockPwdSyncEntity;
import com.cynerix.core.nw.entity.OpenRecordListEntity;
import com.cynerix.core.nw.entity.SdkCommonEntity;
import com.cynerix.core.nw.entity.SubDistrictCommunityInfos;
import com.cynerix.core.nw.entity.SubDistrictList;
import com.cynerix.core.nw.it.OnResultListener;
import com.cynerix.ApiConstants;
import com.cynerix.JsonUtil;
import com.cynerix.sdkjni.HzbtJni;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cynerix.volley.toolbox.FormRequestWithJSONString;
import com.cynerix.volley.toolbox.WeakRefHandler;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class NwModel implements
		ApiConstants {
	/**
	 * Each request code selects one case in doRealRequest, keys mapListeners, becomes Message.what
	 * and is the base of the session-key index; for example GET_LOCK_LIST 7001 with salt 1600000
	 * gives index 7001 + 1600 = 8601.
	 */
	public static final int LOGIN = 1001;// 登陆
	public static final int GET_SYS_CONFIG = 1004;// 获取系统配置
	public static final int LOGIN_FACE_CHECK = 1005;// 刷脸

	public static final int GET_LOCK_OPEN_RECORD = 3003;// 获取开锁记录
	public static final int GET_AUTH_RECORD = 3004;// 获取授权记录
	public static final int GET_LOCK_LIST = 7001;// 获取锁列表
	public static final int BIND_LOCK = 7002;// 绑定锁
	public static final int UNBIND_LOCK = 7003;// 解绑锁
	public static final int LOCK_SHARE = 8002;// 锁的分享
	public static final int LOCK_AUTH_IDCARD = 8003;// 身份证授权
	public static final int GET_LOCK_SHARE_LIST = 8004;// 查询锁的所有授权
	public static final int GET_AUTH_IDCARD_LIST = 8005;// 查询身份证的所有授权	
	public static final int DELETE_LOCK_SHARE = 8006;// 删除锁的所有分享
	public static final int DELETE_AUTH_IDCARD = 8007;// 删除指定身份证的所有授权
	public static final int UPLOAD_LOCK_OPEN_RECORD = 8008;// 上传开锁记录	
	public static final int UPLOAD_LOCK_OPEN_RECORD_LIST = 8010;// 门锁开锁记录,手机列表提交
	public static final int GET_AUTH_IDCARD_INFO = 8011;// 获取身份证授权信息
	public static final int LOCK_AUTH_ASSIGNMENT = 8012;// 锁的分授权
	public static final int GET_AUTH_DETAIL = 8013;//通过设备进行授权查询
	public static final int GIVE_BACK_AUTHORITY = 8014;//归还授权
	public static final int RENAME_CARD_ALIAS = 8015;//重命名
	public static final int EXTEND_AUTH_DATE = 8016;//授权过期时间延长
	public static final int CHANGE_LOCK_SETTINGS = 8018;//修改锁信息
	public static final int LOCK_SHARE_TEMP = 8019;//临时授权
	public static final int RENAME_LOCK_NAME = 8020;//修改锁名字
	public static final int GET_LOCK_SHARE_WX_LIST = 8021;//查询微信分享的所有授权
	public static final int GET_PROVINCE_LIST = 10001;// 获取省市列表
	public static final int GET_CITY_LIST = 10002;
	public static final int GET_DISTRICT_LIST = 10003;
	public static final int GET_STREET_LIST = 10004;
	public static final int GET_AREA_LIST = 10005;//根据街道id获取小区
	public static final int GET_LOCATION_LIST = 10006;//获取门栋信息
	public static final int GET_SUB_DISTRICT_LIST = 100009;//区id获取街道列表
	public static final int GET_STREET_BY_SUB_DISTRICT = 100010;//街道id获取小区id
	public static final int ADD_LOCATION = 100007;// 设备定位
	public static final int ADD_LOCATION_V2 = 100011;// 设备定位V2
	public static final int GET_HISTORY_ADDR = 100008;//获取历史地址
	public static final int GET_LOCK_UPDATE_INFO = 11001;//获取锁的升级状态
	public static final int GET_LOCK_ABC = 13001;//获取锁ABC
	public static final int GET_DNCODE_BY_NFC_ID = 15001;//获取dnCode
	public static final int GET_LOCK_PWD_SYNC = 16004;//获取同步信息列表
	public static final int UPDATE_LOCK_PWD_STATUS = 16005;//修改用户锁密码状态
	public static final int SHARE_LONG_LOCK_PWD = 17001;//长期密码分享
	public static final int GET_LONG_LOCK_PWD_SHARE_LIST = 17002;//获取长期密码分享列表
	public static final int DELETE_LONG_LOCK_PWD_SHARE = 17003;//删除无服务密码分享
	public static final int GET_LONG_LOCK_PWD_SYNC = 17004;//获取长期密码同步信息列表
	public static final int UPDATE_LONG_LOCK_PWD_STATUS = 17005;//修改用户锁密码同步状态
	public static final int COMPARE_FACE = 18001;//人脸识别（获取faceToken）
	public static final int CONFIRM_PID = 18002;//身份证识别（获取唯一标识）
	protected final boolean isEncoded = true;
	public final String TAG = getClass().getSimpleName();

	/**
	 * Created in the constructor from the given callback; every success message, and every error
	 * for a code with no listener, is posted through it.
	 */
	private Handler handler;
	private RequestQueue requestQueue;
	protected Context context;

	public NwModel(Context context, RequestQueue requestQueue,
			Handler.Callback callback) {
		handler = new WeakRefHandler(callback);
		this.requestQueue = requestQueue;
		this.context = context;
	}

	/**
	 * Messages come from the handler's own pool, so each result or error is sent on a freshly
	 * obtained Message.
	 */
	protected Message getMessage() {
		return handler.obtainMessage();
	}

	protected void sendMessage(Message message) {
		handler.sendMessage(message);
	}

	/**
	 * The queue passed to the constructor runs the request; this returns at once and the reply
	 * arrives through the request's callbacks.
	 */
	protected void sendRequest(Request<?> request) {
		requestQueue.add(request);
	}

	private OnResultListener getListener(Integer requestCode) {
		return mapListeners.get(requestCode);
	}

	/**
	 * Holds one listener per request code. A later doRequest with the same code replaces the
	 * earlier listener, so two calls in flight with one code both report errors to the newest one.
	 * A null listener leaves any earlier entry in place, and nothing here removes entries after a
	 * result.
	 */
	HashMap<Integer, OnResultListener> mapListeners = new HashMap<Integer, OnResultListener>();
	
	/**
	 * Null params or headers become empty maps so the encoding step can add appId and iterate. A
	 * non-null params map passed in is changed itself, because appId is put into it.
	 */
	public void doRequest(int requestCode, Map<String, String> params,
			Map<String, String> headers, OnResultListener onResultListener) {
		if (headers == null)
			headers = new HashMap<String, String>();
		
		if (params == null)
			params = new HashMap<String, String>();
		
		if (onResultListener != null)
			mapListeners.put(requestCode, onResultListener);
		
		// 公共参数请求顺序
		doRequestEncode(requestCode, params, headers, null);
	}

	/**
	 * Cleared at the start of each request that goes through doRequestEncode, and set to the
	 * address getUrl is fetching.
	 */
	String accessUrl = "";
	/**
	 * 在doRequest里被调用
	 * 
	 * 参数加密后访问 url
	 */
	private void doRequestEncode(final int requestCode,
			final Map<String, String> params, final Map<String, String> headers,
			final Map<String, File> files) {
		// Starts empty and receives one encoded value per plain param, then time, version and
		// token, which are added as plain values.
		Map<String, String> encodedParams = new HashMap<String, String>();
		if (BleLog.isDebug())
			printHeader(requestCode, "", params, headers);

		// appId is put before the encoding loop, so it is sent encoded like the caller's own
		// values.
		params.put("appId", PrefsUtil.getString(AccountStore.getInstance().context, "appId"));

		final String method = SessionManager.getInstance().type;
		accessUrl = "";
		// With no session type nothing is encoded: the plain params, appId included, go straight
		// to doRealRequest without time or token.
		if (TextUtils.isEmpty(method)) {
			doRealRequest(this.url, requestCode, params, headers, files);
			return;
		}

		String salt = SessionManager.getInstance().salt;
		SessionManager session = SessionManager.getInstance();
		// The salt must be a decimal number string, or Long.valueOf throws NumberFormatException.
		// Integer division drops the last three digits: requestCode 8002 and salt 1600999 give
		// 8002 + 1600 = 9602. stepSucessSdk repeats this sum from the time param to find the key
		// for the reply.
		int keyIndex = requestCode + (int) (Long.valueOf(salt) / 1000);
		// The array is created on the first encoded request and then kept on the shared session.
		if (session.sessionKeys == null) {
			session.sessionKeys = new SparseArray();
		}
		// SparseArray.append stores the current session key under this index and replaces any
		// value already there, so the reply can be decoded with the key recorded for this index.
		session.sessionKeys.append(keyIndex, session.sessionKey);
		// The key is read back through getValue with the same index that DECODE later uses.
		String sessionKey = session.getValue(keyIndex);

		StringBuilder sb = new StringBuilder();
		// Every plain parameter is sent encoded under its own name in encodedParams, which becomes
		// the request's params; an empty or null value encodes to "" because ENCODE skips it.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			sb.append(k).append("=").append(v).append(" ");
			encodedParams.put(k, ENCODE(sessionKey, v));
		}

		// time carries the plain salt, so the success callback can rebuild the key index from
		// params.get("time").
		encodedParams.put("time", salt);
		if(SdkConfig.useUid){
			encodedParams.put("version", SdkConfig.sdkVersion);
			sb.append(" version=").append(SdkConfig.sdkVersion);
		}
		sb.append(" time=").append(salt).append(" ");
		// Session type "0" sends an empty token and "1" sends the session token; any other
		// non-empty type sends no token field at all. The log labels these two cases 1 and 2, not
		// by the type value.
		if ("0".equalsIgnoreCase(method)) {
			encodedParams.put("token", "");
			sb.append("1").append("::").append("token=").append(" ");
		} else if ("1".equalsIgnoreCase(method)) {
			encodedParams.put("token", SessionManager.getInstance().sessionToken);
			// token不写入日志
			sb.append("2").append("::").append("token=")
					.append("***")
					.append(" ");
		}
		
		// Values are logged in their plain form, before encoding, with only the token masked.
		BleLog.debug(TAG, "requestCode=" + requestCode + " [params] "
				+ sb.toString());

		// encodedParams replaces params here; the caller's own params map is not sent.
		doRealRequest(this.url, requestCode, encodedParams, headers, files);
	}

	/**
	 * Builds one form request whose success and error callbacks carry the request code, so the
	 * result reaches the listener and key index of that code.
	 */
	protected <T> void doSpecifiedRequest(final int requestCode,
			final Class<T> clazz, String url, final int method,
			final Map<String, String> params, final Map<String, String> headers,
			final Map<String, File> files) {
		// Logs the params as they will be sent, which after doRequestEncode are the encoded
		// values.
		printHeader(requestCode, url, params, headers);
		if (files == null) {
			FormRequestWithJSONString request = new FormRequestWithJSONString(
					method, url, params, headers,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The time read back here is the salt doRequestEncode added; it is
							// passed on so the reply is decoded with the matching key.
							stepSucessSdk(requestCode, clazz, params.get("time"),
									response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							handleError(error, requestCode, params, headers,
									files);
						}
					});
			// 30 000 ms timeout, zero retries and backoff multiplier 1.0: a slow request fails
			// once with a timeout error and is not sent again.
			request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0,
					1.0f));
			sendRequest(request);
		}
	}


	public <T> void stepSucessSdk(final int requestCode,
			final Class<T> resultClass, final String time, final String response) {
		// The reply is first read as SdkCommonEntity to get its status; only status "1", compared
		// ignoring case, counts as success.
		if (!TextUtils.isEmpty(response) && resultClass != null) {
			try {
				SdkCommonEntity comm = JsonUtil.fromJson(response,
						SdkCommonEntity.class);
				if ("1".equalsIgnoreCase(comm.getStatus())) {
					Object result = null;
					// This recomputes the index doRequestEncode stored the key under from the "time"
					// param, so the two formulas must stay identical for decryption to find the
					// stored key. A request sent without a session type has no time and no key:
					// its answer is read as it is.
					if (comm.getData() != null && requestCode != LOCK_AUTH_IDCARD && time != null) {
						String deStr = DECODE(requestCode
								+ (int) (Long.valueOf(time) / 1000), comm
								.getData());
						// The decoder can return this marker text instead of JSON; it is reported
						// as error 6100003 and no result message is sent.
						if ("UNSIGNATURE".equalsIgnoreCase(deStr)) {
							sendError(requestCode, ErrorCodes
									.getCode(6100003),
									ErrorCodes.getMessage(6100003));
							return;
						}
						BleLog.debug(TAG, "#stepSucess2" + " requestCode="
								+ requestCode + " DECODE(data)=" + deStr);
						result = JsonUtil.fromJson(deStr, resultClass);
					} else {
						// Here the whole response body, status included, is parsed into the result
						// class.
						result = JsonUtil.fromJson(response, resultClass);
					}

					Message message = getMessage();
					message.what = requestCode;
					// arg1 = 1 marks a successful result for the handler callback; errors go to
					// the listener, or to the handler when no listener is registered.
					message.arg1 = 1;
					message.obj = result;
					sendMessage(message);
				} else {
					BleLog.trace();
					String msg = comm.getMessage();
					// A non-success reply whose message contains the check-error text or the
					// token-parameter-error text is reported as 6000005 and also broadcasts the
					// re-login intent; any other text is passed on with the server status as the
					// error code.
					if (!TextUtils.isEmpty(msg)) {
						if (msg.contains("校验错误") || msg.contains("token参数错误")) {
							sendError(requestCode, ErrorCodes
									.getCode(6000005),
									ErrorCodes
											.getMessage(6000005));
							// 清除登录
							Intent intent = new Intent(
									"com.cynerix.login.again");
							context.sendBroadcast(intent);
						} else {
							sendError(requestCode, comm.getStatus(), msg);
						}
					} else {
						// An empty or null server message gives 6000004, formatted from that same
						// empty text.
						sendError(
								requestCode,
								ErrorCodes
										.getCode(6000004),
								ErrorCodes.formatMessage(msg));
					}
				}
			} catch (JsonSyntaxException e) {
				// Only JsonSyntaxException is caught here; it becomes 6000004 with a parse-error
				// text.
				e.printStackTrace();
				sendError(requestCode,
						ErrorCodes.getCode(6000004),
						ErrorCodes.formatMessage("数据解析错误"));
			}
		} else {
			// An empty response or a null result class gives 6000004 with the request code as the
			// message text, for example "7001".
			sendError(
					requestCode,
					ErrorCodes.getCode(6000004),
					ErrorCodes
							.formatMessage(String.valueOf(requestCode)));
		}
	}

	/**
	 * errorCode is a string because it can be the server's own status as well as an ErrorCodes
	 * value.
	 */
	private void sendError(int requestCode, String errorCode, String message) {
		BleLog.trace();
		String tag = TAG;
		BleLog.error(tag, "sendError errorCode=" +errorCode +" errorMsg="+ message);
		// With no listener registered for this code the error goes to the handler callback, with
		// arg1 != 1 and the message text as obj.
		OnResultListener listener = mapListeners.get(requestCode);
		if (listener == null) {
			BleLog.error(tag, "Volley handleError OnResultListener is null");
			Message msg = getMessage();
			msg.what = requestCode;
			msg.obj = message;
			sendMessage(msg);
			return;
		}
		// The listener is called directly, not through the handler, so it runs on whatever thread
		// delivered the reply.
		listener.onError(errorCode, message);
	}

	/**
	 * Checks run in order and the first match wins; most look at the cause, while TimeoutError and
	 * ServerError are also matched on the error itself. Results: 6000001 for SSL handshake,
	 * 6000002 for timeout, 6000003 for connect, unknown host, socket or a missing cause, and
	 * 6000004 for a server status or any other cause.
	 */
	public void handleError(final VolleyError error, final int requestCode,
			final Map<String, String> params, final Map<String, String> headers,
			final Map<String, File> files) {
		String tag = TAG;
		// An SSL handshake failure whose message matches neither text is reported as 6000001 too.
		if (error.getCause() instanceof SSLHandshakeException) {
			// This branch alone reports the raw exception message instead of the ErrorCodes text.
			if (error.getMessage().contains(
					"Trust anchor for certification path not found")) {
				BleLog.error(tag, "Volley NoConnectionError:" + error.getMessage());
				sendError(requestCode, ErrorCodes.getCode(6000001),
						error.getMessage());
			} else if (error.getMessage().contains("非法请求")) {
				sendError(requestCode, ErrorCodes.getCode(6000001),
						ErrorCodes.getMessage(6000001));
			} else {
				sendError(requestCode, ErrorCodes.getCode(6000001),
						ErrorCodes.getMessage(6000001));
			}
		} else if (error.getCause() instanceof TimeoutError || error instanceof TimeoutError) {
			BleLog.error(tag, "Volley TimeoutError:" + error.getMessage());
			sendError(requestCode, ErrorCodes.getCode(6000002),
					ErrorCodes.getMessage(6000002));
		} else if (error.getCause() instanceof ConnectException
				|| error.getCause() instanceof UnknownHostException) {
			BleLog.error(tag, "handleError:" + error.getMessage());
			sendError(requestCode, ErrorCodes.getCode(6000003),
					ErrorCodes.getMessage(6000003));
		} else if (error instanceof ServerError) {
			// statusCode stays empty when Volley has no network response; a reply with status 500
			// gives formatMessage("500").
			String statusCode = "";
			if (error.networkResponse != null) {
				statusCode = String.valueOf(error.networkResponse.statusCode);
			}
			sendError(requestCode,
					ErrorCodes.getCode(6000004),
					ErrorCodes.formatMessage(statusCode));
		} else if (error.getCause() instanceof SocketException) {
			sendError(requestCode, ErrorCodes.getCode(6000003),
					ErrorCodes.getMessage(6000003));
		} else if (error.getCause() == null) {
			BleLog.error(tag, "handleError:" + error.getMessage());
			sendError(requestCode, ErrorCodes.getCode(6000003),
					ErrorCodes.getMessage(6000003));
		} else {
			// 错误信息
			sendError(
					requestCode,
					ErrorCodes.getCode(6000004),
					ErrorCodes.formatMessage(error.getCause().getMessage()));
		}
	}

	/**
	 * Logs the url only when it is non-empty, and the params as JSON with any token value replaced
	 * by ***.
	 */
	protected void printHeader(int requestCode, String url,
			Map<String, String> params, Map<String, String> headers) {
		// Entries are joined as k=v with a trailing comma, so getJsonStrByQueryUrl can split them
		// apart again.
		StringBuffer logs = new StringBuffer();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				String k = e.getKey();
				// token不写入日志
				String v = "token".equals(k) ? "***" : params.get(k);
				logs.append(k).append("=").append(v).append(",");
			}
		}

		if (!TextUtils.isEmpty(url))
			BleLog.debug(TAG, "requestCode=" +requestCode
					+" url--> "+ url);
		
		BleLog.debug(TAG, "http params--> "
				+ getJsonStrByQueryUrl(logs.toString()));
	}

	/**
	 * Splits on commas, then on '=', rejoining extra pieces so a value holding '=' survives:
	 * "a=1,b=x=y," gives {"a":"1","b":"x=y"}. A value holding a comma is cut at that comma, and an
	 * entry with an empty value such as "c=" splits into one piece and is dropped.
	 */
	private String getJsonStrByQueryUrl(String url) {
		String[] split = url.split(",");
		JSONObject json = new JSONObject();
		for (int i = 0; i < split.length; i++) {
			String[] strings = split[i].split("=");
			if (strings.length >= 2) {
				String s = strings[1];
				for (int j = 2; j < strings.length; j++) {
					s += "=" + strings[j];
				}
				try {
					json.put(strings[0], s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return json.toString();
	}

	/**
	 * Returns "" for a null or empty value without calling the native encoder, and also "" when
	 * the encoder throws, so such a field is sent empty.
	 */
	public String ENCODE(String sessionKey, String org) {
                String res = "";
                try {
                    if (!TextUtils.isEmpty(org)) {
                        res = HzbtJni.encode(context, sessionKey, org);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
		
		return res;
	}

	/**
	 * requestCode here is the full key index, request code plus salt/1000, not the bare code; on
	 * any exception the result is "".
	 */
	public String DECODE(int requestCode, String hexString) {
		String result = "";
		try {
			result = HzbtJni.decode(context, SessionManager.getInstance()
					.getValue(requestCode), hexString);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Read once per instance; field initializers run before the constructor body, and both encoded
	 * and plain requests from doRequestEncode post to this base.
	 */
	public String url = SdkConfig.getInstance().getServerUrl();

	/**
	 * Fetches a base address with a GET and, on success, passes the response body itself to
	 * doRealRequest as the base url. On failure it walks a fixed chain of three access addresses;
	 * a failure at the last one, or at any address outside the chain, goes to handleError with the
	 * original request code.
	 */
	public void getUrl(final String url, final int requestCode,
			final Map<String, String> params, final Map<String, String> headers,
			final Map<String, File> files) {
		
		Log.d(TAG,"accessUrl:"+url);
		accessUrl = url;
		FormRequestWithJSONString request = new FormRequestWithJSONString(
				Method.GET, url, new HashMap<String, String>(),
				new HashMap<String, String>(), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						doRealRequest(response, requestCode, params, headers,
								files);
					}
				}, new Response.ErrorListener() {
					/**
					 * 依次尝试备用地址
					 * 
					 * @param error
					 */
					@Override
					public void onErrorResponse(VolleyError error) {
						if (url.equals("https://access1.lockservice.example/resource/pro")) {
							getUrl("https://access2.lockservice.example/resource/pro",
									requestCode, params, headers, files);
						} else if (url.equals("https://access2.lockservice.example/resource/pro")) {
							getUrl("https://access3.lockservice.example/resource/pro",
									requestCode, params, headers, files);
						} else {
							handleError(error, requestCode, params, headers,
									files);
						}
					}
				});
		// 10 000 ms timeout and zero retries, so each address in the chain is tried once.
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
		sendRequest(request);
	}

	/**
	 * Maps a request code to an endpoint path appended to url and to the class its reply is parsed
	 * into. Most cases send only when SdkConfig.useUid is true; GET_AUTH_DETAIL, RENAME_CARD_ALIAS
	 * and RENAME_LOCK_NAME send regardless. A code with no case, such as GET_LOCK_ABC, or a gated
	 * case while useUid is false, sends nothing and no callback follows.
	 */
	public void doRealRequest(String url, final int requestCode,
			final Map<String, String> params, final Map<String, String> headers,
			final Map<String, File> files) {
		switch (requestCode) {
		case LOGIN:// 登陆
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LoginEntity.class, url
						+ "/register", Method.POST, params, headers, files);
			}
			break;
		case GET_SYS_CONFIG:// 获取系统配置
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, ConfigEntity.class, url
						+ "/getSysConfig", Method.POST, params, headers, files);
			}
			break;
		case LOGIN_FACE_CHECK:// 刷脸
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LoginEntity.class, url
						+ "/loginFaceCheck", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCK_OPEN_RECORD:// 获取开锁记录
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, OpenRecordListEntity.class, url
						+ "/getOpenRecordList", Method.POST, params, headers, files);
			}
			break;
		case GET_AUTH_RECORD:// 获取授权记录
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, AuthRecordListEntity.class, url
						+ "/getAuthRecordList", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCK_LIST:// 获取锁列表
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LockListEntity.class, url
						+ "/getLockList", Method.POST, params, headers, files);
			}
			break;
		case BIND_LOCK:// 绑定锁
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/bindLock", Method.POST, params, headers, files);
			}
			break;
		case UNBIND_LOCK:// 解绑锁
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/unbindLock", Method.POST, params, headers, files);
			}
			break;
		case LOCK_SHARE:// 锁的分享
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/shareLock", Method.POST, params, headers, files);
			}
			break;
		// Replies for this code are not decoded in stepSucessSdk but parsed from the whole
		// response.
		case LOCK_AUTH_IDCARD:// 身份证授权
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/authIdcard", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCK_SHARE_LIST:// 查询锁的所有授权
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LockAuthListEntity.class, url
						+ "/getLockShareList", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCK_SHARE_WX_LIST:
			if (SdkConfig.useUid) {
				doSpecifiedRequest(requestCode, LockAuthListEntity.class, url
						+ "/getLockShareWxList", Method.POST, params, headers, files);
			}
			break;
		case GET_AUTH_IDCARD_LIST:// 查询身份证的所有授权
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LockAuthListEntity.class, url
						+ "/getAuthIdcardList", Method.POST, params, headers, files);
			}
			break;
		case DELETE_LOCK_SHARE:// 删除锁的所有分享
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/deleteLockShare", Method.POST, params, headers, files);
			}
			break;
		case DELETE_AUTH_IDCARD:// 删除指定身份证的所有授权
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/deleteAuthIdcard", Method.POST, params, headers, files);
			}
			break;
		case UPLOAD_LOCK_OPEN_RECORD:// 上传开锁记录
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/uploadLockOpenRecord", Method.POST, params, headers, files);
			}
			break;
		// Posts to the same path as UPLOAD_LOCK_OPEN_RECORD but keeps its own code, so its
		// listener and key index are separate.
		case UPLOAD_LOCK_OPEN_RECORD_LIST:// 门锁开锁记录,手机列表提交
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/uploadLockOpenRecord", Method.POST, params, headers, files);
			}
			break;
		case GET_AUTH_IDCARD_INFO:// 获取身份证授权信息
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, AuthIdListInfoEntity.class, url
						+ "/getAuthIdcardInfo", Method.POST, params, headers, files);
			}
			break;
		case LOCK_AUTH_ASSIGNMENT:// 锁的分授权
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/authAssignment", Method.POST, params, headers, files);
			}
			break;
		case GET_AUTH_DETAIL:// 设备进行授权查询
			// Sent whether or not useUid is set.
			doSpecifiedRequest(requestCode, DeviceDetailEntity.class, url
					+ "/getAuthDetail", Method.POST, params, headers, files);
			break;
		case GIVE_BACK_AUTHORITY://获取归还授权
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/giveBackAuthority", Method.POST, params, headers, files);
			}
			break;
		case RENAME_CARD_ALIAS://重命名
			// Sent whether or not useUid is set.
			doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
					+ "/renameCardAlias", Method.POST, params, headers, files);
			break;
		case EXTEND_AUTH_DATE://修改密码授权延期
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/extendAuthDate", Method.POST, params, headers, files);
			}
			break;
        case CHANGE_LOCK_SETTINGS://修改锁信息
            if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
                        + "/changeLockSettings", Method.POST, params, headers, files);
            }
            break;
        case LOCK_SHARE_TEMP://临时授权
            if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
                        + "/authRoutine", Method.POST, params, headers, files);
            }
            break;
		case RENAME_LOCK_NAME://修改锁名字
			// Sent whether or not useUid is set.
			doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
					+ "/updateLockName", Method.POST, params, headers, files);
			break;
		case GET_PROVINCE_LIST:// 获取省列表
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, CityListEntity.class, url
						+ "/getProvince", Method.POST, params, headers, files);
			}
			break;
		case GET_CITY_LIST:// 获取市列表
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, CityListEntity.class, url
						+ "/getCity", Method.POST, params, headers, files);
			}
			break;
		case GET_DISTRICT_LIST:// 获取区列表
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, CityListEntity.class, url
						+ "/getDistrict", Method.POST, params, headers, files);
			}
			break;
		case GET_STREET_LIST:// 获取街道列表
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, CityListEntity.class, url
						+ "/getStreet", Method.POST, params, headers, files);
			}
			break;
		case GET_AREA_LIST:// 根据街道id获取小区
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, CityListEntity.class, url
						+ "/getCommunity", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCATION_LIST:// 获取门栋信息
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, CityListEntity.class, url
						+ "/getLocation", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCK_UPDATE_INFO://获取锁的升级状态
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LockUpdateInfoEntity.class, url
						+ "/getLockUpdateInfo2", Method.POST, params, headers, files);
			}
		    break;
		case GET_DNCODE_BY_NFC_ID:
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, IdcardInfoEntity.class, url
						+ "/getDnCodeByNfcId", Method.POST, params, headers, files);
			}
			break;
		case GET_LOCK_PWD_SYNC:
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, LockPwdSyncEntity.class, url
						+ "/getLockPwdSyncInfo", Method.POST, params, headers, files);
			}
			break;
		case UPDATE_LOCK_PWD_STATUS://修改用户锁密码状态
			if(SdkConfig.useUid){
				doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
						+ "/updateLockPwdStatus", Method.POST, params, headers, files);
			}
			break;

		case SHARE_LONG_LOCK_PWD://长期密码授权
		    if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, LongLockPwdEntity.class, url
                        + "/shareLongLockPwd", Method.POST, params, headers, files);
            }	   
			break;
		case GET_LONG_LOCK_PWD_SHARE_LIST://获取长期密码授权列表
		    if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, LockPwdShareListEntity.class, url
                        + "/getLongLockPwdShareList", Method.POST, params, headers, files);
            }
			break;
		case DELETE_LONG_LOCK_PWD_SHARE://删除无服务密码
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
                        + "/deleteLongLockPwdShare", Method.POST, params, headers, files);
            }
			break;
		case GET_LONG_LOCK_PWD_SYNC://获取长期密码同步列表
		    if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, LongLockPwdSyncEntity.class, url
                        + "/getLongLockPwdSyncInfo", Method.POST, params, headers, files);
            }
			break;
		case UPDATE_LONG_LOCK_PWD_STATUS://修改用户所锁密码状态
			   if(SdkConfig.useUid){
                   doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
                           + "/updateLongLockPwdStatus", Method.POST, params, headers, files);
               }
		    break;
		case COMPARE_FACE://人脸识别
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
                        + "/faceCompare", Method.POST, params, headers, files);
            }
		    break;
		case CONFIRM_PID:
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SdkCommonEntity.class, url
                        + "/identityVerify", Method.POST, params, headers, files);
            }
		    break;
		case ADD_LOCATION://地图相关
		    if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, LocationEntity.class, url
                        + "/addLocation", Method.POST, params, headers, files);
            }
		    break;
		case GET_HISTORY_ADDR:
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, HistoryAddrEntity.class, url
                        + "/getHistoryAddress", Method.POST, params, headers, files);
            }
			break;
		case GET_SUB_DISTRICT_LIST:
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SubDistrictList.class, url
                        + "/getSubdistrictByDivision", Method.POST, params, headers, files);
            }
			break;
		case GET_STREET_BY_SUB_DISTRICT:
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, SubDistrictCommunityInfos.class, url
                        + "/getStreetBySubdistrict", Method.POST, params, headers, files);
            }
			break;
		// Parses into LocationEntity like ADD_LOCATION but posts to a different path.
		case ADD_LOCATION_V2:
			if(SdkConfig.useUid){
                doSpecifiedRequest(requestCode, LocationEntity.class, url
                        + "/addSubdistrictByName", Method.POST, params, headers, files);
            }
			break;
		}
	}
    
}
