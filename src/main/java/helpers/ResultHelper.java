/*
 * Static entry points that only forward to ResultHelperSupport and ResultHelperBase and add no
 * logic of their own.
 */
package helpers;

import callbacks.Callback;
import functions.BinaryFunction;

public abstract class ResultHelper extends ResultHelperBase {
  public static Callback wrapResult(BinaryFunction function, Object receiver, Callback callback) {
    return ResultHelperSupport.wrap(function, receiver, callback);
  }

  public static Callback unwrapResult(Callback callback) {
    return ResultHelperSupport.unwrap(callback);
  }

  public static Object emptyValue() {
    return ResultHelperBase.empty();
  }
}
