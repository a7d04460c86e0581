package support;

import java.util.function.BooleanSupplier;

/** Waits up to two seconds for what another thread does. */
public final class Await {
    private Await() {
    }

    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }
}
