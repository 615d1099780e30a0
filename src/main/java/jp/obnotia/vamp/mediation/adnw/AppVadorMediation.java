/*
 * Wraps the AppVador reward SDK as one mediation adapter and reaches it only through reflection.
 * load builds the SDK's RewardAdManager from the pubId and a dynamic-proxy listener. isReady, show
 * and destroy then call into that instance. SDK callbacks come back through
 * RewardAdListenerHandler, which turns them into VAMP events. The inherited shouldNotifyStart and
 * shouldNotifyComplete flags let START and COMPLETE fire once per flag reset. Before load runs
 * there is no manager, so isReady returns false, show reports a failure and destroy does nothing.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.mediation.MediationAdapter;
import jp.obnotia.vamp.util.ErrorInfo;
import jp.obnotia.vamp.util.Logger;

public class AppVadorMediation extends MediationAdapter {
    /**
     * Publisher id copied from the inherited adId. It is passed to the RewardAdManager constructor
     * and matched against the first argument of each callback.
     */
    private String pubId;
    /**
     * The SDK's RewardAdManager, held as Object because its class is resolved at runtime. It is
     * null before load and after a destroy that succeeds.
     */
    private Object rewardManager;

    @Override
    public final void setParameters(final String parameter) {
        // pubId comes from the inherited adId.
        this.pubId = this.adId;
    }

    @Override
    public final boolean isSdkAvailable() {
        // Both SDK classes must resolve for the adapter to count as available; the first missing
        // one makes this return false.
        try {
            Class.forName("com.appvador.ads.reward.RewardAdManager");
            Class.forName("com.appvador.ads.reward.RewardAdListener");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public final String getAdNetworkName() {
        return "AppVador";
    }

    @Override
    public final boolean isSupportedOsVersion() {
        // ICE_CREAM_SANDWICH is API 14.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isReady() {
        // Without a manager from load, readiness is false. The (boolean) cast unboxes the Boolean
        // that invoke returns. Each exception path is handled by the inherited handlers and then
        // falls through to false.
        if (this.rewardManager != null) {
            try {
                return (boolean) this.rewardManager.getClass().getMethod("isReady").invoke(this.rewardManager);
            } catch (NoSuchMethodException ex1) {
                handleReflectionException(ex1);
            } catch (InvocationTargetException ex2) {
                handleReflectionException(ex2);
            } catch (IllegalAccessException ex3) {
                handleReflectionException(ex3);
            } catch (Exception ex4) {
                handleException(ex4);
            }
        }
        return false;
    }

    @Override
    public final boolean supportsInitialize() {
        return false;
    }

    @Override
    public final void initialize() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean load() {
        try {
            final Class rewardListener = Class.forName("com.appvador.ads.reward.RewardAdListener");
            // The SDK listener is implemented through a dynamic proxy.
            final Object listenerProxy = this.createProxy(rewardListener, new RewardAdListenerHandler());
            final Class rewardAdManager = Class.forName("com.appvador.ads.reward.RewardAdManager");
            // setDebugMode is static, so it is invoked with a null receiver. Boolean.TYPE selects
            // the overload that takes a primitive boolean.
            rewardAdManager.getMethod("setDebugMode", Boolean.TYPE).invoke(null, this.debugMode);
            // Each load builds a new manager with the context, pubId and listener proxy, and
            // stores it in rewardManager in place of any earlier one.
            this.rewardManager = rewardAdManager.getConstructor(Context.class, String.class, rewardListener).newInstance(this.context, this.pubId, listenerProxy);
            Logger.debug(String.format("[%s] initialize called.(debugMode:%b, pubId:%s)", "AppVador", this.debugMode, this.pubId));
            // If the SDK already reports ready right after construction, READY is posted through a
            // Handler on the calling thread's Looper. Listeners therefore receive it after load
            // has returned true, not during the call.
            if (this.isReady()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppVadorMediation.this.notifyEvent(VAMP.EVENT_READY, new VAMPAd("AppVador"));
                    }
                });
            }
            // true means the manager was created. Readiness is reported later, by onReady or by
            // the posted READY event.
            return true;
        } catch (ClassNotFoundException ex1) {
            this.handleReflectionException(ex1);
        } catch (NoSuchMethodException ex2) {
            this.handleReflectionException(ex2);
        } catch (IllegalAccessException ex3) {
            this.handleReflectionException(ex3);
        } catch (InvocationTargetException ex4) {
            this.handleReflectionException(ex4);
        } catch (InstantiationException ex5) {
            this.handleReflectionException(ex5);
        } catch (Exception ex6) {
            this.handleException(ex6);
        }
        // Any failure above is first handled by its catch, then reported here as LOAD_ERROR with
        // code 5001, and load returns false.
        this.notifyEvent(VAMP.EVENT_LOAD_ERROR, new VAMPAd("AppVador", 5001, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("load process error.")));
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void show() {
        if (this.rewardManager != null) {
            try {
                // showReward takes an Activity, so context must be an Activity at runtime.
                // Otherwise invoke throws IllegalArgumentException, which the last catch handles.
                // A successful call returns before the failure event.
                this.rewardManager.getClass().getMethod("showReward", Activity.class).invoke(this.rewardManager, this.context);
                return;
            } catch (NoSuchMethodException ex1) {
                this.handleReflectionException(ex1);
            } catch (InvocationTargetException ex2) {
                this.handleReflectionException(ex2);
            } catch (IllegalAccessException ex3) {
                this.handleReflectionException(ex3);
            } catch (Exception ex4) {
                this.handleException(ex4);
            }
        }
        // Reached when there is no manager or the call threw; reported as FAIL with code 5002.
        this.notifyEvent(VAMP.EVENT_FAIL, new VAMPAd("AppVador", 5002, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("start process error.")));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void destroy() {
        if (this.rewardManager != null) {
            try {
                this.rewardManager.getClass().getMethod("destroy").invoke(this.rewardManager);
                // The field is cleared only after the SDK's destroy succeeds. If that call throws,
                // the manager stays set and isReady and show keep using it.
                this.rewardManager = null;
            } catch (NoSuchMethodException ex1) {
                this.handleReflectionException(ex1);
            } catch (InvocationTargetException ex2) {
                this.handleReflectionException(ex2);
            } catch (IllegalAccessException ex3) {
                this.handleReflectionException(ex3);
            } catch (Exception ex4) {
                this.handleException(ex4);
            }
        }
    }

    // Handles the callbacks of the RewardAdListener proxy; callbacks for another pubId are ignored.
    class RewardAdListenerHandler implements InvocationHandler {
        /**
         * Outer adapter, captured by the constructor. It supplies pubId, the notify flags and the
         * event sink.
         */
        private AppVadorMediation mediation;

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // Dispatch uses the method name only; a listener method not listed below returns null
            // and has no effect.
            final String methodName = method.getName();
            Logger.debug(String.format("%s called.", methodName));
            switch (methodName) {
                case "onReady": {
                    // A non-String first argument is reported through onInvalidArguments, and the
                    // callback is otherwise ignored.
                    if (!(args[0] instanceof String)) {
                        this.mediation.onInvalidArguments(methodName, args);
                        return null;
                    }
                    if (((String) args[0]).equals(this.mediation.pubId)) {
                        this.mediation.notifyEvent(VAMP.EVENT_READY, new VAMPAd("AppVador"));
                        return null;
                    }
                    return null;
                }
                case "onAdStockOK": {
                    if (!(args[0] instanceof String)) {
                        this.mediation.onInvalidArguments(methodName, args);
                        return null;
                    }
                    if (((String) args[0]).equals(this.mediation.pubId)) {
                        // For our pubId, stock availability makes the manager load, and that load
                        // is what later leads to onReady.
                        this.mediation.rewardManager.getClass().getMethod("load").invoke(this.mediation.rewardManager);
                        return null;
                    }
                    return null;
                }
                case "onPlay": {
                    if (!(args[0] instanceof String)) {
                        this.mediation.onInvalidArguments(methodName, args);
                        return null;
                    }
                    if (((String) args[0]).equals(this.mediation.pubId)) {
                        // shouldNotifyStart is cleared before notifying, so a repeated onPlay
                        // returns early and START is sent once per reset of the flag.
                        if (!this.mediation.shouldNotifyStart) {
                            return null;
                        }
                        this.mediation.shouldNotifyStart = false;
                        this.mediation.notifyEvent(VAMP.EVENT_START, new VAMPAd("AppVador"));
                        return null;
                    }
                    return null;
                }
                case "onCompleted": {
                    if (!(args[0] instanceof String)) {
                        this.mediation.onInvalidArguments(methodName, args);
                        return null;
                    }
                    if (((String) args[0]).equals(this.mediation.pubId)) {
                        // Same one-shot rule as onPlay, using shouldNotifyComplete for COMPLETE.
                        if (!this.mediation.shouldNotifyComplete) {
                            return null;
                        }
                        this.mediation.shouldNotifyComplete = false;
                        this.mediation.notifyEvent(VAMP.EVENT_COMPLETE, new VAMPAd("AppVador"));
                        return null;
                    }
                    return null;
                }
                case "onClose": {
                    if (!(args[0] instanceof String)) {
                        this.mediation.onInvalidArguments(methodName, args);
                        return null;
                    }
                    // This needs our pubId and a Boolean second argument; with anything else,
                    // nothing is sent. true sends CLOSE and FAIL, bit-or'ed into one event, with
                    // code 5003 and USER_CANCEL. false sends a plain CLOSE.
                    if (((String) args[0]).equals(this.mediation.pubId) && args[1] instanceof Boolean) {
                        if ((boolean)args[1]) {
                            this.mediation.notifyEvent(VAMP.EVENT_CLOSE | VAMP.EVENT_FAIL, new VAMPAd("AppVador", 5003, VAMPError.USER_CANCEL));
                        } else {
                            this.mediation.notifyEvent(VAMP.EVENT_CLOSE, new VAMPAd("AppVador"));
                        }
                        return null;
                    }
                    return null;
                }
                case "onFailed": {
                    int event;
                    // A failure while the ad is showing is FAIL; otherwise it is LOAD_ERROR.
                    if (this.mediation.isShowing()) {
                        event = VAMP.EVENT_FAIL;
                    } else {
                        event = VAMP.EVENT_LOAD_ERROR;
                    }
                    // Unlike the other cases, a non-String first argument still reports the
                    // failure, with code 5005 and no pubId check.
                    if (!(args[0] instanceof String)) {
                        this.mediation.notifyEvent(event, new VAMPAd("AppVador", 5005, VAMPError.ADNETWORK_ERROR));
                        return null;
                    }
                    if (!((String) args[0]).equals(this.mediation.pubId)) {
                        return null;
                    }
                    // Example: onFailed(pubId, "timeout") while not showing sends LOAD_ERROR with
                    // code 5004 and the message "RewardError:timeout". args[1] is turned into text
                    // with toString.
                    this.mediation.notifyEvent(event, new VAMPAd("AppVador", 5004, VAMPError.ADNETWORK_ERROR, new ErrorInfo().setMessage("RewardError:" + args[1].toString())));
                    return null;
                }
                default:
                    return null;
            }
        }

        /**
         * Private; built only by load, one new handler per load, bound to the enclosing adapter.
         */
        private RewardAdListenerHandler() {
            this.mediation = AppVadorMediation.this;
        }
    }
}
