/*
 * Starts the app through DartSide and plays a full TEF session from system properties, printing
 * each call with its reply. It configures, starts a sale, then loops over continuaSitef, answering
 * each question with the next comma-separated value of -Drespostas. It stops when a reply is a
 * plain integer or the answers run out, then prints the final buffer and a connectivity check.
 */
package br.com.telvaro.pdv;

import static br.com.telvaro.pdv.DartSide.CONNECTIVITY;
import static br.com.telvaro.pdv.DartSide.TEF;
import static br.com.telvaro.pdv.DartSide.args;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (outside the default test run): launches the app and does the Dart side's part with
 * the values given as system properties, answering each question with the next of -Drespostas.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private DartSide dart;

    /**
     * System.getProperty returns the fallback only when the property is unset; an empty -D value
     * stays empty.
     */
    private static String prop(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    /**
     * Forwards to the engine and logs "method args -> reply", leaving out the arguments when there
     * are none.
     */
    private Object call(String channel, String method, Object arguments) {
        Object reply = dart.call(channel, method, arguments);
        System.out.println(method + " " + (arguments == null ? "" : arguments + " ") + "-> " + reply);
        return reply;
    }

    @Test
    public void run() throws Exception {
        dart = new DartSide();
        call(TEF, "configuraTef", args("ip", prop("ip", "127.0.0.1"), "idLoja", prop("idLoja", "00000000"),
                "idTerm", prop("idTerm", "REST0001"), "reservado", prop("reservado", "3"),
                "paramAdc", prop("paramAdc", "")));
        Object code = call(TEF, "iniciaTef", args("valor", prop("valor", "10,00"), "numCupom", prop("numCupom", "1"),
                "dataFiscal", prop("dataFiscal", "20261216"), "horario", prop("horario", "120000"),
                "operador", prop("operador", "operador"), "restricao", prop("restricao", "")));
        // With no -Drespostas, the single answer "0" is given.
        String[] answers = prop("respostas", "0").split(",");
        int answered = 0;
        // The loop is entered only when iniciaTef returns Integer 10000. A reply of another boxed
        // type, such as a Long, does not equal it.
        String reply = code.equals(10000) ? (String) call(TEF, "continuaSitef", null) : null;
        // A reply that matches an optionally signed integer, for example "0" or "-2", ends the
        // session. Each round asks for the next command and buffer, answers, and continues.
        while (reply != null && !reply.matches("-?\\d+") && answered < answers.length) {
            call(TEF, "getProximoComando", null);
            call(TEF, "getBuffer", null);
            call(TEF, "setBuffer", answers[answered++]);
            reply = (String) call(TEF, "continuaSitef", null);
        }
        call(TEF, "getBuffer", null);
        call(CONNECTIVITY, "check", null);
    }
}
