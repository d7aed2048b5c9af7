/*
 * Wraps a differential-correction (RTCM over NTRIP) service for an Android app. The constructor
 * checks its arguments and the native signing library, fills the NTRIP connection settings and
 * starts a private HandlerThread. requestRtcmUpdate then does the setup on that thread: it fetches
 * the server config, acquires an NTRIP account, uploads a track record and starts an NtripClient.
 * The app feeds GGA sentences to sendGGA, which forwards them to the caster at a server-set rate
 * and queues a location record; onNtripData passes RTCM bytes to every listener only while a GGA
 * was parsed recently. The status field moves through 1 (constructed), 2 (requested), 3 (GGA
 * forwarded) and 5 (closed).
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cyrenex.android.common.beans.AppInfo;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.util.ConditionsTrueDo;
import com.cyrenex.android.common.util.NmeaLocationConversion;
import com.cyrenex.android.common.util.ObjectPool;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.network.NetworkChangedCallback;
import com.cyrenex.android.common.util.network.NetworkManager;
import com.cyrenex.android.common.util.nmea.parser.GGAParser;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.ntrip.NtripClient;
import com.qx.wz.ntrip.NtripData;
import com.qx.wz.ntrip.NtripListener;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.NtripAccount;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.util.internal.CommonUtils;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 功能描述 ：差分接口的封装
 */
public final class RtcmClient implements NetworkChangedCallback, NtripListener, WzRtcmManager,
    ConditionsTrueDo.ConditionsTrueListener {

  /**
   * Every message and the setup Runnable run on this handler's looper, so dispatchMessage and
   * setup never run at the same time as each other.
   */
  private Handler handler;

  private HandlerThread handlerThread;

  /**
   * Built in the constructor; its ntripUserId is filled in once an account has been acquired.
   */
  RtcmLogUploader logUploader;

  private String appKey;

  /**
   * 上层传进来的参数
   */
  private String appSecret;

  private String deviceId;

  private String deviceType;

  /**
   * Window for forwarding RTCM after the last GGA; onNtripData multiplies it by 1000. Setup
   * replaces it with the config's userSetGGATime, e.g. the fallback value 120 gives a window of
   * 120000 ms.
   */
  private long userGgaTimeSecond = 25 * 1000;

  /**
   * NTRIP连接参数
   */
  private WzNtripSetting ntripSetting;

  /**
   * 此轨迹ID在初始化的时候就会被生成，并不会因为重连etc而修改
   */
  private long trackId;

  /**
   * This client registers itself for network callbacks in the constructor and unregisters in
   * close.
   */
  NetworkManager networkManager;

  /** 差分数据分配器 */
  ChipDiffDataManager chipDiffDataManager;

  /**
   * Created by the setup Runnable only after an account is acquired; close stops it and sets it to
   * null, and onNetworkChanged checks for null to decide between full setup and a refresh.
   */
  NtripClient ntripClient;

  /**
   * Stored along with latitude and longitude so that onNetworkChanged can replay the same request.
   */
  private Map<String, String> extraParams;

  private double latitude;

  private double longitude;

  /**
   * Time of the last GGA that parsed. It is volatile because sendGGA writes it and onNtripData
   * reads it, on whatever threads call them.
   */
  private volatile long lastGgaTime = 0;

  /**
   * Calls getParam with an RtcmTask once its flag is true; setup sets the flag after the account
   * arrives and close clears it.
   */
  ConditionsTrueDo<RtcmTask> readyCondition;

  /**
   * dispatchMessage returns each handled RtcmTask to this pool.
   */
  private ObjectPool<RtcmTask> messagePool;

  /**
   * 后台返回的配置参数
   */
  ServerConfig serverConfig;

  /**
   * RTCM是否就绪
   */
  boolean ready = false;

  /**
   * Set in the finally block of every setup pass, including failed or rescheduled ones, and
   * cleared by close. onNetworkChanged reacts to a regained network only while it is true.
   */
  private boolean requestActive;

  /**
   * False until the NtripClient reports data flowing after a GGA send; while it is false, sendGGA
   * skips its rate limit.
   */
  private boolean ggaAccepted;

  private PopApiServiceFactory apiFactory;

  private WzRtcmListener currentListener;

  private Context applicationContext;

  /**
   * 0 until the constructor sets it to 1, 2 after requestRtcmUpdate, 3 after a GGA is forwarded,
   * and 5 after close; callers' methods check it against these values.
   */
  private volatile int status = 0;

  /**
   * Copy-on-write, so notifications can iterate while listeners are added or removed. close sets
   * it to null, which makes every notification and RTCM dispatch do nothing.
   */
  private Set<WzRtcmListener> listeners = new CopyOnWriteArraySet<WzRtcmListener>();

  private ShadowService shadowService;

  /**
   * At most one successful track upload per client; a failure leaves this false, so the next call
   * tries again.
   */
  private boolean trackUploaded;

  /**
   * acquireAccount fills the NTRIP user name, password and expiry; getRtcmAccount adds the app key
   * and device fields.
   */
  private WzRtcmAccount rtcmAccount;

  /**
   * True while serverConfig holds the built-in defaults, which tells fetchServerConfig to ask the
   * server again.
   */
  private boolean configFallback;

  /**
   * Time of the last GGA actually forwarded; sendGGA compares it against sendGGASendTime.
   */
  private long lastGgaMessageTime = 0;

  /**
   * Starts true, becomes false at the end of the constructor and true again after close;
   * requestRtcmUpdate refuses to run while it is set.
   */
  private boolean closed = true;

  public RtcmClient(Context context, String appKey, String appSecret, String deviceId,
      String deviceType, WzNtripSetting ntripSetting) throws WzException {
    super();
    // The listener set is still empty here, so reportAndThrow only throws a WzException; no
    // callback is made.
    if (TextUtils.isEmpty(appKey))
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_NULL_APP_KEY.getCode(),
          WzRtcmCode.QXWZ_STATUS_NULL_APP_KEY.getMessage());
    if (TextUtils.isEmpty(appSecret))
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_NULL_APP_SECRET.getCode(),
          WzRtcmCode.QXWZ_STATUS_NULL_APP_SECRET.getMessage());
    if (TextUtils.isEmpty(deviceId))
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_NULL_DEVICE_ID.getCode(),
          WzRtcmCode.QXWZ_STATUS_NULL_DEVICE_ID.getMessage());
    if (TextUtils.isEmpty(deviceType))
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_NULL_DEVICE_TYPE.getCode(),
          WzRtcmCode.QXWZ_STATUS_NULL_DEVICE_TYPE.getMessage());
    // Both helpers catch any Throwable from the native glue and return null or false, so a native
    // library that failed to load ends up in this branch.
    if (TextUtils.isEmpty(getNativeVersion()) || !isNativeLibLoaded()) {
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_SO_LOADED_FAILURE.getCode(),
          WzRtcmCode.QXWZ_STATUS_SO_LOADED_FAILURE.getMessage());
    }
    // Config type 1 changes the shared switcher's default host before the port below is read from
    // it.
    if (WzSdkSwitcher.getInstance().getConfigType() == 1) {
      WzSdkSwitcher.getInstance().setDefault_host("ntrip.caster.example");
    }

    messagePool = new ObjectPool<RtcmTask>();
    logUploader = new RtcmLogUploader(appKey, appSecret, context);

    status = 1;

    closed = false;
    readyCondition = new ConditionsTrueDo<RtcmTask>(this);

    this.applicationContext = context.getApplicationContext();
    this.appKey = appKey;
    this.appSecret = appSecret;
    // The empty checks ran on the raw values; trimmed copies are stored and used in every later
    // request and in deviceInfo.
    this.deviceId = deviceId.trim();
    this.deviceType = deviceType.trim();
    // Generated once per client; reconnects and repeated requests reuse it.
    this.trackId = CommonUtils.generateTrackId();

    // The switcher's default port goes into serviceInfo, e.g. port 8001 gives
    // "gnss|1.0.0|8001|RTCM32_GGB".
    String servicePort = "" + WzSdkSwitcher.getInstance().getDefault_port();
    /**
     * 此处要做一些初始化的工作
     */
    if (ntripSetting != null) {
      // A caller-supplied setting is changed in place, so the caller's object also receives the
      // SDK fields and, later, the account credentials.
      this.ntripSetting = ntripSetting;
      this.ntripSetting.setSdkType(WzSdkType.ANDROID_RTCM_SDK.name());
      this.ntripSetting.setSdkVersion("2.1.7");
      this.ntripSetting.setmServiceInfo("gnss|1.0.0|" + servicePort + "|RTCM32_GGB");
      this.ntripSetting.setmDeviceInfo(this.deviceId + "|" + this.deviceType);
      this.ntripSetting.setmClientInfo("Android_rtcm_Client|2.1.7");
    } else {
      this.ntripSetting = new WzNtripSetting.NtripSettingBuilder()
          .sdkType(WzSdkType.ANDROID_RTCM_SDK.name())
          .sdkVersion("2.1.7")
          .serviceInfo("gnss|1.0.0|" + servicePort + "|RTCM32_GGB")
          .deviceInfo(this.deviceId + "|" + this.deviceType)
          .clientInfo("Android_rtcm_Client|2.1.7")
          .build();
    }

    // The thread is named after the app package and runs until close quits it.
    handlerThread = new HandlerThread(context.getPackageName());
    handlerThread.start();
    this.handler = new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        RtcmClient.this.dispatchMessage(msg);
      }
    };
    NetworkManager.init(context);
    networkManager = NetworkManager.getIntance();
    networkManager.registerCallback(this);

    // REST-protocol factory; it later supplies the shadow, SDK and server-config services.
    apiFactory = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret,
        this.deviceId, context);
    shadowService = apiFactory.getShadowService();
  }

  /**
   * Adds the listener and remembers it as the one onNetworkChanged will replay; this happens
   * before the status checks, so the listener is added even when they throw. Setup runs later on
   * the handler thread, so a normal return only means the setup was queued.
   */
  @Override
  public void requestRtcmUpdate(WzRtcmListener wzRtcmListener, double latitude, double longitude,
      Map<String, String> extraParams) throws Exception {

    if (wzRtcmListener == null) {
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_ILLEGAL_RTCM_LISTENER.getCode(),
          WzRtcmCode.QXWZ_STATUS_ILLEGAL_RTCM_LISTENER.getMessage());
    }

    this.currentListener = wzRtcmListener;
    // The set is null only after close nulled it.
    if (listeners == null) {
      listeners = new CopyOnWriteArraySet<WzRtcmListener>();
    }
    listeners.add(wzRtcmListener);

    if (status <= 0) {
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getCode(),
          WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getMessage());
    }

    // After close, status is 5 and closed is true, so the request is refused.
    if (status == 5 || closed) {
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_RTCM_ALREADY_CLOSE.getCode(),
          WzRtcmCode.QXWZ_STATUS_RTCM_ALREADY_CLOSE.getMessage());
    }

    try {

      status = 2;
      this.extraParams = extraParams;
      this.latitude = latitude;
      this.longitude = longitude;
      final RtcmClient client = this;

      // Setup runs on the HandlerThread, so its blocking network calls stay off the caller's
      // thread.
      handler.post(new Runnable() {
        // Counts network-unavailable retries for this Runnable instance.
        private int attempts = 0;

        @Override
        public void run() {
          try {
            if (client.networkManager.isNetworkAvailable()) {
              // The order matters: the config must exist before ChipDiffDataManager is built with
              // it and before userSetGGATime is read below.
              client.fetchServerConfig();
              client.chipDiffDataManager = ChipDiffDataManager.getChipDiffDataManager(client.applicationContext, client.appKey,
                  client.appSecret, client.deviceId, client.trackId, WzSdkType.ANDROID_RTCM_SDK, client.serverConfig);

              // Blocks while it retries; returns null when the server rejected the account or
              // every attempt failed.
              NtripCredential credential = client.acquireAccount(client.deviceId, client.deviceType);

              // The track is uploaded whether or not an account was obtained.
              client.uploadTrack();
              if (credential != null) {

                client.logUploader.ntripUserId = client.ntripSetting.getNtripUserId();

                // Setting the flag lets readyCondition deliver its task to getParam.
                client.ready = true;
                client.readyCondition.setFlag(client.ready);

                client.userGgaTimeSecond = client.serverConfig.getUserSetGGATime();

                // A repeated request keeps the existing NtripClient and only reattaches the
                // listener.
                if (client.ntripClient == null) {
                  client.ntripClient = new NtripClient(client.applicationContext, client.ntripSetting,
                      client.latitude, client.longitude);
                  client.ntripClient.start();
                }
                client.ntripClient.setListener(client);
              }
            } else {
              // One first pass plus five retries one second apart gives about five seconds without
              // network; then NETWORK_UNAVAILABLE is reported and retrying stops.
              if (attempts == 5) {
                client.notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode(),
                    WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getMessage());
              } else {
                attempts++;
                client.handler.postDelayed(this, 1 * 1000L);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            // Runs on every pass, including rescheduled ones, so onNetworkChanged can restart
            // setup after a failed pass.
            client.requestActive = true;
          }
        }
      });

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Needs a prior requestRtcmUpdate, meaning status 2 or higher. A sentence that fails to parse is
   * dropped with no callback.
   */
  @Override
  public void sendGGA(String ggaMessage) throws Exception {

    if (status < 2) {
      reportAndThrow(WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getCode(),
          WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getMessage());
    }

    // This only notifies the listeners; the parser below decides whether processing goes on.
    if (TextUtils.isEmpty(ggaMessage)) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_ILLEGAL_GGA.getCode(),
          WzRtcmCode.QXWZ_STATUS_ILLEGAL_GGA.getMessage());
    }

    GGAParser gps = null;
    try {
      // getPosition is called only to force a full parse; any exception drops the sentence.
      gps = new GGAParser(ggaMessage);
      gps.getPosition();
    } catch (Exception e) {
      return;
    }

    long sendTime = System.currentTimeMillis();
    // Updated for every parsed GGA, even one the rate limit holds back, so RTCM keeps being
    // forwarded while the app keeps sending GGA.
    lastGgaTime = sendTime;

    // Until the caster accepts a GGA, every sentence is forwarded; after that, one per
    // sendGGASendTime seconds. With the fallback value 60: a sentence at 0 s is forwarded, one at
    // 30 s is only timestamped, and one at 60 s is forwarded.
    if (!ggaAccepted || sendTime - lastGgaMessageTime >= serverConfig
        .getSendGGASendTime()
        * 1000L) {
      status = 3;
      onNtripStatus(CloudLogCode.RTCM_SENDGGA.getCode(), null);

      this.lastGgaMessageTime = sendTime;

      if (ntripClient != null) {
        ntripClient.sendLine(ggaMessage);// 往服务器发
        // Acceptance is read right after the send, so it reflects the client's state at that
        // moment.
        ggaAccepted = ntripClient.isDataFlowing();
      }
      //构造location对象
      String[] list = ggaMessage.split(",");
      // Fields 2 and 4 of the comma-split sentence hold latitude and longitude in NMEA
      // degree-minute form; nmeaToDot converts them to decimal degrees.
      Location loc = new Location("GGA");
      double lat = NmeaLocationConversion.nmeaToDot(list[2]);
      double lon = NmeaLocationConversion.nmeaToDot(list[4]);
      loc.setLatitude(lat);
      loc.setLongitude(lon);
      loc.setTime(sendTime);
      try {
          //包装为WzOutLocation
          WzOutLocation wzOutLocation = new WzOutLocation(loc);
          // Each optional field below has its own try, so one value the parser lacks does not drop
          // the others.
          if(wzOutLocation.getExtraMap() == null){
            wzOutLocation.setExtraMap(new HashMap<>());
          }
          try{
            wzOutLocation.getExtraMap().put(WzOutLocation.FIX_QUALITY, String.valueOf(gps.getFixQuality().toInt()));
          }catch (Exception e){}
          try{
            wzOutLocation.getExtraMap().put(WzOutLocation.SATELLITES_IN_USE, String.valueOf(gps.getSatelliteCount()));
          }catch (Exception e){}
          try{
            wzOutLocation.getExtraMap().put(WzOutLocation.HORIZONTAL_DILUTION, String.valueOf(gps.getHorizontalDOP()));
          }catch (Exception e){}
          try{
            wzOutLocation.getExtraMap().put(WzOutLocation.DGPS_AGE, String.valueOf(gps.getDgpsAge()));
          }catch (Exception e){}
          try{
            wzOutLocation.getExtraMap().put(WzOutLocation.QUALITY_FLAG, String.valueOf(gps.getFixQuality().toInt()));
          }catch (Exception e){}

          // Fields that cannot be read from a GGA get empty strings, and the error flag is fixed
          // at "00".
          wzOutLocation.getExtraMap().put(WzOutLocation.BEIDOU_IN_USE,"");
          wzOutLocation.getExtraMap().put(WzOutLocation.CN0_GREAT_THAN_40,"");
          wzOutLocation.getExtraMap().put(WzOutLocation.ERROR_FLAG,"00");
          wzOutLocation.getExtraMap().put(WzOutLocation.GNSS_CPU,"");
          wzOutLocation.getExtraMap().put(WzOutLocation.INS_CPU,"");
          wzOutLocation.getExtraMap().put(WzOutLocation.LIVE_COUNT,"");
          wzOutLocation.getExtraMap().put(WzOutLocation.ACCURACY_RANGE,"");
          wzOutLocation.setTech(5);
          // The location is saved on the handler thread through dispatchMessage case 5.
          if (handler != null) {
            Message message = Message.obtain();
            message.what = 5;
            message.obj = wzOutLocation;
            handler.sendMessage(message);
          }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Does nothing after close, because listeners is then null.
   */
  @Override
  public void removeUpdate(WzRtcmListener wzRtcmListener) {
    try {
      if (listeners != null) {
        if (!listeners.isEmpty()) {
          listeners.remove(wzRtcmListener);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the same instance on each call; its NTRIP fields are filled only after acquireAccount
   * succeeded.
   */
  @Override
  public WzRtcmAccount getRtcmAccount() {

    if (rtcmAccount == null) {
      rtcmAccount = new WzRtcmAccount();
    }
    rtcmAccount.setWzAppkey(appKey);
    rtcmAccount.setWzDeviceID(deviceId);
    rtcmAccount.setWzDeviceType(deviceType);

    return rtcmAccount;
  }

  /**
   * The ready flag drops first so readyCondition stops delivering tasks; then the NtripClient is
   * stopped, and pending messages are removed before the looper quits. Every exception is
   * swallowed.
   */
  @Override
  public void close() {

    try {
      this.ready = false;
      readyCondition.setFlag(this.ready);
      status = 5;
      if (ntripClient != null) {
        ntripClient.stop();
      }
      ntripClient = null;
      this.requestActive = false;
      // With listeners null, later notifications and RTCM dispatches do nothing.
      this.listeners = null;

      handler.removeCallbacksAndMessages(null);
      handlerThread.quit();
      networkManager.unregisterCallback(this);
      // null when close comes before the network setup ran
      if (chipDiffDataManager != null) {
        chipDiffDataManager.closeDataManager();
      }
      closed = true;
    } catch (Exception e) {
    }

  }

  /**
   * Callback from readyCondition. It passes the task to the handler thread as message 1, so the
   * cloud-log write runs off the caller's thread.
   */
  @Override
  public void getParam(final Object obj) {
    RtcmTask task = (RtcmTask) obj;
    try {
      if (handler != null) {
        if (task != null) {
          Message message = Message.obtain();
          message.what = 1;
          message.obj = task;
          handler.sendMessage(message);
        }
      }
    } catch (Exception e) {

    }
  }

  /**
   * Asks the server for an NTRIP account, signs the returned access keys with the native library
   * and stores everything in ntripSetting and rtcmAccount. It returns the credential, or null when
   * no account was obtained.
   */
  private NtripCredential acquireAccount(String deviceId, String deviceType) {
    NtripCredential credential = null;
    int i = 0;
    while (i <= 5) {
      try {
        NtripAccountResult ntripAccount = apiFactory.getSdkService()
            .acquireDsk(deviceId, deviceType);

        // A null result becomes a WzException, so it takes the retry path.
        if (ntripAccount == null) {
          int errorCode = ServerErrorCode.RESULT_IS_NULL.getCode();
          throw new WzException(errorCode, "The result gets from server is null.");
        }
        int code = ntripAccount.getCode();
        ntripAccount.getMessage();
        if (code != 0) {

          // Server codes are mapped to WzRtcmCode values; unknown codes become system errors,
          // which are retried.
          switch (code) {
            case -1:
            case -500:
            case 5001:
            case 29999:
              throw new WzException(WzRtcmCode.QXWZ_STATUS_OPENAPI_SYSTEM_ERROR.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_SYSTEM_ERROR.getMessage());

            case 509:
            case 1016:
              throw new WzException(WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getCode(),
                  WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getMessage());
            case 21100:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_NOT_EXIST.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_NOT_EXIST.getMessage());
            case 21101:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_DUPLICATE_ACCOUNT.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_DUPLICATE_ACCOUNT.getMessage());
            case 21102:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_INCORRECT_PASSWORD.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_INCORRECT_PASSWORD.getMessage());
            case 4001:
            case 21002:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_PARAM_MISSING.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_PARAM_MISSING.getMessage());
            case 21103:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT.getMessage());
            case 21104:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT.getMessage());
            case 21105:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_RELATED_POPUSER.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_RELATED_POPUSER.getMessage());
            case 21106:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE.getMessage());
            case 21004:
              throw new WzException(
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_BINDMODEMISMATCH_EXPIRE.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_BINDMODEMISMATCH_EXPIRE.getMessage());
            case 404:
              throw new WzException(WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getCode(),
                  WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getMessage());
            default:
              throw new WzException(WzRtcmCode.QXWZ_STATUS_OPENAPI_SYSTEM_ERROR.getCode(),
                  WzRtcmCode.QXWZ_STATUS_OPENAPI_SYSTEM_ERROR.getMessage());
          }
        }
        // Code 0 with null data leaves credential null and still ends the loop.
        NtripAccount ntrip = ntripAccount.getData();

        if (ntrip != null) {
          // The near-expiry warning is only a notification; setup goes on.
          if (ntrip.isToExpire()) {
            notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_WILL_EXPIRE.getCode(),
                WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_WILL_EXPIRE.getMessage());
          }
          ntrip.getId();
          String pswd = ntrip.getPassword();

          String nickname = ntrip.getName();

          // The credential holds name, password and expiry; the values below go into ntripSetting
          // for the NtripClient handshake.
          credential = new NtripCredential(nickname, pswd, ntrip.getExpireTime());

          String timestamp = System.currentTimeMillis() + "";

          Map<String, Object> httpBody = new HashMap<String, Object>();
          httpBody.put("AccountInfo", ntrip.getDsk());

          // Each acquisition uses a new client id and timestamp, signed by the native library
          // together with the AccountInfo body and the account's dsk and dss.
          String clientId = UUID.randomUUID() + "";

          String signature = null;
          try {
            signature = WzNativeGlueUtil.buildSignature('/' + clientId, httpBody, timestamp,
                ntrip.getDsk(), ntrip.getDss());
          } catch (Exception e) {
            // A signing failure leaves the signature null; the other fields are still stored.
            e.printStackTrace();
          }

          ntripSetting.setmSignature(signature);
          ntripSetting.setmClientId(clientId);
          ntripSetting.setmAccountInfo(ntrip.getDsk());
          ntripSetting.setmTimeStamp(timestamp);

          ntripSetting.setUser(ntrip.getName());
          ntripSetting.setPassword(ntrip.getPassword());
          ntripSetting.setNtripUserId(ntrip.getId());

          if (rtcmAccount == null) {
            rtcmAccount = new WzRtcmAccount();
          }
          rtcmAccount.setWzNtripUserName(credential.getUsername());
          rtcmAccount.setWzNtripPassword(credential.getPassword());
          rtcmAccount.setExpireTime(credential.getExpireTime());
        }
      } catch (WzException e) {
        // Trace: five generic failures with i at 0 to 4 raise i to 5, which reports
        // ACQUIRE_NTRIP_USER_FAILURE. The loop then tries once more (i goes from 5 to 6) and ends,
        // so the server is called up to six times with no pause in between.
        i++;
        // These account-state codes are reported and end the loop without a retry, because control
        // falls through to the break below.
        if (e.getCode() == WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getCode()) {
          onNtripStatus(CloudLogCode.RTCM_MAX_USER.getCode(), null);
          notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getCode(),
              WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getMessage());
        } else if (e.getCode() == WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getCode()) {
          onNtripStatus(CloudLogCode.RTCM_NO_USER.getCode(), null);
          notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getCode(),
              WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getMessage());
        } else if (e.getCode() == WzRtcmCode.QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT.getCode()) {
          onNtripStatus(CloudLogCode.RTCM_NO_USER.getCode(), null);
          notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT.getCode(),
              WzRtcmCode.QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT.getMessage());
        } else if (e.getCode() == WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT.getCode()) {
          onNtripStatus(CloudLogCode.RTCM_NO_USER.getCode(), null);
          notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT.getCode(),
              WzRtcmCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT.getMessage());
        } else if (e.getCode() == WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE.getCode()) {
          onNtripStatus(CloudLogCode.RTCM_NO_USER.getCode(), null);
          notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE.getCode(),
              WzRtcmCode.QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE.getMessage());
        } else if (e.getCode() == WzRtcmCode.QXWZ_STATUS_OPENAPI_BINDMODEMISMATCH_EXPIRE
            .getCode()) {
          onNtripStatus(CloudLogCode.RTCM_NO_USER.getCode(), null);
          notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_OPENAPI_BINDMODEMISMATCH_EXPIRE.getCode(),
              WzRtcmCode.QXWZ_STATUS_OPENAPI_BINDMODEMISMATCH_EXPIRE.getMessage());
        } else {
          if (i == 5) {
            onNtripStatus(CloudLogCode.RTCM_REQUESTMANYTIME.getCode(), null);
            int failCode = WzRtcmCode.QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE.getCode();
            String failDesc = WzRtcmCode.QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE.getMessage();
            notifyStatusChanged(failCode, failDesc + ":" + (e == null ?
                "" : e.getCode() + "  " + e.getMessage()));
          }
          // 其他错误继续重试
          continue;
        }
      }
      // Reached on success, on null data, and after an error that is not retried.
      break;
    }
    return credential;
  }

  /**
   * Counts every incoming chunk as network flow first. It then forwards the chunk only if a GGA
   * was parsed within the window; e.g. with a 120 s window and the last GGA 130 s ago, the chunk
   * is dropped.
   */
  @Override
  public void onNtripData(NtripData data) {

    long t = System.currentTimeMillis();

    try {
      chipDiffDataManager
          .saveNetworkFlow(deviceId, NetworkFlowType.IN_NTRIP.name(), data.getLength(), null);
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    if (t - lastGgaTime <= userGgaTimeSecond * 1000L && data != null) {

      if (handler != null) {
        // The chunk is posted so that listener callbacks run on the handler thread.
        RtcmSnippet rtcmSnippet = new RtcmSnippet(data.getBytes(), 0, data.getLength());
        Message message = Message.obtain();
        message.what = 3;
        message.obj = rtcmSnippet;
        handler.sendMessage(message);
      }

    }

  }

  /**
   * Also called from this class with cloud-log codes. Four NTRIP codes are mapped to listener
   * statuses, and every code is stored as a cloud log.
   */
  @Override
  public void onNtripStatus(final int result, String msg) {
    if (CloudLogCode.NTRIP_ALREADY_CONNECT.getCode() == result) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NTRIP_CONNECTED.getCode(),
          WzRtcmCode.QXWZ_STATUS_NTRIP_CONNECTED.getMessage());
    } else if (CloudLogCode.NTRIP_FINILLY_CLOSE.getCode() == result) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NTRIP_DISCONNECTED.getCode(),
          WzRtcmCode.QXWZ_STATUS_NTRIP_DISCONNECTED.getMessage());
    } else if (CloudLogCode.NTRIP_UNAUTHORIZED.getCode() == result) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED.getCode(),
          WzRtcmCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED.getMessage());
    } else if (CloudLogCode.NTRIP_ICY_200_OK.getCode() == result) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS.getCode(),
          WzRtcmCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS.getMessage());
    }

    try {
      // Before setup, chipDiffDataManager is null; the exception is caught and only printed.
      chipDiffDataManager.saveCloudLog(String.valueOf(result), msg, 0L);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An empty message is replaced with the app key and device id, so listeners always get text.
   */
  public void notifyStatusChanged(int code, String msg) {
    if (listeners != null) {
      if (!listeners.isEmpty()) {
        if (TextUtils.isEmpty(msg)) {
          msg = "appKey:" + appKey + ",deviceId:" + deviceId;
        }
        for (WzRtcmListener listener : listeners) {
          listener.onStatusChanaged(code, msg);
        }
      }
    }
  }

  /**
   * Listeners are notified first; the thrown message puts the code in front, in the form code:msg.
   */
  private void reportAndThrow(int code, String msg) throws WzException {
    notifyStatusChanged(code, msg);

    throw new WzException(code, code + ":" + msg);
  }

  /**
   * Counts each outgoing line's length as outbound network flow.
   */
  @Override
  public void onNtripSent(String line) {
    try {
      chipDiffDataManager
          .saveNetworkFlow(deviceId, NetworkFlowType.OUT_NTRIP.name(), line.length(), null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Acts only after a request was made: with no client it replays the full setup using the stored
   * arguments; with a running client it only refreshes the track and the config. Losing the
   * network just notifies the listeners.
   */
  @Override
  public void onNetworkChanged(boolean isNetworkAvailable) {
    if (isNetworkAvailable) {
      if (this.requestActive) {
        if (ntripClient == null) {
          try {
            // Replays with the stored listener; after close this throws, and the exception is
            // printed.
            requestRtcmUpdate(currentListener, latitude, longitude, extraParams);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // 如果服务已经在提供，则只需要进行一次track上传一次拉取配置文件就行了
          uploadTrack();
          fetchServerConfig();
        }
      }
    } else {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode(),
          WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getMessage());

    }
  }

  // 拉取服务端配置，失败时使用默认配置并在下次重新拉取
  synchronized void fetchServerConfig() {
    // Synchronized because it runs on both the handler thread and the network callback. It fetches
    // only when no config exists or the last one was the fallback, so a real server config is
    // never fetched again.
    if (serverConfig == null || configFallback) {
      try {

        serverConfig = apiFactory.getServerConfigService()
            .getConfigByAllConditions(deviceId, appKey, WzSdkType.ANDROID_RTCM_SDK.name(),
                ServerConfig.class);
      } catch (Exception e) {
        e.printStackTrace();
        // A failed refetch leaves no server config: the fallback stays in use and is fetched again.
        serverConfig = null;
      }
      // On failure the built-in defaults are parsed (e.g. sendGGASendTime 60, userSetGGATime 120)
      // and marked, so the next call asks the server again.
      if (serverConfig == null) {
        configFallback = true;
        String json =
            "{\"needUploadLocation\":true,\"needUploadLog\":true,\"quickUploadLocationSecond\":10,\"slowUploadLocationSecond\":30,\"uploadLocationSecond\":60,\"uploadLogLevel\":\"DEBUG\",\"uploadLogSecond\":60,\"quickUploadMinDistance\":50,\"slowUploadMinDistance\":100,\"waypointSendTime\":300,\"cloudLogSendTime\":300,\"networkFlowSendTime\":300,\"sendGGASendTime\":60,\"isUploadWaypoint\":true,\"locationUploadMinTime\":10,\"locationUploadMinDistance\":50,\"isUploadCloudLog\":true,\"isUploadNetworkFlow\":true,\"isUploadWarning\":true,\"userSetGGATime\":120}";
        serverConfig = JSON.parseObject(json, ServerConfig.class);
      } else {
        configFallback = false;
      }
    }
  }

  /**
   * Builds AppInfo JSON with the app version, package, phone number, IMEI and the native library
   * version, then sends one Track. A failed upload is logged through onNtripStatus as
   * SAVE_TRACK_FAILURE.
   */
  private void uploadTrack() {
    try {
      if (!trackUploaded) {
        String extras = null;
        AppInfo appInfo = new AppInfo();
        appInfo.setAppVersionCode(PublicLib.getVersionCode(applicationContext));
        appInfo.setAppVersionName(PublicLib.getVersionName(applicationContext));
        appInfo.setAppPackageName(PublicLib.getAppPackageName(applicationContext));
        appInfo.setPhoneNumber(PublicLib.getPhoneNum(applicationContext));
        appInfo.setImei(PublicLib.getIMEI(applicationContext));
        // The version is left empty when the native library cannot report one.
        appInfo.setExtras("signature_so_version:" + (TextUtils.isEmpty(getNativeVersion()) ? "" : getNativeVersion()));
        extras = JSON.toJSONString(appInfo);
        Track trackInfo = new Track(appKey, deviceId, trackId, System.currentTimeMillis(),
            WzSdkType.ANDROID_RTCM_SDK.name(),
            "2.1.7", "Android", Build.VERSION.RELEASE, Build.MODEL, null,
            extras);
        Result serverResult = shadowService.uploadTrack(trackInfo);
        if (serverResult == null || serverResult.getCode() != 0) {
          String msg = CloudLogCode.SAVE_TRACK_FAILURE.getMsg();
          onNtripStatus(CloudLogCode.SAVE_TRACK_FAILURE.getCode(), msg);
          trackUploaded = false;
        } else {
          trackUploaded = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on the handler thread. Code 1 writes a cloud log and returns the task to the pool; 2
   * uploads a warning; 3 passes RTCM to the listeners; 5 saves a location. Exceptions are
   * swallowed so that one bad message does not stop the looper.
   */
  void dispatchMessage(Message msg) {
    try {
      switch (msg.what) {
        case 1:
          if (msg.obj instanceof RtcmTask) {
            RtcmTask task = (RtcmTask) msg.obj;
            // chipDiffDataManager is assigned before the ready flag is set, so it exists when a
            // case 1 message arrives.
            chipDiffDataManager.saveCloudLog("0", null, 0L, null);
            messagePool.release(task);
          }
          break;

        case 2:
          if (msg.obj instanceof WzException) {
            WzException ex = (WzException) msg.obj;
            logUploader.addLog(deviceId, "android_warning",
                PublicLib.getThrowableMsg(ex), WzSdkType.ANDROID_RTCM_SDK.name());
          }
          break;
        case 3:

          if (msg.obj instanceof RtcmSnippet) {
            RtcmSnippet snippet = (RtcmSnippet) msg.obj;
            if (listeners != null) {
              if (!listeners.isEmpty()) {
                for (WzRtcmListener listener : listeners) {
                  listener.onRtcmDatachanged(snippet);
                }
              }
            }
          }
          break;

        case 5:
          if (msg.obj instanceof WzOutLocation) {
            WzOutLocation wzOutLocation = (WzOutLocation) msg.obj;
            chipDiffDataManager.saveLocation(wzOutLocation);
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Any Throwable, including a link error, gives null after SO_LOADED_FAILURE is sent to the
   * listeners.
   */
  private String getNativeVersion() {
    String version = null;
    try {
      version = WzNativeGlueUtil.getVersion();
    } catch (Throwable e) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_SO_LOADED_FAILURE.getCode(),
          WzRtcmCode.QXWZ_STATUS_SO_LOADED_FAILURE.getMessage());
    }

    return version;
  }

  /**
   * Returns false, after the same notification, when the check throws.
   */
  private boolean isNativeLibLoaded() {
    boolean isLoaded = false;
    try {
      isLoaded = WzNativeGlueUtil.isLibLoadedSuccess();
    } catch (Throwable e) {
      notifyStatusChanged(WzRtcmCode.QXWZ_STATUS_SO_LOADED_FAILURE.getCode(),
          WzRtcmCode.QXWZ_STATUS_SO_LOADED_FAILURE.getMessage());
    }
    return isLoaded;
  }
}
