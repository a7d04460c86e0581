/*
 * Streams network type lists to Flutter while a listener is attached. On Android N and newer it
 * registers a default-network callback, and on older versions it registers itself as a broadcast
 * receiver for connectivity changes. Both paths end by sending a list of type strings to the event
 * sink, and callback results are posted to the main-thread handler. onListen also sends the
 * current types right away, and onCancel undoes whichever registration was made.
 */
package connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import io.flutter.plugin.common.EventChannel;

/**
 * Extends BroadcastReceiver only for the pre-N path, where it registers itself in onListen.
 */
public class ConnectivityStreamHandler extends BroadcastReceiver implements EventChannel.StreamHandler {

    // Delay before the current types are read again after a network is lost.
    private static final int DEFAULT_NETWORK_CHECK_TIMEOUT_MS = 500;

    // Used to register the broadcast receiver on older Android versions
    private final Context context;

    // Network types resolver - helps to find network types for different Android versions
    private final NetworkTypeResolver networkTypes;

    @Nullable
    private EventChannel.EventSink eventSink;

    /**
     * Bound to the main looper, so every sink update from a network callback runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConnectivityManager.NetworkCallback networkCallback;

    public ConnectivityStreamHandler(final Context context, NetworkTypeResolver networkTypes) {
        this.context = context;
        this.networkTypes = networkTypes;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive when no listener is attached, so events are dropped while the sink
        // is null.
        if (null != eventSink) {
            eventSink.success(networkTypes.getCurrentTypes());
        }
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
        // This check must match the one in onCancel, so that the kind of registration made here is
        // the kind that gets undone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    postTypes(networkTypes.getNetworkTypes(network));
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    postTypes(networkTypes.getCapabilityTypes(networkCapabilities));
                }

                @Override
                public void onLost(@NonNull Network network) {
                    // After a loss the new default network may not be known yet, so the types are
                    // read again after the delay instead of at once.
                    postRefreshDelayed();
                }
            };
            networkTypes.getConnectivityManager().registerDefaultNetworkCallback(networkCallback);
        } else {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Additionally send current active connections right away
        postTypes(networkTypes.getCurrentTypes());
    }

    @Override
    public void onCancel(Object o) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (null != networkCallback) {
                networkTypes.getConnectivityManager().unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            // Unregistering a receiver that is not registered throws, for example when tearDown
            // runs without a prior onListen, so the error is swallowed.
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                // Ignored.
            }
        }
    }

    private void sendCurrentTypes() {
        eventSink.success(networkTypes.getCurrentTypes());
    }

    // Types are pushed as they are, even if they repeat earlier ones.
    private void sendTypes(final List<String> types) {
        eventSink.success(types);
    }

    private void postRefreshDelayed() {
        // With the 500 ms constant, a loss at time t results in a fresh getCurrentTypes read at
        // about t + 500 ms.
        this.handler.postDelayed(this::sendCurrentTypes, DEFAULT_NETWORK_CHECK_TIMEOUT_MS);
    }

    private void postTypes(final List<String> types) {
        this.handler.post(() -> sendTypes(types));
    }
}
