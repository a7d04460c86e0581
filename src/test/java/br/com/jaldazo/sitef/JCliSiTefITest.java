/*
 * Checks JCliSiTefI pin-pad calls and trace output. The settings made through the setters shape
 * the text that pinPadInteractive stores. Status and port values set through one instance are read
 * back through other instances.
 */
package br.com.jaldazo.sitef;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

// Same Robolectric configuration as MainActivityTest: the native library binds to one sandbox.
@RunWith(RobolectricTestRunner.class)
public class JCliSiTefITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pinPadCallsAnswerWithPortKeyAndFeatures() {
        JCliSiTefI clisitef = new JCliSiTefI();
        // The port, key and features set here all appear in the data string that pinPadInteractive
        // produces below.
        clisitef.setPinPadPort(2);
        clisitef.setSimulateKey(5);
        clisitef.configureFeatures(1, 4);

        assertEquals(0, clisitef.pinPadInteractive(7, "abc"));
        assertEquals("PP 7 abc porta 2 tecla 5 recursos 1,4", clisitef.getPinPadData());
        assertEquals(7, clisitef.getPrimaryStatus());
        assertEquals(2, clisitef.getSecondaryStatus());

        // The call goes through a new instance, yet the first instance reports the new statuses 3
        // and 4. The port 2 set earlier is also visible from another new instance.
        assertEquals(0, new JCliSiTefI().pinPadBtExecute(3, "xyz1"));
        assertEquals(3, clisitef.getPrimaryStatus());
        assertEquals(4, clisitef.getSecondaryStatus());
        assertEquals(2, new JCliSiTefI().getPinPadPort());
    }

    @Test
    public void traceAppendsALinePerCall() throws Exception {
        File trace = new File(folder.getRoot(), "trace.txt");
        JCliSiTefI clisitef = new JCliSiTefI();
        // Each call adds one line "trace <second> <third>" to the file named by the first
        // argument. The second call appends rather than overwrites.
        clisitef.setTraceData(trace.getPath(), "suporte.log", "pedido.tmp");
        clisitef.setTraceData(trace.getPath(), "suporte2.log", "pedido2.tmp");
        assertEquals(List.of("trace suporte.log pedido.tmp", "trace suporte2.log pedido2.tmp"),
                Files.readAllLines(trace.toPath()));
    }
}
