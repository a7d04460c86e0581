/*
 * Answers Flutter method-channel calls by returning the current network types for "check".
 */
package connectivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class ConnectivityMethodHandler implements MethodChannel.MethodCallHandler {

    private final NetworkTypeResolver networkTypes;

    ConnectivityMethodHandler(NetworkTypeResolver networkTypes) {
        this.networkTypes = networkTypes;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("check".equals(call.method)) {
            result.success(networkTypes.getCurrentTypes());
        } else {
            // Any other method name is reported as not implemented.
            result.notImplemented();
        }
    }
}
