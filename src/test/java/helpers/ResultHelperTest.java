/*
 * Checks that a callback wrapped by ResultHelper answers at once when the wrapped function returns
 * a value. When the function returns emptyValue, the answer comes only after it resumes the
 * callback it was handed. unwrapResult gives back the original callback in both cases.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import callbacks.Callback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ResultHelperTest {
  private final List<Object> results = new ArrayList<>();
  private final Callback callback = results::add;

  @Test
  public void wrappedFunctionAnswersAtOnceOrLater() {
    ResultHelper.wrapResult((receiver, cb) -> receiver + "!", "now", callback).resume(null);
    Callback[] later = new Callback[1];
    Callback wrapped = ResultHelper.wrapResult((receiver, cb) -> {
      later[0] = (Callback) cb;
      return ResultHelper.emptyValue();
    }, "later", callback);
    wrapped.resume(null);
    // Only 'now!' is present, because the deferred function returned emptyValue and nothing is
    // sent until its callback is resumed.
    assertEquals(List.of("now!"), results);
    later[0].resume("done");
    assertEquals(List.of("now!", "done"), results);

    assertSame(callback, ResultHelper.unwrapResult(wrapped));
    assertSame(callback, ResultHelper.unwrapResult(callback));
  }
}
