/*
 * Drives the connectivity channel of DartSide against Robolectric's shadow ConnectivityManager.
 * Each test sets capabilities on the active network, then checks either the one-shot 'check' call
 * or the status stream reached through the messenger. The stream test steps the main looper by
 * hand, because events and the delayed re-read after a lost network are delivered there. It ends
 * by checking that cancel and controller destroy each leave no network callback registered.
 */
package connectivity;

import static br.com.telvaro.pdv.DartSide.CONNECTIVITY;
import static br.com.telvaro.pdv.DartSide.CONNECTIVITY_STATUS;
import static br.com.telvaro.pdv.DartSide.NOT_IMPLEMENTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.telvaro.pdv.DartSide;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityPluginTest {
    private DartSide dart;
    private ConnectivityManager cm;
    private ShadowConnectivityManager shadowCm;

    @Before
    public void launch() throws Exception {
        dart = new DartSide();
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowCm = shadowOf(cm);
    }

    /**
     * Replaces the active network's capabilities with INTERNET plus the given transports. Each
     * call overwrites the last, so a test can switch networks without any reset.
     */
    private NetworkCapabilities network(int... transports) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int transport : transports) {
            shadowOf(caps).addTransportType(transport);
        }
        shadowCm.setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return caps;
    }

    @Test
    public void checkAnswersCurrentTypes() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(List.of("wifi"), dart.call(CONNECTIVITY, "check", null));
        network(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN);
        // Several transports give several names. With cellular and VPN the list starts with 'vpn',
        // so the order of the answer comes from the plugin, not from the order the transports were
        // added.
        assertEquals(List.of("vpn", "mobile"), dart.call(CONNECTIVITY, "check", null));
        network(NetworkCapabilities.TRANSPORT_USB);
        assertEquals(List.of("other"), dart.call(CONNECTIVITY, "check", null));
        // Capabilities with no transport at all are reported as the single name 'none', not as an
        // empty list.
        shadowCm.setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertEquals(List.of("none"), dart.call(CONNECTIVITY, "check", null));
        // A method the plugin does not handle answers NOT_IMPLEMENTED.
        assertEquals(NOT_IMPLEMENTED, dart.call(CONNECTIVITY, "wifiName", null));
    }

    @Test
    public void streamSendsTypesAtOnceAndOnChangeUntilCancelOrDestroy() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        List<Object> events = new ArrayList<>();
        // Events are collected in order. Idling the looper lets the first event, the current
        // types, arrive as soon as listening starts.
        dart.messenger.listen(CONNECTIVITY_STATUS, null, events::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(List.of("wifi")), events);

        network(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(Looper.getMainLooper()).idle();
        // The change is sent as a second event rather than replacing the first.
        assertEquals(List.of("ethernet"), events.get(1));
        // Lost: the types are read again after the delay, not sent as "none".
        events.clear();
        shadowCm.getNetworkCallbacks().iterator().next().onLost(cm.getActiveNetwork());
        // 499 ms leaves the delayed read one millisecond short, so nothing may arrive yet. The
        // next millisecond makes 500 and fires it, and since the capabilities still say ethernet,
        // that is what is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(List.of("ethernet")), events);

        dart.messenger.cancel(CONNECTIVITY_STATUS, null);
        // Cancelling must unregister the network callback; listening again and then destroying the
        // controller must do the same.
        assertTrue(shadowCm.getNetworkCallbacks().isEmpty());
        dart.messenger.listen(CONNECTIVITY_STATUS, null, events::add);
        dart.controller.destroy();
        assertTrue(shadowCm.getNetworkCallbacks().isEmpty());
    }
}
