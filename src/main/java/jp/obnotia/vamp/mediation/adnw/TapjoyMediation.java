/*
 * Adapts the Tapjoy SDK, reached only through reflection, to the mediation adapter contract.
 * initialize and load each call Tapjoy.onActivityStart and then connectSdk. connectSdk either
 * starts a connect or, when the SDK is already connected, requests placement content. After a
 * successful connect the connect listener requests content, and the placement listener then
 * reports READY or LOAD_ERROR. The static initializing flag is set by initialize and cleared by
 * load; when it is set, the callbacks that end a preload also call onActivityStop. show attaches a
 * video listener to the cached placement and shows it, and that listener sends START and COMPLETE
 * once per reset of the inherited flags.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.JsonUtil;
import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.mediation.MediationAdapter;
import jp.obnotia.vamp.util.ErrorInfo;
import jp.obnotia.vamp.util.Logger;

public class TapjoyMediation extends MediationAdapter {
    /**
     * Static, so every TapjoyMediation instance shares it: a preload started by one instance's
     * initialize is marked finished by any instance's load.
     */
    private static boolean initializing = false;
    /**
     * Name read from the "placement" key of the parameter JSON. It is used once, when getPlacement
     * first creates the placement.
     */
    private String placementName;
    /**
     * TJPlacement created lazily by getPlacement and reused afterwards. It is held as Object
     * because its class is resolved at runtime.
     */
    private Object placement;
    /**
     * SDK key copied from the inherited adId and passed to Tapjoy.connect.
     */
    private String sdkKey;

    /**
     * Formats a TJError as "(code)message" by reading its public code and message fields through
     * reflection. Example: code 2 with message "timeout" gives "(2)timeout". If the type check
     * fails, the result is an empty string. If a reflection lookup throws, the stack trace is
     * printed and an empty string is returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String errorToString(final Object errorObj) {
        try {
            final Class tjError = Class.forName("com.tapjoy.TJError");
            if (errorObj.getClass().isAssignableFrom(tjError)) {
                final Field code = tjError.getField("code");
                final Field message = tjError.getField("message");
                return "(" + code.getInt(errorObj) + ")" + message.get(errorObj);
            }
        } catch (ClassNotFoundException cex) {
            cex.printStackTrace();
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex2) {
            ex2.printStackTrace();
        }
        return "";
    }

    // Returns false when the SDK is already connected; content is then requested directly.
    private boolean connectSdk() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // When the SDK is already connected, content is requested only if the placement has none
        // available. If content is already available, nothing is requested here.
        if (isSdkConnected()) {
            if (!this.isPlacementContentAvailable()) {
                this.requestPlacementContent();
            }
            return false;
        }

        final Class connectFlag = Class.forName("com.tapjoy.TapjoyConnectFlag");
        // ENABLE_LOGGING is a static String constant of TapjoyConnectFlag, read at runtime and
        // used as the map key.
        final String ENABLE_LOGGING = (String) connectFlag.getField("ENABLE_LOGGING").get(null);
        final Hashtable<String, String> connectFlags = new Hashtable<String, String>();
        // The flag value is the text form of debugMode, either "true" or "false".
        connectFlags.put(ENABLE_LOGGING, Boolean.toString(this.debugMode));

        final Class tapjoy = Class.forName("com.tapjoy.Tapjoy");
        final Class listener = Class.forName("com.tapjoy.TJConnectListener");
        final Method method = tapjoy.getMethod("connect", Context.class, String.class, Hashtable.class, listener);
        // connect is static, so the receiver is null. Its outcome arrives later through
        // TJConnectListenerHandler, so returning true only means the connect was started.
        method.invoke(null, this.context, this.sdkKey, connectFlags, this.createProxy(listener, new TJConnectListenerHandler()));

        Logger.debug(String.format("[%s] initialize called.(debugMode:%b, sdkKey:%s)", "Tapjoy", this.debugMode, this.sdkKey));

        return true;
    }

    /**
     * Calls the static Tapjoy.onActivityStart with context, which must be an Activity at runtime.
     * Reflection errors propagate to the caller's catch blocks. notifyActivityStop is the matching
     * call.
     */
    private void notifyActivityStart() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class tapjoy = Class.forName("com.tapjoy.Tapjoy");
        final Method method = tapjoy.getMethod("onActivityStart", Activity.class);
        method.invoke(null, this.context);
    }

    /**
     * Catches every exception itself, so listener callbacks and destroy can call it without throws
     * clauses; a failure is only handled and logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    final void notifyActivityStop() {
        try {
            final Class tapjoy = Class.forName("com.tapjoy.Tapjoy");
            final Method method = tapjoy.getMethod("onActivityStop", Activity.class);
            method.invoke(null, this.context);
        } catch (ClassNotFoundException ex1) {
            this.handleReflectionException(ex1);
        } catch (NoSuchMethodException ex2) {
            this.handleReflectionException(ex2);
        } catch (InvocationTargetException ex3) {
            this.handleReflectionException(ex3);
        } catch (IllegalAccessException ex4) {
            this.handleReflectionException(ex4);
        } catch (Exception ex5) {
            this.handleException(ex5);
        }
    }

    /**
     * Uses no instance state; the Boolean that invoke returns is unboxed.
     */
    private static boolean isSdkConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class tapjoy = Class.forName("com.tapjoy.Tapjoy");
        final Method method = tapjoy.getMethod("isConnected");
        return (boolean)method.invoke(null);
    }

    private boolean isPlacementContentAvailable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getPlacement creates the placement on first use, so this check can create it too. A null
        // placement counts as no content.
        final Object placement = this.getPlacement();
        if (placement != null) {
            final Class tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            final Method method = tjPlacement.getMethod("isContentAvailable");
            return (boolean)method.invoke(placement);
        }
        return false;
    }

    // Creates the placement on first use.
    private Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class tapjoy = Class.forName("com.tapjoy.Tapjoy");
        // The mediation name and adapter version are set once, right after creation, before any
        // content request on the placement.
        if (this.placement == null) {
            final Class tjPlacementListener = Class.forName("com.tapjoy.TJPlacementListener");
            final Method tapjoyGetPlacement = tapjoy.getMethod("getPlacement", String.class, tjPlacementListener);
            this.placement = tapjoyGetPlacement.invoke(null, this.placementName, this.createProxy(tjPlacementListener, new TJPlacementListenerHandler()));

            final Class tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            Method placementSetMediationName = tjPlacement.getMethod("setMediationName", String.class);
            placementSetMediationName.invoke(this.placement, "ad-generation");

            Method placementSetAdapterVersion = tjPlacement.getMethod("setAdapterVersion", String.class);
            placementSetAdapterVersion.invoke(this.placement, VAMP.SDKVersion());
        }
        return this.placement;
    }

    @Override
    public final void setParameters(final String parameter) {
        this.sdkKey = this.adId;
        this.placementName = JsonUtil.toJSONObject(parameter).optString("placement");
    }

    @Override
    public final boolean isSdkAvailable() {
        try {
            Class.forName("com.tapjoy.Tapjoy");
            // All seven classes must resolve; the first missing one makes this return false.
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJError");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public final String getAdNetworkName() {
        return "Tapjoy";
    }

    @Override
    public final boolean isSupportedOsVersion() {
        // HONEYCOMB is API 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isReady() {
        try {
            // Readiness needs a connected SDK, available content and ready content, checked in
            // that order. The && short-circuits, so an unconnected SDK never creates the placement
            // here.
            if (this.isSdkConnected() && this.isPlacementContentAvailable()) {
                final Object placement = this.getPlacement();
                if (placement != null) {
                    final Class tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                    final Method method = tjPlacement.getMethod("isContentReady");
                    if ((boolean)method.invoke(placement)) {
                        return true;
                    }
                }
            }
        } catch (ClassNotFoundException ex) {
            this.handleReflectionException(ex);
        } catch (NoSuchMethodException ex2) {
            this.handleReflectionException(ex2);
        } catch (IllegalAccessException ex3) {
            this.handleReflectionException(ex3);
        } catch (InvocationTargetException ex4) {
            this.handleReflectionException(ex4);
        } catch (Exception ex5) {
            // The catch-all returns false, the same result as the other failure paths.
            this.handleException(ex5);
            return false;
        }
        return false;
    }

    @Override
    public final boolean supportsInitialize() {
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void initialize() {
        try {
            // Set before starting, so the connect and placement callbacks that end this preload
            // know to call onActivityStop.
            initializing = true;
            // onActivityStart comes before connecting. Its matching onActivityStop comes from a
            // listener callback while initializing is still true, or from destroy.
            notifyActivityStart();
            // false means the SDK was already connected and connectSdk handled the content request
            // itself.
            if (!connectSdk()) {
                return;
            }
        } catch (ClassNotFoundException ex1) {
            this.handleReflectionException(ex1);
        } catch (NoSuchMethodException ex2) {
            this.handleReflectionException(ex2);
        } catch (InvocationTargetException ex3) {
            this.handleReflectionException(ex3);
        } catch (IllegalAccessException ex4) {
            this.handleReflectionException(ex4);
        } catch (Exception ex5) {
            this.handleException(ex5);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean load() {
        try {
            // Cleared so callbacks after this load skip onActivityStop. Because the flag is
            // shared, a preload from initialize that is still running also stops doing so.
            initializing = false;
            notifyActivityStart();
            // If content is already ready, READY is posted through a Handler on the calling
            // thread's Looper, so it is delivered after load returns true.
            if (this.isReady()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        TapjoyMediation.this.notifyEvent(VAMP.EVENT_READY, new VAMPAd("Tapjoy"));
                    }
                });
                return true;
            }
            // Otherwise this starts a connect or requests content, and READY or LOAD_ERROR arrives
            // later through the listener handlers.
            connectSdk();
            return true;
        } catch (ClassNotFoundException ex1) {
            this.handleReflectionException(ex1);
        } catch (NoSuchMethodException ex2) {
            this.handleReflectionException(ex2);
        } catch (InvocationTargetException ex3) {
            this.handleReflectionException(ex3);
        } catch (IllegalAccessException ex4) {
            this.handleReflectionException(ex4);
        } catch (Exception ex5) {
            this.handleException(ex5);
        }
        // Any failure above is handled by its catch and then reaches here: LOAD_ERROR with code
        // 3001, and load returns false.
        this.notifyEvent(VAMP.EVENT_LOAD_ERROR, new VAMPAd("Tapjoy", 3001, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("load process error.")));
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void show() {
        try {
            // When isReady returns true, getPlacement has returned a non-null placement, so
            // this.placement is set for the calls below.
            if (this.isReady()) {
                final Class tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                final Class placementVideoListener = Class.forName("com.tapjoy.TJPlacementVideoListener");
                final Method setVideoListener = tjPlacement.getMethod("setVideoListener", placementVideoListener);
                // A new TJPlacementVideoListenerHandler is attached just before showContent on
                // every show, and it receives that show's START, COMPLETE and error callbacks.
                setVideoListener.invoke(this.placement, this.createProxy(placementVideoListener, new TJPlacementVideoListenerHandler()));

                Method showContent = tjPlacement.getMethod("showContent");
                showContent.invoke(this.placement);
                return;
            }
        } catch (ClassNotFoundException ex1) {
            this.handleReflectionException(ex1);
        } catch (NoSuchMethodException ex2) {
            this.handleReflectionException(ex2);
        } catch (InvocationTargetException ex3) {
            this.handleReflectionException(ex3);
        } catch (IllegalAccessException ex4) {
            this.handleReflectionException(ex4);
        } catch (Exception ex5) {
            this.handleException(ex5);
        }
        // Reached when content is not ready or a call threw: FAIL with code 3002.
        this.notifyEvent(VAMP.EVENT_FAIL, new VAMPAd("Tapjoy", 3002, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("start process error.")));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void destroy() {
        // Only ends the Tapjoy activity session; the cached placement and the SDK connection are
        // kept.
        notifyActivityStop();
    }

    /**
     * Asks the placement to fetch content, and the result arrives in TJPlacementListenerHandler.
     * Called by connectSdk when already connected and by onConnectSuccess. A null placement is
     * only logged.
     */
    protected final void requestPlacementContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Object placement = this.getPlacement();
        if (placement != null) {
            final Class tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            final Method method = tjPlacement.getMethod("requestContent");
            method.invoke(this.placement);
        } else {
            Logger.error("request error. placement is null.");
        }
    }

    // Handles the callbacks of the TJConnectListener proxy.
    class TJConnectListenerHandler implements InvocationHandler {
        /**
         * Outer adapter, captured by the constructor.
         */
        private TapjoyMediation mediation;

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            final String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));
            switch (methodName) {
                case "onConnectSuccess": {
                    // A successful connect leads straight to a content request; READY is sent
                    // later by onContentReady, not here.
                    this.mediation.requestPlacementContent();
                    break;
                }
                case "onConnectFailure": {
                    int event;
                    // isShowing selects FAIL during display and LOAD_ERROR otherwise; both are
                    // sent with code 3006.
                    if (this.mediation.isShowing()) {
                        event = VAMP.EVENT_FAIL;
                    } else {
                        event = VAMP.EVENT_LOAD_ERROR;
                    }
                    this.mediation.notifyEvent(event, new VAMPAd("Tapjoy", 3006, VAMPError.ADNETWORK_ERROR));

                    // While a preload from initialize is pending, a failed connect ends it, so
                    // onActivityStop balances the onActivityStart made there. With an Activity
                    // context the stop runs on that Activity's UI thread through runOnUiThread;
                    // otherwise it runs directly on the callback's thread.
                    if (initializing) {
                        if (this.mediation.context instanceof Activity) {
                            ((Activity) this.mediation.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TJConnectListenerHandler.this.mediation.notifyActivityStop();
                                }
                            });
                        } else {
                            this.mediation.notifyActivityStop();
                        }
                    }
                    break;
                }
            }
            return null;
        }

        /**
         * Private; one handler is built for each connect started by connectSdk.
         */
        private TJConnectListenerHandler() {
            this.mediation = TapjoyMediation.this;
        }
    }

    // Handles the callbacks of the TJPlacementListener proxy.
    class TJPlacementListenerHandler implements InvocationHandler {
        /**
         * Outer adapter, captured by the constructor.
         */
        private TapjoyMediation mediation;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public final Object invoke(final Object object, final Method method, final Object[] args) {
            final String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));
            // Only onRequestFailure, onContentReady and onContentDismiss act. Every other listener
            // method, listed or not, does nothing and returns null.
            switch (methodName) {
                case "onRequestSuccess": {
                    break;
                }
                case "onRequestFailure": {
                    // args[1] is formatted by errorToString. Example: a TJError with code 2 and
                    // message "timeout" gives LOAD_ERROR with code 3001 and the message
                    // "(2)timeout".
                    this.mediation.notifyEvent(VAMP.EVENT_LOAD_ERROR, new VAMPAd("Tapjoy", 3001, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage(TapjoyMediation.errorToString(args[1]))));
                    // A failed request ends a pending preload, so the same stop rule as
                    // onConnectFailure applies.
                    if (initializing) {
                        if (this.mediation.context instanceof Activity) {
                            ((Activity) this.mediation.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TJPlacementListenerHandler.this.mediation.notifyActivityStop();
                                }
                            });
                        } else {
                            this.mediation.notifyActivityStop();
                        }
                    }
                    break;
                }
                case "onContentReady": {
                    this.mediation.notifyEvent(VAMP.EVENT_READY, new VAMPAd("Tapjoy"));
                    // Ready content also ends a preload, so onActivityStop follows the READY event
                    // while initializing is set.
                    if (initializing) {
                        if (this.mediation.context instanceof Activity) {
                            ((Activity) this.mediation.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TJPlacementListenerHandler.this.mediation.notifyActivityStop();
                                }
                            });
                        } else {
                            this.mediation.notifyActivityStop();
                        }
                    }
                    break;
                }
                case "onContentShow": {
                    break;
                }
                case "onContentDismiss": {
                    // Dismissing the shown content sends a plain CLOSE; no FAIL or cancel is
                    // derived here.
                    this.mediation.notifyEvent(VAMP.EVENT_CLOSE, new VAMPAd("Tapjoy"));
                    break;
                }
                case "onPurchaseRequest": {
                    break;
                }
                case "onRewardRequest": {
                    break;
                }
                default: {
                    break;
                }
            }
            return null;
        }

        private TJPlacementListenerHandler() {
            this.mediation = TapjoyMediation.this;
        }
    }

    // Handles the callbacks of the TJPlacementVideoListener proxy.
    class TJPlacementVideoListenerHandler implements InvocationHandler {
        /**
         * Outer adapter, captured by the constructor; its inherited shouldNotifyStart and
         * shouldNotifyComplete flags are read and cleared below.
         */
        private TapjoyMediation mediation;

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            final String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));
            switch (methodName) {
                case "onVideoStart": {
                    // The flag is cleared before notifying, so a repeated onVideoStart sends
                    // nothing until the flag is set again.
                    if (this.mediation.shouldNotifyStart) {
                        this.mediation.shouldNotifyStart = false;
                        this.mediation.notifyEvent(VAMP.EVENT_START, new VAMPAd("Tapjoy"));
                        break;
                    }
                    break;
                }
                case "onVideoComplete": {
                    // Same one-shot rule as onVideoStart, using shouldNotifyComplete for COMPLETE.
                    if (this.mediation.shouldNotifyComplete) {
                        this.mediation.shouldNotifyComplete = false;
                        this.mediation.notifyEvent(VAMP.EVENT_COMPLETE, new VAMPAd("Tapjoy"));
                        break;
                    }
                    break;
                }
                case "onVideoError": {
                    int event;
                    // As in onConnectFailure, the event is FAIL while showing and LOAD_ERROR
                    // otherwise, with code 3006.
                    if (this.mediation.isShowing()) {
                        event = VAMP.EVENT_FAIL;
                    } else {
                        event = VAMP.EVENT_LOAD_ERROR;
                    }
                    this.mediation.notifyEvent(event, new VAMPAd("Tapjoy", 3006, VAMPError.ADNETWORK_ERROR));
                    break;
                }
            }
            return null;
        }

        /**
         * Private; show builds one for each display.
         */
        private TJPlacementVideoListenerHandler() {
            this.mediation = TapjoyMediation.this;
        }
    }
}
