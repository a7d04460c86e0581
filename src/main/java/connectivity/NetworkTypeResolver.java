/*
 * Turns Android network state into lists of type names such as "wifi", "mobile", "ethernet",
 * "vpn", "bluetooth", "other" or "none". On Android M and newer, getCurrentTypes reads the
 * capabilities of the active network, and on older versions it falls back to the legacy
 * NetworkInfo type. The capability path can report several transports at once, while the legacy
 * path always returns exactly one entry. Every result list is non-empty, so "none" stands for no
 * usable connection.
 */
package connectivity;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

// Small helper class encapsulating network type resolution
// logic for all supported versions
public class NetworkTypeResolver {

    private final ConnectivityManager connectivityManager;

    public NetworkTypeResolver(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * The legacy path yields one entry: "none" when there is no active connected network,
     * otherwise a single mapped type.
     */
    @SuppressWarnings("deprecation")
    private List<String> getActiveNetworkType() {
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        final List<String> result = new ArrayList<>();
        if (active == null || !active.isConnected()) {
            result.add("none");
        } else {
            // Several legacy types share one name; for example, TYPE_MOBILE_HIPRI maps to "mobile"
            // and TYPE_WIMAX maps to "wifi".
            switch (active.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    result.add("mobile");
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    result.add("wifi");
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    result.add("bluetooth");
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    result.add("ethernet");
                    break;
                case ConnectivityManager.TYPE_VPN:
                    result.add("vpn");
                    break;
                default:
                    result.add("other");
            }
        }
        return result;

    }

    /**
     * If the manager returns null capabilities for the network, getCapabilityTypes returns
     * ["none"].
     */
    List<String> getNetworkTypes(final Network network) {
        final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return getCapabilityTypes(capabilities);
    }

    /**
     * Without the internet capability, the result is ["none"] even if transports are present.
     * Otherwise transports are added in a fixed order, so Wi-Fi plus VPN gives ["wifi", "vpn"].
     */
    List<String> getCapabilityTypes(final NetworkCapabilities capabilities) {
        final List<String> result = new ArrayList<>();
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // Otherwise returns no network.
            result.add("none");
            return result;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            result.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            result.add("ethernet");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            result.add("vpn");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            result.add("mobile");
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            result.add("bluetooth");
        }

        // An internet-capable network with none of the listed transports, such as one with only
        // TRANSPORT_LOWPAN, yields ["other"].
        if (result.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // Default to others category if it has any network.
            result.add("other");
        }

        // Empty array means there's no connection.
        if (result.isEmpty()) {
            result.add("none");
        }
        return result;
    }

    @NonNull
    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * On M and newer, a missing active network is passed on as is and ends up reported through the
     * null-capabilities case.
     */
    List<String> getCurrentTypes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getNetworkTypes(connectivityManager.getActiveNetwork());
        } else {
            return getActiveNetworkType();
        }
    }
}
