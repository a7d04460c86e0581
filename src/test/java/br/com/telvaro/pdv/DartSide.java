/*
 * Builds the app's launcher activity under Robolectric and calls method channels on its Flutter
 * engine, as the Dart side would. The constructor resolves the launcher from the package manager
 * and drives it through setup. call then sends a method over the engine's messenger and returns
 * whatever reply arrived during that call. args builds the argument maps in the shape the channel
 * handlers read.
 */
package br.com.telvaro.pdv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** The Dart side's part: launches the app's launcher activity and sends calls through its engine. */
public class DartSide {
    public static final String TEF = "sitef/comm";
    public static final String CONNECTIVITY = "dev.fluttercommunity.plus/connectivity";
    public static final String CONNECTIVITY_STATUS = "dev.fluttercommunity.plus/connectivity_status";
    /**
     * Returned by call when a handler answers notImplemented, so it can be told apart from a null
     * result.
     */
    public static final Object NOT_IMPLEMENTED = "not implemented";

    public final ActivityController<? extends Activity> controller;
    public final BinaryMessenger messenger;

    @SuppressWarnings("unchecked")
    public DartSide() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The class name comes from the launch intent's component. If it is not an Activity
        // subclass, that only shows up when the activity is built.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through creation and resume, so its engine and channel handlers
        // exist before the messenger is read.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        // The cast requires the launcher to be a FlutterActivity.
        messenger = ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public Object call(String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result store the reply.
        Object[] reply = {null};
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // This is read as soon as invokeMethod returns, so a reply delivered later is lost and
        // call returns null.
        return reply[0];
    }

    /** Arguments as the Dart side sends them: name, value, name, value... */
    public static Map<String, String> args(String... namesAndValues) {
        // Pairs are read two at a time: args("ip", "1", "idLoja", "2") gives {ip=1, idLoja=2}. A
        // repeated name keeps its last value, and an odd count throws on the final name.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }
}
