/*
 * Parses a string into a JSON object and never lets a parse failure escape.
 */
package jp.obnotia.vamp;

import org.json.JSONObject;

public final class JsonUtil {

  /**
   * Gives an empty object for null or malformed input.
   */
  public static JSONObject toJSONObject(String json) {
    // Input that parses but is not an object, such as an array, also gives the empty object.
    try {
      return new JSONObject(json);
    } catch (Exception e) {
      return new JSONObject();
    }
  }
}
