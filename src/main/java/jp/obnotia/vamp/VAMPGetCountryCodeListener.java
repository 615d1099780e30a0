/*
 * Receives the country code from VAMP.getCountryCode, before that call returns.
 */
package jp.obnotia.vamp;

public interface VAMPGetCountryCodeListener {

  void onCountryCode(String countryCode);
}
