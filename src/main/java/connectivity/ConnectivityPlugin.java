/*
 * Connects connectivity reporting to a Flutter engine through a method channel for on-demand
 * checks and an event channel for change updates. Both channel handlers share one
 * NetworkTypeResolver built from the system ConnectivityManager. setUp runs on attach and tearDown
 * on detach.
 */
package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class ConnectivityPlugin implements FlutterPlugin {
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private ConnectivityStreamHandler receiver;

    /**
     * The resolver is shared, so a "check" call and the stream classify networks in the same way.
     */
    private void setUp(BinaryMessenger messenger, Context context) {
        methodChannel = new MethodChannel(messenger, "dev.fluttercommunity.plus/connectivity");
        eventChannel = new EventChannel(messenger, "dev.fluttercommunity.plus/connectivity_status");

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkTypeResolver typeResolver = new NetworkTypeResolver(cm);

        final ConnectivityMethodHandler methodHandler = new ConnectivityMethodHandler(typeResolver);
        receiver = new ConnectivityStreamHandler(context, typeResolver);
        methodChannel.setMethodCallHandler(methodHandler);
        eventChannel.setStreamHandler(receiver);
    }

    /**
     * Relies on setUp having run first, because it dereferences all three fields; handlers are
     * removed before the stream listener is cancelled and the references are dropped.
     */
    private void tearDown() {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        // Calling onCancel directly unregisters the network callback or the broadcast receiver
        // even if Flutter never cancelled the stream.
        receiver.onCancel(null);
        methodChannel = null;
        eventChannel = null;
        receiver = null;
    }

    @Override
    public void onAttachedToEngine(@androidx.annotation.NonNull FlutterPluginBinding binding) {
        setUp(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        tearDown();
    }
}
