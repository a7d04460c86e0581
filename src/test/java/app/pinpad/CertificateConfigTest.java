/*
 * Checks that the APOS driver reports itself unavailable and fails to construct. It also checks
 * which setOption calls in CertificateConfig return 0, return -1 or throw.
 */
package app.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateConfigTest {
    @Test
    public void aposDriverRefuses() {
        assertFalse(UnsupportedAposDriver.isAvailable());
        // The constructor throws RuntimeException even before it uses its null first argument.
        assertThrows(RuntimeException.class, () -> new UnsupportedAposDriver(null, new PinPadConfig(), true));
    }

    @Test
    public void optionRules() {
        CertificateConfig config = new CertificateConfig();
        // Known names, the unknown name "Desconhecida" and an empty value all return 0. Only a
        // null name returns -1, and a null SenhaCertificado value throws NullPointerException.
        assertEquals(0, config.setOption("CaminhoCertificado", "outro.pfx"));
        assertEquals(0, config.setOption("SenhaCertificado", ""));
        assertEquals(0, config.setOption("Desconhecida", 1));
        assertEquals(-1, config.setOption(null, "x"));
        assertThrows(NullPointerException.class, () -> config.setOption("SenhaCertificado", null));
    }
}
