package helpers;

import callbacks.Callback;
import functions.BinaryFunction;

final class ResultHelperSupport {
  private ResultHelperSupport() {
  }

  /**
   * When resumed, calls function(receiver, callback); a result other than the empty marker goes
   * on to the callback at once, the marker means the function answers through it later.
   */
  static Callback wrap(BinaryFunction function, Object receiver, Callback callback) {
    return new Wrapped(function, receiver, callback);
  }

  static Callback unwrap(Callback callback) {
    return callback instanceof Wrapped ? ((Wrapped) callback).callback : callback;
  }

  private static final class Wrapped implements Callback {
    private final BinaryFunction function;
    private final Object receiver;
    private final Callback callback;

    Wrapped(BinaryFunction function, Object receiver, Callback callback) {
      this.function = function;
      this.receiver = receiver;
      this.callback = callback;
    }

    @Override
    public void resume(Object ignored) {
      Object result = function.apply(receiver, callback);
      if (result != ResultHelperBase.empty()) {
        callback.resume(result);
      }
    }
  }
}
