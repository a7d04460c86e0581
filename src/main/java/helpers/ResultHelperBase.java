package helpers;

public abstract class ResultHelperBase {
  /** Marker for "no result yet": the answer comes later through the callback. */
  private static final Object EMPTY = new Object();

  public static Object empty() {
    return EMPTY;
  }
}
