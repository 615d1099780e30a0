/*
 * Static entry points that drive the VAMP ad SDK for a native host, whose callbacks are the native
 * call* methods. Each operation checks the shared activity and posts its SDK call to the UI thread
 * with runOnUiThread. Ad events come back through vampListener and advancedListener, which forward
 * them to those native methods. A wrapper's vamp is assigned by a task the constructor posts to
 * the UI thread. From a non-UI thread, load, show, isReady and clearLoaded are queued behind that
 * task. isReady is the only call that blocks, waiting on an IsReadyObject for the UI thread's
 * answer.
 */
package jp.obnotia.vampcocos2dx;

import android.app.Activity;

import java.util.GregorianCalendar;

import jp.obnotia.vamp.AdvancedListener;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPGetCountryCodeListener;
import jp.obnotia.vamp.VAMPListener;
import jp.obnotia.vamp.VAMPTargeting;

/**
 * VAMP Wrapper.
 */
class VAMPWrapper {

  // Listener.
  private native void callComplete(String placementId, String json);
  /**
   * advancedListener invokes callLoadStart and callLoadResult; vampListener invokes the other
   * instance callbacks.
   */
  private native void callLoadStart(String placementId, String json);
  private native void callLoadResult(String placementId, boolean result, String mediationagencyid, String adnwadspotsid);
  private native void callFail(String placementId, int code, String msg);
  private native void callClose(String placementId, String msg);
  private native void callExpired(String placementId);
  private native void callReceive(String placementId, String msg);


  private VAMP vamp;

  /**
   * Shared by every wrapper and static call; VAMPCocos2dx.init sets it and fin clears it.
   */
  static Activity activity = null;


  /**
   * If you use vamp test mode, set true.
   *
   * @param boolean testMode true or false.
   */
  public static void setTestMode(boolean testMode) {
    VAMP.setTestMode(testMode);
  }

  /**
   * Vamp is in test mode.
   *
   * @return boolean testMode true or false.
   */
  public static boolean isTestMode() {
    return VAMP.isTestMode();
  }

  /**
   * If you use vamp debug mode, set true.
   *
   * @param boolean debugMode true or false.
   */
  public static void setDebugMode(boolean debugMode) {
    VAMP.setDebugMode(debugMode);
    // Also switches VAMPCocosLogger, so wrapper logging follows the SDK's debug mode.
    VAMPCocosLogger.DEBUG = debugMode;
  }

  /**
   * Vamp is in debug mode.
   *
   * @return boolean debugMode true or false.
   */
  public static boolean isDebugMode() {
    return VAMP.isDebugMode();
  }

  /**
   * Set Ad-SDK response timeout
   * @param timeoutsec sec
   */
  public static void setMediationTimeout(int timeoutsec) {
    VAMP.setMediationTimeout(timeoutsec);
  }


  /**
   * Get vamp sdk version.
   *
   * @return String version
   */
  public static String sdkVersion() {
    return VAMP.SDKVersion();
  }

  /**
   * Get OSSupportVersion to Support Vamp-sdk Version.
   */
  public static int supportedOSVersion() {
    return VAMP.SupportedOSVersion();
  }

  /**
   * Whether the current OS version is supported.
   *
   * @return boolean supported or not
   */
  public static boolean isSupportedOSVersion() {
    return VAMP.isSupportedOSVersion();
  }


  /**
   * Initialize ad network SDK(s).<br>
   */
  public static void initializeAdnwSDK(final String placementId) {
    VAMPCocosLogger.d("Starts initialize ad network SDK(s) by default.");
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          VAMP.initializeAdnwSDK(activity,placementId);
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }

  }

  /**
   * Initialize ad network SDK(s).<br>
   * Default is <code>VAMPInitializeState.AUTO</code>.<br>
   *
   * @param state              the initialize state.
   * @param timeout_seconds duration passed to the SDK.
   */
  public static void initializeAdnwSDK(final String placementId, final int state, final int timeout_seconds) {
    VAMPCocosLogger.d("Starts initialize ad network SDK(s).");
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // Maps the numeric state: 1 is WEIGHT, 2 is ALL, 3 is WIFIONLY, and any other value,
          // including 0 or a negative, stays AUTO. timeout_seconds passes through unchanged.
          VAMP.VAMPInitializeState st = VAMP.VAMPInitializeState.AUTO;
          if (state == 1) {
            st = VAMP.VAMPInitializeState.WEIGHT;
          } else if (state == 2) {
            st = VAMP.VAMPInitializeState.ALL;
          } else if (state == 3) {
            st = VAMP.VAMPInitializeState.WIFIONLY;
          }
          VAMP.initializeAdnwSDK(activity,placementId,st, timeout_seconds);
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }

  }

  /**
   * Create VAMP and return it;
   *
   * @return VAMPWrapper
   */
  public static VAMPWrapper newVAMP(final String placementId) {
    return new VAMPWrapper(placementId);
  }

  public static void deleteVAMP(VAMPWrapper vamp) {
  }

  private  VAMPWrapper(final String placementId){
    // vamp is assigned on the UI thread, so from another thread it is not yet set when this
    // constructor returns. On the UI thread, runOnUiThread runs the task at once. The listener
    // fields are initialized before this body runs, so the task always sees them.
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          vamp = VAMP.getVampInstance(activity, placementId);
          vamp.setVAMPListener(vampListener);
          vamp.setAdvancedListner(advancedListener);
          VAMPCocosLogger.d("Created VAMP instance.");
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }
  }

  /**
   * Sends each SDK event straight to its native counterpart. onFail passes the enum ordinal as the
   * code and its name as the message, so the codes depend on VAMPError's declaration order.
   */
  private final VAMPListener vampListener = new VAMPListener() {

    @Override
    public void onReceive(String placementId, String mediationagencyid) {
      callReceive(placementId,mediationagencyid);
    }

    @Override
    public void onFail(String placementId, VAMPError error) {
      callFail(placementId, error.ordinal(), error.name());
    }

    @Override
    public void onComplete(String placementId, String mediationagencyid) {
      callComplete(placementId,mediationagencyid);
    }

    @Override
    public void onClose(String placementId, String mediationagencyid) {
      callClose(placementId,mediationagencyid);
    }

    @Override
    public void onExpired(String placementId){
      callExpired(placementId);
    }
  };

  /**
   * Forwards the start of loading and each per-network load result to the native side.
   */
  private final AdvancedListener advancedListener = new AdvancedListener(){

    @Override
    public void onLoadStart(String placementId, String mediationagencyid){
      callLoadStart(placementId,mediationagencyid);
    }

    @Override
    public void onLoadResult(String placementId, boolean result, String mediationagencyid, String adnwadspotsid){
      callLoadResult(placementId,result,mediationagencyid,adnwadspotsid);
    }
  };



  /**
   * Nothing is returned here; loading outcomes arrive later through the listeners.
   */
  public static void load(final VAMPWrapper vamp) {
    VAMPCocosLogger.d("Starts loading.");
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          vamp.vamp.load();
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }
  }

  public static boolean isReady(final VAMPWrapper vamp) {
    if(activity != null) {
      // Blocks until the UI thread has reported the ready state.
      final IsReadyObject obj = new IsReadyObject();
      // Each call uses a fresh latch. On the UI thread, runOnUiThread runs this task inline, so
      // the value is resolved before waitForReady and nothing waits. From any other thread the
      // caller sleeps until the UI thread answers.
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          obj.setReady(vamp.vamp.isReady());
        }
      });
      obj.waitForReady();
      VAMPCocosLogger.d("isReady="+obj.isReady());
      return obj.isReady();
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
      // With no activity set, the SDK is never asked and the answer is false.
      return false;
    }
  }

  public static void show(final VAMPWrapper vamp) {
    VAMPCocosLogger.d("Show ad.");
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          vamp.vamp.show();
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }
  }

  public static void clearLoaded(final VAMPWrapper vamp) {
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          vamp.vamp.clearLoaded();
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }
  }


  /**
   * The country code is not returned; it arrives later through the native callGetCountryCode when
   * the SDK's listener fires.
   */
  public static void getCountryCode() {
    if(activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          VAMP.getCountryCode(activity, new VAMPGetCountryCodeListener() {
            @Override
            public void onCountryCode(String countryCode) {
              callGetCountryCode(countryCode);
            }
          });
        }
      });
    } else {
      VAMPCocosLogger.w("VAMPCocos2dx.init(activity) is not called yet.");
    }
  }

  private native static void callGetCountryCode(String countryCode);

  /**
   * Builds a new targeting object on each call and passes it to the SDK: gender 1 is male, 2 is
   * female, and any other value is unknown.
   */
  public static void setTargeting(int gender, int birthY, int birthM, int birthD) {
    VAMPTargeting targeting = new VAMPTargeting();

    switch (gender){
      case 1:
        targeting.setGender(VAMPTargeting.Gender.MALE);
        break;
      case 2:
        targeting.setGender(VAMPTargeting.Gender.FEMALE);
        break;
      default:
        targeting.setGender(VAMPTargeting.Gender.UNKNOWN);
        break;
    }

    // The birthday is set only when all three parts are positive. The month here starts at 1 and
    // is shifted for Calendar: (1990, 4, 15) becomes GregorianCalendar(1990, 3, 15), 15 April
    // 1990. GregorianCalendar is lenient by default, so a day past the month's end rolls into the
    // next month.
    if (birthY > 0 && birthM > 0 && birthD > 0) {
      targeting.setBirthday((new GregorianCalendar(birthY, birthM - 1, birthD)).getTime());
    }
    VAMP.setTargeting(targeting);
  }





}
