/*
 * Launches the app through DartSide and checks the TEF channel's replies across configuration and
 * a sale. configure always sends the same paramAdc. start always sends the same receipt, date,
 * time and operator, so only the value changes.
 */
package br.com.telvaro.pdv;

import static br.com.telvaro.pdv.DartSide.CONNECTIVITY;
import static br.com.telvaro.pdv.DartSide.NOT_IMPLEMENTED;
import static br.com.telvaro.pdv.DartSide.TEF;
import static br.com.telvaro.pdv.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DartSide dart;

    @Before
    public void launch() throws Exception {
        dart = new DartSide();
    }

    private Object configure(String ip, String store, String terminal) {
        return dart.call(TEF, "configuraTef",
                args("ip", ip, "idLoja", store, "idTerm", terminal, "reservado", "3", "paramAdc", "[TipoPinPad=Android_BT]"));
    }

    private Object start(String value) {
        return dart.call(TEF, "iniciaTef", args("valor", value, "numCupom", "123", "dataFiscal", "20261216",
                "horario", "120000", "operador", "ana", "restricao", ""));
    }

    @Test
    public void startRegistersTefChannelAndConnectivityPlugin() {
        // The launcher resolves to MainActivity itself.
        assertEquals(MainActivity.class, dart.controller.get().getClass());
        assertEquals(0, configure("127.0.0.1", "00000000", "REST0001"));
        // The connectivity plugin answers check with something other than the notImplemented
        // sentinel, so it is registered.
        assertNotEquals(NOT_IMPLEMENTED, dart.call(CONNECTIVITY, "check", null));
    }

    @Test
    public void configureNamesTheMissingStoreOrTerminal() {
        assertEquals(0, configure("127.0.0.1", "00000000", "REST0001"));
        // An empty store id returns 2 and a null terminal id returns 3.
        assertEquals(2, configure("127.0.0.1", "", "REST0001"));
        assertEquals(3, configure("127.0.0.1", "00000000", null));
    }

    @Test
    public void startGoesOnOnlyAfterConfiguration() {
        // An empty terminal leaves the configuration invalid, so iniciaTef returns -1. Once a
        // valid configuration is sent, it returns 10000.
        configure("127.0.0.1", "00000000", "");
        assertEquals(-1, start("10,00"));
        configure("127.0.0.1", "00000000", "REST0001");
        assertEquals(10000, start("10,00"));
        // Before the first continuaSitef, the next command is 0 and the buffer is empty.
        assertEquals(0, dart.call(TEF, "getProximoComando", null));
        assertEquals("", dart.call(TEF, "getBuffer", null));
    }

    @Test
    public void confirmedValueEndsWithZeroAndResult() {
        configure("127.0.0.1", "00000000", "REST0001");
        start("10,00");
        // The question echoes the value given to iniciaTef. Command 20 comes with it, and
        // answering "0" ends the sale with "0" and a result message in the buffer.
        assertEquals("Confirma o valor 10,00?", dart.call(TEF, "continuaSitef", null));
        assertEquals(20, dart.call(TEF, "getProximoComando", null));
        assertEquals(0, dart.call(TEF, "setBuffer", "0"));
        assertEquals("0", dart.call(TEF, "continuaSitef", null));
        assertEquals("Funcao 3 valor 10,00 aprovada", dart.call(TEF, "getBuffer", null));
    }

    @Test
    public void refusedValueEndsWithNegativeCode() {
        configure("127.0.0.1", "00000000", "REST0001");
        start("25,50");
        dart.call(TEF, "continuaSitef", null);
        // Answering "1" ends with "-2", and a further continuaSitef returns "-1".
        dart.call(TEF, "setBuffer", "1");
        assertEquals("-2", dart.call(TEF, "continuaSitef", null));
        assertEquals("-1", dart.call(TEF, "continuaSitef", null));
    }
}
