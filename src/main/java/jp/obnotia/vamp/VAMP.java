/*
 * Drives an ad placement through a load that tries its networks one at a time, then a show of the
 * network that loaded. load fills a queue from the assets file and loadNext starts the head of it.
 * Every network's events come back through one listener, and handleEvent reads them by phase:
 * while loading only READY or LOAD_ERROR count, and after that the show flags do. A main-looper
 * Handler runs the per-network timeout and the expiry, and clearLoaded cancels both and destroys
 * the current network.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.obnotia.vamp.mediation.MediationAdapter;
import jp.obnotia.vamp.util.Logger;

/**
 * Loads and shows a placement's ads through its ad networks, tried in order. The networks of each
 * placement come from PLACEMENTS_ASSET in the app's assets: per placement id, a list of
 * {"name", "adId", "parameter"}, where name picks jp.obnotia.vamp.mediation.adnw.[name]Mediation.
 * Ad network events are bit flags: EVENT_COMPLETE, EVENT_CLOSE, EVENT_FAIL, EVENT_START,
 * EVENT_READY and EVENT_LOAD_ERROR.
 */
public final class VAMP {

  public enum VAMPInitializeState {
    AUTO, WEIGHT, ALL, WIFIONLY
  }

  public static final String PLACEMENTS_ASSET = "vamp_placements.json";

  /** A loaded ad is dropped, and onExpired called, once it is this old. */
  public static final long AD_LIFETIME_MILLIS = 60 * 60 * 1000L;

  private static final int DEFAULT_INITIALIZE_DURATION_SECONDS = 10;

  public static final int EVENT_COMPLETE = 4;
  public static final int EVENT_CLOSE = 8;
  public static final int EVENT_FAIL = 16;
  public static final int EVENT_START = 65536;
  public static final int EVENT_READY = 131072;
  public static final int EVENT_LOAD_ERROR = 262144;

  /**
   * These settings are static, so they apply to every placement. mediationTimeout is read each
   * time a network starts to load, while debugMode is copied into an adapter only when the adapter
   * is created.
   */
  private static boolean testMode = false;
  private static boolean debugMode = false;
  private static int mediationTimeout = 0;
  private static VAMPTargeting targeting;

  private final Activity activity;
  private final String placementId;
  /**
   * Bound to the main looper, so timeout and expire run on the main thread; removeCallbacks
   * matches those same Runnable objects.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private VAMPListener listener;
  private AdvancedListener advancedListener;
  /** The networks of the current load not tried yet. */
  private final List<MediationAdapter> untried = new ArrayList<>();
  /** The network being loaded, or the loaded one. */
  private MediationAdapter adapter;
  /**
   * loading holds from load until a network is ready or all have failed, and loaded holds from
   * ready until close, expiry or clearLoaded. The code never sets both at once.
   */
  private boolean loading = false;
  private boolean loaded = false;

  private final MediationAdapter.EventListener events = new MediationAdapter.EventListener() {
    @Override public void onEvent(MediationAdapter source, int event, VAMPAd ad) {
      // Drops events from an adapter that is no longer current, such as one abandoned after a
      // timeout.
      if (source == adapter) {
        handleEvent(event, ad);
      }
    }
  };

  private final Runnable timeout = new Runnable() {
    @Override public void run() {
      // The timeout is handled as an ordinary load error, so the load moves on to the next
      // network, and the abandoned adapter is destroyed.
      handleEvent(EVENT_LOAD_ERROR, new VAMPAd(adapter.getAdNetworkName(), 0, VAMPError.MEDIATION_TIMEOUT));
    }
  };

  private final Runnable expire = new Runnable() {
    @Override public void run() {
      // Clearing happens first, so isReady is already false when onExpired runs.
      clearLoaded();
      listener.onExpired(placementId);
    }
  };

  private VAMP(Activity activity, String placementId) {
    this.activity = activity;
    this.placementId = placementId;
  }

  public static VAMP getVampInstance(Activity activity, String placementId) {
    return new VAMP(activity, placementId);
  }

  public static void setTestMode(boolean testMode) {
    VAMP.testMode = testMode;
  }

  public static boolean isTestMode() {
    return testMode;
  }

  public static void setDebugMode(boolean debugMode) {
    VAMP.debugMode = debugMode;
    Logger.setDebugMode(debugMode);
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Seconds an ad network has to answer a load before the next one is tried; 0 waits for ever.
   */
  public static void setMediationTimeout(int timeoutSeconds) {
    mediationTimeout = timeoutSeconds;
  }

  public static String SDKVersion() {
    return "3.0.0";
  }

  /** The lowest API level the SDK supports. */
  public static int SupportedOSVersion() {
    return 14;
  }

  public static boolean isSupportedOSVersion() {
    return Build.VERSION.SDK_INT >= SupportedOSVersion();
  }

  public static void setTargeting(VAMPTargeting targeting) {
    VAMP.targeting = targeting;
  }

  /** The device's country, from its locale. */
  public static void getCountryCode(Activity activity, VAMPGetCountryCodeListener listener) {
    listener.onCountryCode(activity.getResources().getConfiguration().locale.getCountry());
  }

  public static void initializeAdnwSDK(Activity activity, String placementId) {
    initializeAdnwSDK(activity, placementId, VAMPInitializeState.AUTO, DEFAULT_INITIALIZE_DURATION_SECONDS);
  }

  /**
   * Initializes the placement's networks that support it: ALL every one, WEIGHT the first,
   * WIFIONLY every one while on Wi-Fi, AUTO as ALL on Wi-Fi and as WEIGHT otherwise. Each starts
   * duration seconds after the one before.
   */
  public static void initializeAdnwSDK(Activity activity, String placementId, VAMPInitializeState state, int duration) {
    boolean wifi = isWifi(activity);
    // AUTO is resolved before the Wi-Fi check, so the early return below applies only to an
    // explicit WIFIONLY.
    if (state == VAMPInitializeState.AUTO) {
      state = wifi ? VAMPInitializeState.ALL : VAMPInitializeState.WEIGHT;
    }
    if (state == VAMPInitializeState.WIFIONLY && !wifi) {
      Logger.debug("Not on Wi-Fi: no ad network is initialized.");
      return;
    }
    Handler handler = new Handler(Looper.getMainLooper());
    int count = 0;
    for (final MediationAdapter adapter : createAdapters(activity, placementId)) {
      if (!adapter.supportsInitialize()) {
        continue;
      }
      // With duration 10 and three networks that support initializing, ALL posts them at 0, 10000
      // and 20000 ms, and WEIGHT posts only the first, at 0.
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          adapter.initialize();
        }
      }, count * duration * 1000L);
      // Networks that skip initialization take no slot, so WEIGHT initializes the first network
      // that supports it.
      if (++count == 1 && state == VAMPInitializeState.WEIGHT) {
        return;
      }
    }
  }

  private static boolean isWifi(Context context) {
    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // A device with no active network counts as not on Wi-Fi.
    return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * The placement's networks whose SDK is present and supports this OS, set up in order.
   */
  private static List<MediationAdapter> createAdapters(Activity activity, String placementId) {
    List<MediationAdapter> adapters = new ArrayList<>();
    JSONArray networks = null;
    // A missing or unreadable asset, or an empty one (Scanner.next then throws), is logged and
    // leaves networks null, which gives an empty list; a placement id absent from the file gives
    // an empty list too.
    try (InputStream in = activity.getAssets().open(PLACEMENTS_ASSET)) {
      // The \A delimiter makes the Scanner return the whole stream as one token.
      networks = JsonUtil.toJSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optJSONArray(placementId);
    } catch (Exception e) {
      Logger.error("Cannot read " + PLACEMENTS_ASSET + ": " + e);
    }
    for (int i = 0; networks != null && i < networks.length(); i++) {
      JSONObject network = networks.optJSONObject(i);
      String name = network.optString("name");
      MediationAdapter adapter;
      try {
        // newInstance needs a public no-argument constructor, and any failure, including a class
        // that is not a MediationAdapter, skips that entry.
        adapter = (MediationAdapter) Class.forName("jp.obnotia.vamp.mediation.adnw." + name + "Mediation").newInstance();
      } catch (Exception e) {
        Logger.error("Unknown ad network " + name + ": " + e);
        continue;
      }
      // These checks run before context and adId are set, so they cannot rely on either field.
      if (!adapter.isSdkAvailable() || !adapter.isSupportedOsVersion()) {
        Logger.debug("[" + name + "] skipped: SDK missing or OS not supported.");
        continue;
      }
      // The fields are filled before setParameters, so that call already sees the context, ad id
      // and debug mode.
      adapter.context = activity;
      adapter.adId = network.optString("adId");
      adapter.debugMode = debugMode;
      adapter.setParameters(network.optString("parameter"));
      adapters.add(adapter);
    }
    return adapters;
  }

  public void setVAMPListener(VAMPListener listener) {
    this.listener = listener;
  }

  public void setAdvancedListner(AdvancedListener advancedListener) {
    this.advancedListener = advancedListener;
  }

  /**
   * Drops a loaded ad and loads again, from the placement's first network.
   */
  public void load() {
    // clearLoaded also empties the queue and cancels both timers, so calling load during a load
    // abandons the earlier load and starts again.
    clearLoaded();
    untried.addAll(createAdapters(activity, placementId));
    loading = true;
    loadNext();
  }

  private void loadNext() {
    // Reached when the placement has no usable network or when every network has failed or timed
    // out; either way the load ends with NO_ADSTOCK.
    if (untried.isEmpty()) {
      loading = false;
      listener.onFail(placementId, VAMPError.NO_ADSTOCK);
      return;
    }
    adapter = untried.remove(0);
    // The listener is set before load because an adapter may report from inside load, which
    // re-enters handleEvent.
    adapter.setEventListener(events);
    if (advancedListener != null) {
      advancedListener.onLoadStart(placementId, adapter.getAdNetworkName());
    }
    // A timeout of 0 or below posts nothing. A timeout of 5 fires 5000 ms after this network
    // starts to load.
    if (mediationTimeout > 0) {
      handler.postDelayed(timeout, mediationTimeout * 1000L);
    }
    adapter.load();
  }

  private void handleEvent(int event, VAMPAd ad) {
    // Read before clearLoaded below sets adapter to null, so onClose still receives the network's
    // name.
    String network = adapter.getAdNetworkName();
    if (loading) {
      // Only an exact READY or LOAD_ERROR ends a network's load; any other value, including those
      // flags combined with others, is ignored while loading.
      if (event != EVENT_READY && event != EVENT_LOAD_ERROR) {
        return;
      }
      // Cancelled first, so the timeout cannot fire for a network that has already answered.
      handler.removeCallbacks(timeout);
      boolean ready = event == EVENT_READY;
      if (advancedListener != null) {
        advancedListener.onLoadResult(placementId, ready, network, adapter.adId);
      }
      if (ready) {
        loading = false;
        loaded = true;
        // The lifetime is counted from READY, not from the call to load.
        handler.postDelayed(expire, AD_LIFETIME_MILLIS);
        listener.onReceive(placementId, network);
      } else {
        Logger.error("Load failed: " + ad);
        // The failed network is destroyed and forgotten before the next one starts, so any late
        // event from it no longer matches adapter.
        adapter.destroy();
        adapter = null;
        loadNext();
      }
      return;
    }
    // After loading, event is a bit set and each flag present is handled in this order. For
    // example, 12 (COMPLETE 4 plus CLOSE 8) calls onComplete and then onClose.
    if ((event & EVENT_START) != 0) {
      Logger.debug("[" + network + "] ad started.");
    }
    if ((event & EVENT_COMPLETE) != 0) {
      listener.onComplete(placementId, network);
    }
    if ((event & EVENT_FAIL) != 0) {
      listener.onFail(placementId, ad.getError());
    }
    if ((event & EVENT_CLOSE) != 0) {
      // showing is reset before clearLoaded destroys the adapter, and the placement must load
      // again before the next show.
      adapter.setShowing(false);
      clearLoaded();
      listener.onClose(placementId, network);
    }
  }

  public boolean isReady() {
    // Both VAMP's flag and the network's own readiness are needed, and when loaded is false the
    // check stops before reading a null adapter.
    return loaded && adapter.isReady();
  }

  public void show() {
    if (!isReady()) {
      listener.onFail(placementId, VAMPError.NOT_LOADED_AD);
      return;
    }
    // Expiry is cancelled once the ad is shown, so an ad on screen is never dropped by the
    // lifetime limit.
    handler.removeCallbacks(expire);
    // The flags are set again for every show, right before the network's show call.
    adapter.shouldNotifyStart = true;
    adapter.shouldNotifyComplete = true;
    adapter.setShowing(true);
    adapter.show();
  }

  /**
   * Destroys the loaded ad, or stops a load under way.
   */
  public void clearLoaded() {
    // Works in any state; with nothing loaded it only cancels the timers and empties the queue.
    handler.removeCallbacks(timeout);
    handler.removeCallbacks(expire);
    untried.clear();
    loading = false;
    loaded = false;
    if (adapter != null) {
      adapter.destroy();
      adapter = null;
    }
  }
}
