/*
 * Wraps an error message, and setMessage returns this so it can be chained after new.
 */
package jp.obnotia.vamp.util;

/**
 * Details of an ad network's error.
 */
public class ErrorInfo {
  private String message;

  public ErrorInfo setMessage(String message) {
    this.message = message;
    return this;
  }

  @Override public String toString() {
    return message;
  }
}
