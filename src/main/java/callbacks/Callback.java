package callbacks;

/** Receives a result when it is resumed. */
public interface Callback {
  void resume(Object result);
}
