/*
 * Carries an ad network's name and, for a failure, the error, the network's code and optional
 * details, and formats them for the log.
 */
package jp.obnotia.vamp;

import jp.obnotia.vamp.util.ErrorInfo;

/**
 * What an ad network reports with an event: its name and, for a failure, the network's code, the
 * error and its details.
 */
public class VAMPAd {
  private final String adNetworkName;
  private final int code;
  private final VAMPError error;
  private final ErrorInfo errorInfo;

  public VAMPAd(String adNetworkName) {
    this(adNetworkName, 0, null, null);
  }

  public VAMPAd(String adNetworkName, int code, VAMPError error) {
    this(adNetworkName, code, error, null);
  }

  public VAMPAd(String adNetworkName, int code, VAMPError error, ErrorInfo errorInfo) {
    this.adNetworkName = adNetworkName;
    this.code = code;
    this.error = error;
    this.errorInfo = errorInfo;
  }

  public VAMPError getError() {
    return error;
  }

  @Override public String toString() {
    // Without an error only the name is printed; VAMP's timeout, for example, prints as the name
    // followed by "0 MEDIATION_TIMEOUT".
    return error == null ? adNetworkName : adNetworkName + " " + code + " " + error + (errorInfo == null ? "" : " " + errorInfo);
  }
}
