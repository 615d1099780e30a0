/*
 * Defines what each ad network implementation provides, together with the plumbing they share.
 * VAMP creates an adapter by reflection, fills its public fields, then drives it through load,
 * isReady, show and destroy. The adapter answers by calling notifyEvent, which logs the event and
 * forwards it to the one registered EventListener. VAMP writes the showing flag and the notify
 * flags around each show. The helpers build dynamic-proxy listeners for the network's SDK and log
 * its failures under the network's name.
 */
package jp.obnotia.vamp.mediation;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.util.Logger;

/**
 * One ad network behind a placement. VAMP hands it the context, ad id and debug mode, then its
 * parameters, and receives its events (bit flags, see VAMP) through its EventListener.
 */
public abstract class MediationAdapter {

  public interface EventListener {
    void onEvent(MediationAdapter adapter, int event, VAMPAd ad);
  }

  public Context context;

  public String adId;

  public boolean debugMode;

  /** One-shot flags, set by VAMP when it shows the ad. */
  public boolean shouldNotifyStart;

  public boolean shouldNotifyComplete;

  private boolean showing;

  private EventListener eventListener;

  public abstract void setParameters(String parameter);

  public abstract boolean isSdkAvailable();

  public abstract String getAdNetworkName();

  public abstract boolean isSupportedOsVersion();

  public abstract boolean isReady();

  public abstract boolean supportsInitialize();

  public abstract void initialize();

  public abstract boolean load();

  public abstract void show();

  public abstract void destroy();

  public final void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }

  public final boolean isShowing() {
    return showing;
  }

  public final void setShowing(boolean showing) {
    this.showing = showing;
  }

  /**
   * Until setEventListener has run, events are only logged, and outside debug mode not even that.
   */
  public final void notifyEvent(int event, VAMPAd ad) {
    Logger.debug(String.format("[%s] event %d: %s", getAdNetworkName(), event, ad));
    if (eventListener != null) {
      eventListener.onEvent(this, event, ad);
    }
  }

  /**
   * An implementation of the SDK's listener interface that hands its calls to handler.
   */
  protected final Object createProxy(Class<?> type, InvocationHandler handler) {
    // type must be an interface, or Proxy.newProxyInstance throws IllegalArgumentException, and
    // every call on the proxy goes to handler.invoke.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
  }

  protected final void handleException(Exception e) {
    Logger.error(String.format("[%s] %s", getAdNetworkName(), e));
  }

  protected final void handleReflectionException(Exception e) {
    // Unwraps the exception that the SDK method itself threw when it was called through
    // reflection.
    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
    Logger.error(String.format("[%s] SDK call failed: %s", getAdNetworkName(), cause));
  }

  protected final void onInvalidArguments(String methodName, Object[] args) {
    Logger.error(String.format("[%s] %s called with invalid arguments %s", getAdNetworkName(), methodName, Arrays.toString(args)));
  }
}
