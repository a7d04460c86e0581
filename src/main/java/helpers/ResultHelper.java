package helpers;

import callbacks.Callback;
import functions.BinaryFunction;

public abstract class ResultHelper extends ResultHelperBase {
  /**
   * Thin static facade; each method delegates unchanged to ResultHelperSupport or
   * ResultHelperBase.
   */
  public static Callback wrapResult(BinaryFunction p, Object result, Callback callback) {
    return ResultHelperSupport.wrap(p, result, callback);
  }

  public static Callback unwrapResult(Callback result) {
    return ResultHelperSupport.unwrap(result);
  }

  public static Object emptyValue() {
    return ResultHelperBase.empty();
  }
}
