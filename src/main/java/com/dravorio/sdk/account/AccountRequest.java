/*
 * Runs the SDK's account flows against a remote service: guest login, social login, account reset,
 * switch, bind, update-bind and unbind. Each online flow builds a JSON body on top of PZAppData's
 * JSON and posts it on ThreadPoolManager.SINGLE_EXECUTOR. On code 0, parseResponse turns the data
 * object into a PZUserInfo, stores it as the static current user, persists it to SharedPreferences
 * and marks the process logged in. Failures reach the listener with the server's code, 20011 for
 * unparsable JSON or 10000 for an empty response. When offline mode is enabled, an unreachable
 * server yields a cached or device-based user with code 20000, and mOnNetStateChangeListener
 * retries once connectivity returns.
 */
package com.dravorio.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.common.SocialUser;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.twitter.PZTwitterHelper;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZDevice;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.PZUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest
{
	
	/**
	 * Supplies the game id sent with the login, reset and switch requests, and the offline-mode
	 * switch checked by handleOfflineLogin and handleOfflineReset.
	 */
	private AccountConfig mAccountConfig;
	
	/**
	 * Login type of the last request, copied from its payload once a response arrives and consumed
	 * by saveLocalUserInfo. That method writes only when the value is not -1 and then sets it back
	 * to -1. It is per instance while the user state below is static, so the instance that made
	 * the request is the one whose save takes effect.
	 */
	private int login_type = -1;
	
	/**
	 * Source-only marker for the operate parameter of handleRelateSocialOperateFailed; it lists no
	 * allowed values, so nothing checks that callers pass one of the four constants below.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface PZOperate
	{
	
	}
	
	/**
	 * Operation codes that handleRelateSocialOperateFailed switches on to pick the listener
	 * callback; update-bind reuses BIND.
	 */
	private static final int SWITCH_ACCOUNT = 1;
	private static final int SOCIAL_LOGIN = 2;
	private static final int BIND = 3;
	private static final int UNBIND = 4;
	
	/**
	 * Process-wide session state shared by all instances. It is set by parseResponse on success or
	 * by the offline handlers, and read by switchAccountExecute and buildSocialDataForRequest for
	 * the client id and session key.
	 */
	private static PZUserInfo currentUserInfo;
	
	/**
	 * isLogin becomes true only in parseResponse and nothing here clears it; isOfflineLogin is set
	 * by the offline handlers and cleared by parseResponse.
	 */
	private static boolean isLogin;
	private static boolean isOfflineLogin;
	
	/**
	 * Kept while offline login is active so mOnNetStateChangeListener can repeat the login with
	 * the same activity and listener; parseResponse clears both.
	 */
	private static Activity offlineActivity;
	private static PZAccountListener offlineAccountListener;
	
	/**
	 * Never returns null: before any login it creates and keeps an empty PZUserInfo, which later
	 * flows replace.
	 */
	public static PZUserInfo getCurrentUserInfo()
	{
		if (currentUserInfo == null)
		{
			currentUserInfo = new PZUserInfo();
		}
		return currentUserInfo;
	}
	
	/**
	 * Returns the last persisted user, or a fresh one carrying only the device UUID when nothing
	 * is stored or the stored JSON fails to parse. Unlike handleOfflineLogin, it leaves the static
	 * state untouched.
	 */
	public static PZUserInfo getOfflineUser(Context context)
	{
		PZUserInfo userInfo = readLocalUserInfo(context);
		if (userInfo == null)
		{
			userInfo = new PZUserInfo();
			userInfo.setClientId(PZUtils.getDeviceUUID(context));
		}
		return userInfo;
	}
	
	public static boolean isLogin()
	{
		return isLogin;
	}
	
	public AccountRequest(AccountConfig accountConfig)
	{
		mAccountConfig = accountConfig;
	}
	
	/**
	 * Guest login. With no network it goes straight to handleOfflineLogin on the caller's thread;
	 * otherwise the request and the listener callback run on the executor's thread.
	 */
	public void doLogin(final Activity activity, final PZAccountListener listener)
	{
		if (!PZNetUtils.isNetworkAvailable(activity))
		{
			Logger.i("Network not available.");
			handleOfflineLogin(activity, listener);
			return;
		}
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// A JSONException while adding fields is only printed, so the request is still
				// sent with the fields added before it.
				JSONObject requestJson = PZAppData.getInstance().toJSON();
				try
				{
					requestJson.put("gameId", mAccountConfig.getGameId());
					requestJson.put("deviceId", PZDevice.getDeviceInstallId(activity));
					requestJson.put("deviceUuid", PZDevice.getUniquePseudoID());
					requestJson.put("clientUuid", PZUtils.getDeviceUUID(activity));
					// The payload is read back after the response to set login_type, so it decides
					// the SharedPreferences key under which the guest user is saved.
					requestJson.put("payload", String.valueOf(PZType.TYPE_GUEST));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				Logger.d("PZAccount login requestJsonString=" + requestJson.toString());
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountLoginUrl, requestJson);
				
				// the response carries the session key, so only its presence is logged
				Logger.d("PZAccount login response empty=" + TextUtils.isEmpty(response));
				
				// An empty or null response falls back to handleOfflineLogin, which reports 20000
				// with a cached user or 10000, instead of reporting a server error.
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						String loginType = requestJson.optString("payload");
						if (!TextUtils.isEmpty(loginType)){
							// Must be set before parseResponse runs, because parseResponse saves
							// through saveLocalUserInfo, which skips the write while login_type is
							// -1.
							login_type = Integer.valueOf(loginType);
						}
						if (code == 0)
						{
							String data = responseJson.optString("data");
							// parseResponse also persists the user, clears the offline state and
							// sets isLogin, so the listener already sees a fully logged-in state.
							currentUserInfo = parseResponse(activity, data, null);
							if (listener != null)
							{
								listener.onLoginFinish(0, "Login successful !",
										currentUserInfo);
							}
							// Analytics run after the listener callback; isNew comes from the
							// server's isNew flag and is false when that flag is absent.
							Analyze.traceLogin();
							if (currentUserInfo.isNew())
							{
								Analyze.traceNewUser();
							}
						}
						else
						{
							if (listener != null)
							{
								listener.onLoginFinish(code, responseJson.optString("msg"), null);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						if (listener != null)
						{
							// 20011 is this class's code for a response body that is not valid
							// JSON.
							listener.onLoginFinish(20011,
									"parse data exception !", null);
						}
					}
				}
				else
				{
					handleOfflineLogin(activity, listener);
				}
			}
		});
	}
	
	/**
	 * On reconnection, repeats login through AccountProcess with TYPE_AUTO only while an offline
	 * login is active, using the activity and listener saved at that time; disconnection is only
	 * logged.
	 */
	public static PZNetUtils.NetWorkChangeReceiver.OnNetStateChangeListener mOnNetStateChangeListener = new PZNetUtils.NetWorkChangeReceiver
			.OnNetStateChangeListener()
	{
		@Override
		public void onNetDisconnected()
		{
			Logger.d("Network disconnected !");
		}
		
		@Override
		public void onNetConnected(NetworkInfo info)
		{
			Logger.d("Network connected !");
			if (isOfflineLogin)
			{
				AccountProcess.getInstance().handleLogin(offlineActivity, PZType.TYPE_AUTO,
						offlineAccountListener);
			}
		}
	};
	
	/**
	 * Logs in with a Facebook or Twitter account. userInfo must be a PZFacebookHelper.FBUserInfo
	 * or a SocialUser, since buildSocialDataForRequest casts anything else to SocialUser.
	 */
	protected void socialLoginExecute(final Activity activity, final int loginType,
	                                  final Object userInfo, final PZAccountListener listener)
	{
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Passing params makes buildSocialDataForRequest send these ids instead of the
				// session's client id and session key. Every value must be a String because each
				// one is cast. A fresh client UUID is used here, unlike doLogin.
				Map map = new HashMap();
				map.put("gameId", mAccountConfig.getGameId());
				map.put("deviceId", PZDevice.getDeviceInstallId(activity));
				map.put("clientUuid", PZUtils.getNewDeviceUUID());
				JSONObject requestJson = buildSocialDataForRequest(loginType, userInfo, map);
				
				// the request carries social tokens, so its body is not logged
				Logger.d("PZAccount socialLogin request sent");
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountSocialLoginUrl, requestJson);
				
				Logger.d("PZAccount socialLogin response empty=" + TextUtils.isEmpty(response));
				
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						String loginType = requestJson.optString("payload");
						if (!TextUtils.isEmpty(loginType)){
							login_type = Integer.valueOf(loginType);
						}
						if (code == 0)
						{
							String data = responseJson.optString("data");
							currentUserInfo = parseResponse(activity, data, userInfo);
							if (listener != null)
							{
								listener.onLoginFinish(0, "Social login successful !",
										currentUserInfo);
							}
							Analyze.traceLogin();
							if (currentUserInfo.isNew())
							{
								Analyze.traceNewUser();
							}
						}
						else
						{
							// Non-zero codes log the social SDK out and hand the listener a
							// PZUserInfo holding only the attempted social profile.
							handleRelateSocialOperateFailed(activity, SOCIAL_LOGIN, code,
									responseJson.optString("msg"), userInfo, true, listener);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						handleRelateSocialOperateFailed(activity, SOCIAL_LOGIN,
								20011,
								"Parse data exception !", userInfo, true, listener);
					}
				}
				else
				{
					// With code 10000 the failure handler tries offline login instead, unless
					// offline login is already active.
					handleRelateSocialOperateFailed(activity, SOCIAL_LOGIN,
							10000,
							"Social login request, http connect error !",
							userInfo, true, listener);
				}
			}
		});
	}
	
	/**
	 * Requests a new guest account. An empty clientId asks PZUtils for a new device UUID, while a
	 * given one is reused. Without network, or on an empty response, handleOfflineReset builds the
	 * user locally.
	 */
	protected void resetAccountExecute(final Activity activity, final String clientId,
	                                   final PZAccountListener listener)
	{
		if (!PZNetUtils.isNetworkAvailable(activity))
		{
			Logger.i("Network not available.");
			handleOfflineReset(activity, clientId, listener);
			return;
		}
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject requestJson = PZAppData.getInstance().toJSON();
				try
				{
					requestJson.put("gameId", mAccountConfig.getGameId());
					requestJson.put("deviceId", PZDevice.getDeviceInstallId(activity));
					requestJson.put("deviceUuid", PZDevice.getUniquePseudoID());
					requestJson.put("payload", String.valueOf(PZType.TYPE_GUEST));
					if (TextUtils.isEmpty(clientId))
					{
						requestJson.put("clientUuid", PZUtils.getNewDeviceUUID());
					}
					else
					{
						requestJson.put("clientUuid", clientId);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				Logger.d("PZAccount resetAccount requestJsonString=" + requestJson.toString());
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountNewAccountUrl, requestJson);
				
				Logger.d("PZAccount resetAccount response empty=" + TextUtils.isEmpty(response));
				
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						String loginType = requestJson.optString("payload");
						if (!TextUtils.isEmpty(loginType)){
							login_type = Integer.valueOf(loginType);
						}
						if (code == 0)
						{
							String data = responseJson.optString("data");
							currentUserInfo = parseResponse(activity, data, null);
							if (listener != null)
							{
								listener.onResetFinish(0, "Reset account successful !",
										currentUserInfo);
							}
							Analyze.traceLogin();
							if (currentUserInfo.isNew())
							{
								Analyze.traceNewUser();
							}
						}
						else
						{
							if (listener != null)
							{
								listener.onResetFinish(code, responseJson.optString("msg"), null);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						if (listener != null)
						{
							listener.onResetFinish(20011,
									"Parse data exception !", null);
						}
					}
				}
				else
				{
					handleOfflineReset(activity, clientId, listener);
				}
			}
		});
	}
	
	/**
	 * Switches to the account linked to a social login. It reads currentUserInfo directly rather
	 * than through getCurrentUserInfo, so a current user must already exist.
	 */
	protected void switchAccountExecute(final Activity activity, final int loginType,
	                                    final Object socialUserInfo, final PZAccountListener listener)
	{
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Map requestParams = new HashMap();
				requestParams.put("gameId", mAccountConfig.getGameId());
				requestParams.put("deviceId", PZDevice.getDeviceInstallId(activity));
				// Sends the current client id, where socialLoginExecute sends a fresh UUID.
				requestParams.put("clientUuid", currentUserInfo.getClientId());
				JSONObject requestJson = buildSocialDataForRequest(loginType, socialUserInfo, requestParams);
				
				Logger.d("PZAccount switchAccount request sent");
				
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountSwitchAccountUrl, requestJson);
				
				Logger.d("PZAccount switchAccount response empty=" + TextUtils.isEmpty(response));
				
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						String loginTypeStr = requestJson.optString("payload");
						if (!TextUtils.isEmpty(loginTypeStr)){
							login_type = Integer.valueOf(loginTypeStr);
						}
						if (code == 0)
						{
							String data = responseJson.optString("data");
							currentUserInfo = parseResponse(activity, data, socialUserInfo);
							if (listener != null)
							{
								listener.onSwitchAccountFinish(0, "Switch account successful !",
										currentUserInfo);
							}
							// Only the login event is traced; unlike the login flows, isNew is not
							// checked.
							Analyze.traceLogin();
						}
						else
						{
							handleRelateSocialOperateFailed(activity, SWITCH_ACCOUNT, code,
									responseJson.optString("msg"), socialUserInfo, true, listener);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						handleRelateSocialOperateFailed(activity, SWITCH_ACCOUNT,
								20011,
								"Parse data exception !", socialUserInfo, true, listener);
					}
				}
				else
				{
					handleRelateSocialOperateFailed(activity, SWITCH_ACCOUNT,
							10000,
							"Switch account request, http connect error !", socialUserInfo, true, listener);
				}
			}
		});
	}
	
	/**
	 * Links a social account to the current session. With null params, the request carries the
	 * current client id and session key, so a login must have completed first.
	 */
	protected void bindAccountExecute(final Activity activity, final int loginType,
	                                  final Object socialUserInfo, final PZAccountListener listener)
	{
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject requestJson = buildSocialDataForRequest(loginType, socialUserInfo, null);
				
				Logger.d("PZAccount bindAccount request sent");
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountBindUrl, requestJson);
				
				Logger.d("PZAccount bindAccount response empty=" + TextUtils.isEmpty(response));
				
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						String loginTypeStr = requestJson.optString("payload");
						if (!TextUtils.isEmpty(loginTypeStr)){
							login_type = Integer.valueOf(loginTypeStr);
						}
						if (code == 0)
						{
							String data = responseJson.optString("data");
							currentUserInfo = parseResponse(activity, data, socialUserInfo);
							if (listener != null)
							{
								listener.onBindFinish(0, "Bind account successful !",
										currentUserInfo);
							}
						}
						else if (code == 20018)
						{
							// For code 20018, the data's fpid and clientUuid go back to the
							// listener with the attempted social profile attached. currentUserInfo
							// is left unchanged and the social SDK is not logged out.
							String data = responseJson.optString("data");
							PZUserInfo boundUserInfo = parseBindResponse(data);

							if (loginType == PZType.TYPE_FACEBOOK)
							{
								boundUserInfo.setFacebookSocialData(buildDataForSocialData(socialUserInfo));
							}
							else if (loginType == PZType.TYPE_TWITTER)
							{
								boundUserInfo.setTwitterSocialData(buildDataForSocialData(socialUserInfo));
							}

							if (listener != null)
							{
								listener.onBindFinish(code, "Bind account failed !", boundUserInfo);
							}
						}
						else
						{
							handleRelateSocialOperateFailed(activity, BIND, code,
									responseJson.optString("msg"), socialUserInfo, true, listener);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						handleRelateSocialOperateFailed(activity, BIND,
								20011,
								"Parse data exception !", socialUserInfo, true, listener);
					}
				}
				else
				{
					handleRelateSocialOperateFailed(activity, BIND,
							10000, "Bind account request, http connect error !",
							socialUserInfo, true, listener);
				}
			}
		});
	}
	
	/**
	 * Same request and response handling as bindAccountExecute, posted to the update-bind endpoint
	 * and reported through onBindFinish; code 20018 gets no special case here.
	 */
	protected void executeUpdateBind(final Activity activity, final int loginType,
									 final Object socialUserInfo, final PZAccountListener listener)
	{
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject requestJson = buildSocialDataForRequest(loginType, socialUserInfo, null);
				
				Logger.d("PZAccount updateBind request sent");
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountUpdateBindUrl, requestJson);
				
				Logger.d("PZAccount updateBind response empty=" + TextUtils.isEmpty(response));
				
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						String loginTypeStr = requestJson.optString("payload");
						if (!TextUtils.isEmpty(loginTypeStr))
						{
							login_type = Integer.valueOf(loginTypeStr);
						}
						if (code == 0)
						{
							String data = responseJson.optString("data");
							currentUserInfo = parseResponse(activity, data, socialUserInfo);
							if (listener != null)
							{
								listener.onBindFinish(0, "Update bind successful !",
										currentUserInfo);
							}
						}
						else
						{
							handleRelateSocialOperateFailed(activity, BIND, code,
									responseJson.optString("msg"), socialUserInfo, true, listener);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						handleRelateSocialOperateFailed(activity, BIND,
								20011,
								"Parse data exception !", socialUserInfo, true, listener);
					}
				}
				else
				{
					handleRelateSocialOperateFailed(activity, BIND,
							10000, "Update bind request, http connect error !",
							socialUserInfo, true, listener);
				}
			}
		});
	}
	
	/**
	 * Detaches a social account. Failures keep the social SDK signed in because isLogout is false,
	 * yet success and code 20019 log out Facebook whatever loginType is.
	 */
	protected void unbindAccountExecute(final Activity activity, final int loginType,
	                                    final Object socialUserInfo, final PZAccountListener listener)
	{
		ThreadPoolManager.SINGLE_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject requestJson = buildSocialDataForRequest(loginType, socialUserInfo, null);
				
				Logger.d("PZAccount unbindAccount request sent");
				
				String response = OkHttpUtils.syncPostRequest(Constants.accountUnbindUrl, requestJson);
				
				Logger.d("PZAccount unbindAccount response empty=" + TextUtils.isEmpty(response));
				
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject responseJson = new JSONObject(response);
						int code = responseJson.optInt("code");
						// login_type is not updated in this flow. The save inside parseResponse
						// therefore happens only when an earlier request left login_type set
						// without its user being saved.
						if (code == 0)
						{
							String data = responseJson.optString("data");
							currentUserInfo = parseResponse(activity, data, socialUserInfo);
							PZFacebookHelper.getInstance().logout();
							if (listener != null)
							{
								listener.onUnbindFinish(0, "Unbind account successful !",
										currentUserInfo);
							}
						}
						else
						{
							if (code == 20019)
							{
								PZFacebookHelper.getInstance().logout();
							}
							handleRelateSocialOperateFailed(activity, UNBIND, code,
									responseJson.optString("msg"), socialUserInfo, false, listener);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						handleRelateSocialOperateFailed(activity, UNBIND,
								20011,
								"Parse data exception !", socialUserInfo, false, listener);
					}
				}
				else
				{
					handleRelateSocialOperateFailed(activity, UNBIND,
							10000,
							"Unbind account request, http connect error !", socialUserInfo, false,
							listener);
				}
			}
		});
	}
	
	/**
	 * Shared failure path of the social flows. With isLogout it signs out Facebook for an
	 * FBUserInfo and Twitter for any other object. It then builds a PZUserInfo holding only that
	 * social profile and routes it to the callback matching operate.
	 */
	private void handleRelateSocialOperateFailed(Activity activity,
	                                             @PZOperate int operate,
	                                             int errorCode, String errorMsg,
	                                             Object socialUserInfo,
	                                             boolean isLogout,
	                                             PZAccountListener listener)
	{
		if (isLogout)
		{
			if (socialUserInfo instanceof PZFacebookHelper.FBUserInfo)
			{
				PZFacebookHelper.getInstance().logout();
			}
			else
			{
				PZTwitterHelper.getInstance().logout();
			}
		}
		
		if (listener != null)
		{
			PZUserInfo userInfo = new PZUserInfo();
			if (socialUserInfo instanceof PZFacebookHelper.FBUserInfo)
			{
				userInfo.setFacebookSocialData(buildDataForSocialData(socialUserInfo));
			}
			else
			{
				userInfo.setTwitterSocialData(buildDataForSocialData(socialUserInfo));
			}
			
			switch (operate)
			{
				case SWITCH_ACCOUNT:
					listener.onSwitchAccountFinish(errorCode, errorMsg, userInfo);
					break;
				case SOCIAL_LOGIN:
					// A connection error on social login becomes an offline login once. That login
					// reports 20000, or 10000 with a null user when offline mode is off. If
					// offline login is already active, the error is reported with the social
					// profile instead.
					if (errorCode == 10000 && !isOfflineLogin)
					{
						handleOfflineLogin(activity, listener);
					}
					else
					{
						listener.onLoginFinish(errorCode, errorMsg, userInfo);
					}
					break;
				case BIND:
					listener.onBindFinish(errorCode, errorMsg, userInfo);
					break;
				case UNBIND:
					listener.onUnbindFinish(errorCode, errorMsg, userInfo);
					break;
			}
		}
	}
	
	/**
	 * Enters offline login only when the config enables it and it is not already active, so a
	 * second failure while offline reports 10000 rather than repeating the 20000 success. Nothing
	 * is saved here: the user comes from readLocalUserInfo, or holds only the device UUID.
	 */
	protected void handleOfflineLogin(Activity activity, PZAccountListener listener)
	{
		boolean offlineMode = mAccountConfig.isOfflineEnable();
		if (offlineMode && !isOfflineLogin)
		{
			Logger.i("PZAccount login offlineMode.");
			isOfflineLogin = true;
			offlineActivity = activity;
			offlineAccountListener = listener;
			currentUserInfo = readLocalUserInfo(activity);
			if (currentUserInfo == null)
			{
				currentUserInfo = new PZUserInfo();
				//离线登录下，没有fpid
				currentUserInfo.setClientId(PZUtils.getDeviceUUID(activity));
			}
			if (listener != null)
			{
				listener.onLoginFinish(20000, "Offline login successful !",
						currentUserInfo);
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onLoginFinish(10000,
						"Account login request, http connect error !", null);
			}
		}
	}
	
	/**
	 * Unlike handleOfflineLogin, this runs even when offline login is already active. It sets
	 * login_type to guest before saving, so the new user replaces the guest entry and becomes the
	 * type readLocalUserInfo reads back.
	 */
	protected void handleOfflineReset(Activity activity, String clientId,
	                                  PZAccountListener listener)
	{
		boolean offlineMode = mAccountConfig.isOfflineEnable();
		if (offlineMode)
		{
			Logger.i("PZAccount reset offlineMode.");
			isOfflineLogin = true;
			offlineActivity = activity;
			offlineAccountListener = listener;
			currentUserInfo = new PZUserInfo();
			if (TextUtils.isEmpty(clientId))
			{
				// refreshDeviceUUID is used here, while the online reset asks for
				// getNewDeviceUUID.
				currentUserInfo.setClientId(PZUtils.refreshDeviceUUID(activity));
			}
			else
			{
				currentUserInfo.setClientId(clientId);
			}
			login_type = PZType.TYPE_GUEST;
			saveLocalUserInfo(activity, currentUserInfo);
			if (listener != null)
			{
				listener.onResetFinish(20000,
						"Offline reset account successful !", currentUserInfo);
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onResetFinish(10000,
						"Account reset request, http connect error !", null);
			}
		}
	}
	
	/**
	 * Maps the success data object onto a fresh PZUserInfo. A missing field yields optString's
	 * empty string, 0 or false, and missing server host and port give empty strings with status 0.
	 * If the JSON fails to parse midway, the fields set so far are kept and the login is still
	 * saved and marked complete.
	 */
	private PZUserInfo parseResponse(Context context, String data, Object socialUserInfo)
	{
		PZUserInfo userInfo = new PZUserInfo();
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			userInfo.setUserId(jsonObject.optString("fpid"));
			userInfo.setSessionKey(jsonObject.optString("sessionKey"));
			userInfo.setUserIdCreateTs(jsonObject.optLong("createTimeMs"));
			userInfo.setClientId(jsonObject.optString("clientUuid"));
			userInfo.setNew(jsonObject.optBoolean("isNew"));

			PZUserInfo.PZGameParams gameParams = new PZUserInfo.PZGameParams();
			gameParams.setHost(jsonObject.has("serverHost") ? jsonObject.optString("serverHost") : "");
			gameParams.setPort(jsonObject.has("serverPort") ? jsonObject.optString("serverPort") : "");
			gameParams.setStatus(jsonObject.has("serverStatus") ? jsonObject.optInt("serverStatus") : 0);
			userInfo.setGameParams(gameParams);

			// Stores the server-issued client id through PZUtils.setDeviceUuid; an absent
			// clientUuid passes an empty string.
			PZUtils.setDeviceUuid(context, userInfo.getClientId());
			
			// Bound social accounts are read only on KITKAT or later; on older devices the
			// returned user has no social data.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				JSONArray bindInfos = jsonObject.optJSONArray("bindInfos");
				if (bindInfos != null && bindInfos.length() > 0)
				{
					for (int i = 0; i < bindInfos.length(); i++)
					{
						// bindInfo is read as a string and parsed again, which works whether it
						// arrives as a nested object or as a JSON-encoded string.
						JSONObject bindItem = new JSONObject(bindInfos.get(i).toString());
						
						// 10 = Facebook, 15 = Twitter
						int bindType = Integer.valueOf(bindItem.optString("bindType"));
						// Bind types other than Facebook and Twitter are skipped.
						switch (bindType)
						{
							case PZType.TYPE_FACEBOOK:
								PZUserInfo.PZUserSocialData facebookData = new PZUserInfo.PZUserSocialData();
								JSONObject FBobj = new JSONObject(bindItem.optString("bindInfo"));
								facebookData.setType(PZType.TYPE_FACEBOOK);
								facebookData.setId(FBobj.optString("id"));
								facebookData.setName(FBobj.optString("name"));
								facebookData.setEmail(FBobj.optString("email"));
								facebookData.setAvatar(FBobj.optString("avatar"));
								// The server returns no token; it is copied from the caller's
								// social object only when that object's type matches, so plain
								// logins leave tokens unset.
								if (socialUserInfo instanceof PZFacebookHelper.FBUserInfo)
								{
									facebookData.setToken(((PZFacebookHelper.FBUserInfo) socialUserInfo).getToken());
								}
								userInfo.setFacebookSocialData(facebookData);
								break;
							case PZType.TYPE_TWITTER:
								PZUserInfo.PZUserSocialData twitterData = new PZUserInfo.PZUserSocialData();
								JSONObject twitterObj = new JSONObject(bindItem.optString("bindInfo"));
								twitterData.setType(PZType.TYPE_TWITTER);
								twitterData.setId(twitterObj.optString("id"));
								twitterData.setName(twitterObj.optString("name"));
								twitterData.setEmail(twitterObj.optString("email"));
								twitterData.setAvatar(twitterObj.optString("avatar"));
								if(socialUserInfo instanceof SocialUser){
									twitterData.setToken(((SocialUser) socialUserInfo).accessToken);
								}
								userInfo.setTwitterSocialData(twitterData);
								break;
						}
					}
				}
				else
				{
					Logger.d("Current user not bound facebook !");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// Persisted even after a parse failure; saveLocalUserInfo writes only if the calling flow
		// set login_type.
		saveLocalUserInfo(context, userInfo);
		
		// Clearing the offline fields stops mOnNetStateChangeListener from retrying and drops the
		// saved activity and listener.
		isLogin = true;
		isOfflineLogin = false;
		offlineActivity = null;
		offlineAccountListener = null;
		return userInfo;
	}
	
	/**
	 * Reads only fpid and clientUuid; on bad JSON it returns a PZUserInfo with whichever of them
	 * was set.
	 */
	private PZUserInfo parseBindResponse(String data)
	{
		PZUserInfo userInfo = new PZUserInfo();
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			userInfo.setUserId(jsonObject.optString("fpid"));
			userInfo.setClientId(jsonObject.optString("clientUuid"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return userInfo;
	}
	
	/**
	 * Reads the stored type, defaulting to guest, then the JSON under that type's decimal key, so
	 * only the most recently saved type is returned. Gives null when that entry is missing or Gson
	 * fails to parse it.
	 */
	private static PZUserInfo readLocalUserInfo(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(
				"com.dravorio.sdk.account", Context.MODE_PRIVATE);
		String data = preferences.getString(String.valueOf(preferences.getInt("type", PZType.TYPE_GUEST)), null);
		if (!TextUtils.isEmpty(data))
		{
			try
			{
				Gson gson = new Gson();
				return gson.fromJson(data, PZUserInfo.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes the user as Gson JSON under the decimal string of login_type and records that type;
	 * with login_type 7, key "type" holds 7 and key "7" holds the JSON, and entries for other
	 * types remain. Does nothing while login_type is -1, and resets it afterwards so the next save
	 * needs a fresh type. apply() commits in the background.
	 */
	protected void saveLocalUserInfo(Context context, PZUserInfo userInfo)
	{
		try
		{
			SharedPreferences.Editor editor = context.getSharedPreferences("com.dravorio.sdk.account",
					Context.MODE_PRIVATE).edit();

			if (login_type != -1) {
				editor.putInt("type", login_type);
				editor.putString(String.valueOf(login_type), new Gson().toJson(userInfo));
				editor.apply();
				login_type = -1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the body for every social request. Given params, their entries are copied in; with
	 * null params it sends the current user's client id and session key instead. payload carries
	 * loginType as a string and bindType carries it as an int.
	 */
	private JSONObject buildSocialDataForRequest(int loginType, Object userInfo, Map params)
	{
		JSONObject object = PZAppData.getInstance().toJSON();
		try
		{
			if (params != null)
			{
				Iterator it = params.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry entry = (Map.Entry) it.next();
					object.put((String) entry.getKey(), (String) entry.getValue());
				}
			}
			else
			{
				object.put("clientUuid", currentUserInfo.getClientId());
				object.put("sessionKey", currentUserInfo.getSessionKey());
			}
			object.put("deviceUuid", PZDevice.getUniquePseudoID());
			object.put("payload", String.valueOf(loginType));
			
			object.put("bindType", loginType);
			JSONObject bindInfoObject = new JSONObject();
			// Facebook sends only an access token. Any other object is cast to SocialUser and also
			// sends its token secret, so callers must pass one of these two types.
			if (userInfo instanceof PZFacebookHelper.FBUserInfo)
			{
				PZFacebookHelper.FBUserInfo fbUserInfo = (PZFacebookHelper.FBUserInfo) userInfo;
				object.put("accessToken", fbUserInfo.getToken());
				bindInfoObject.put("id", fbUserInfo.getId());
				bindInfoObject.put("name", fbUserInfo.getName());
				bindInfoObject.put("email", fbUserInfo.getEmail());
				bindInfoObject.put("avatar", fbUserInfo.getAvatar());
			}
			else
			{
				SocialUser socialUser = (SocialUser) userInfo;
				object.put("accessToken", socialUser.accessToken);
				object.put("tokenSecret", socialUser.tokenSecret);
				bindInfoObject.put("id", socialUser.userId);
				bindInfoObject.put("name", socialUser.username);
				bindInfoObject.put("email", socialUser.email);
				bindInfoObject.put("avatar", socialUser.profilePictureUrl);
			}
			
			// bindInfo nests the profile fields that parseResponse later reads back from each
			// bindInfos entry.
			object.put("bindInfo", bindInfoObject);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Copies a social profile and its token into PZUserInfo form for the bind-conflict and failure
	 * paths, where no server data is used. It follows the same two-type rule as
	 * buildSocialDataForRequest.
	 */
	private PZUserInfo.PZUserSocialData buildDataForSocialData(Object userInfo)
	{
		PZUserInfo.PZUserSocialData socialData = new PZUserInfo.PZUserSocialData();
		if (userInfo instanceof PZFacebookHelper.FBUserInfo)
		{
			PZFacebookHelper.FBUserInfo fbUserInfo = (PZFacebookHelper.FBUserInfo) userInfo;
			socialData.setId(fbUserInfo.getId());
			socialData.setName(fbUserInfo.getName());
			socialData.setEmail(fbUserInfo.getEmail());
			socialData.setAvatar(fbUserInfo.getAvatar());
			socialData.setToken(fbUserInfo.getToken());
			socialData.setType(PZType.TYPE_FACEBOOK);
		}
		else
		{
			SocialUser twitterInfo = (SocialUser) userInfo;
			socialData.setId(twitterInfo.userId);
			socialData.setName(twitterInfo.username);
			socialData.setEmail(twitterInfo.email);
			socialData.setAvatar(twitterInfo.profilePictureUrl);
			socialData.setToken(twitterInfo.accessToken);
			socialData.setType(PZType.TYPE_TWITTER);
		}
		return socialData;
	}
}
