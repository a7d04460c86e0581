/*
 * Stand-in for the Ingenico pin pad library's Pinpad, which drives a Bluetooth pin pad (a device
 * that can't be had here). Only the members IngenicoPinpad calls. Each call returns 0 (started)
 * and answers through its handler with an output computed from its input: at once, or, for the
 * commands that run on (card, PIN, events, chip, keys, removal, generic), a little later from
 * another thread, as a pin pad does while the caller polls. Network information (GetInfo other
 * than "00") is refused: the terminal has none.
 */
package com.ingenico.lar.bc;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Pinpad {
    public static final Companion Companion = new Companion();

    private static final int PP_NOFUNC = 18;
    private static final long RUN_ON_DELAY_MS = 30;

    private final Map<String, String> timeStamps = new HashMap<>();
    private String loadingTable;
    private int dukptCounter;

    public static final class Companion {
        public Pinpad build(Map<String, Object> config, PinpadCallbacks callbacks) {
            return new Pinpad();
        }
    }

    private static int answer(PinpadOutputHandler handler, String command, int code, String result) {
        handler.onPinpadOutput(new PinpadOutput(command, code, result));
        return 0;
    }

    private static int answerLater(PinpadOutputHandler handler, String command, String result) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(RUN_ON_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            handler.onPinpadOutput(new PinpadOutput(command, 0, result));
        });
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    public int open(PinpadOutputHandler handler) {
        return answer(handler, "OPN", 0, "");
    }

    public int close(String message, PinpadOutputHandler handler) {
        return answer(handler, "CLO", 0, "");
    }

    public int display(String message, PinpadOutputHandler handler) {
        return answer(handler, "DSP", 0, "");
    }

    public int displayEx(String message, PinpadOutputHandler handler) {
        return answer(handler, "DEX", 0, "");
    }

    public int changeParameter(String parameter, PinpadOutputHandler handler) {
        return answer(handler, "CNG", 0, "");
    }

    public int encryptBuffer(String input, PinpadOutputHandler handler) {
        return answer(handler, "ENB", 0, hex(input));
    }

    public int finishChip(String message, String script, PinpadOutputHandler handler) {
        return answer(handler, "FNC", 0, hex(script));
    }

    public int defineWKPAN(String input, PinpadOutputHandler handler) {
        return answer(handler, "DWK", 0, hex(input));
    }

    /** The key serial number: the key index asked for and a counter that grows with each call. */
    public int getDUKPT(String option, PinpadOutputHandler handler) {
        return answer(handler, "GDU", 0, String.format("%s%017d", option, ++dukptCounter));
    }

    /** "00": the pin pad's identity, the basic application version at offset 64. */
    public int getInfo(String index, PinpadOutputHandler handler) {
        if (!index.equals("00")) {
            return answer(handler, "GIN", PP_NOFUNC, "");
        }
        return answer(handler, "GIN", 0, String.format("%-20s%-19s%-1s%-20s%-4s%-16s%-20s",
                "INGENICO", "STAND-IN", "C", "1.00", "2.12", "BC-STANDIN-01", "00000001"));
    }

    public int getCard(String options, PinpadOutputHandler handler) {
        return answerLater(handler, "GCR", options);
    }

    public int resumeGetCard() {
        return 0;
    }

    public int getPIN(String options, PinpadOutputHandler handler) {
        return answerLater(handler, "GPN", hex(options));
    }

    public int checkEvent(String options, PinpadOutputHandler handler) {
        return answerLater(handler, "CKE", options);
    }

    public int chipDirect(String data, PinpadOutputHandler handler) {
        return answerLater(handler, "CHP", hex(data));
    }

    public int goOnChip(String message1, String message2, String script, PinpadOutputHandler handler) {
        return answerLater(handler, "GOC", message1 + message2);
    }

    public int removeCard(String message, PinpadOutputHandler handler) {
        return answerLater(handler, "RMC", "");
    }

    public int getKey(PinpadOutputHandler handler) {
        return answerLater(handler, "GKY", "");
    }

    public int genericCmd(String command, PinpadOutputHandler handler) {
        return answerLater(handler, "GEN", command);
    }

    public void abort() {
    }

    /** A table load begins with the acquirer (2 digits) and the tables' time stamp (10 digits). */
    public int tableLoadInit(String table) {
        loadingTable = table;
        return 0;
    }

    public int tableLoadRec(String record) {
        return 0;
    }

    public int tableLoadEnd() {
        timeStamps.put(loadingTable.substring(0, 2), loadingTable.substring(2, 12));
        return 0;
    }

    public PinpadOutput getTimeStamp(String acquirer) {
        return new PinpadOutput("GTS", 0, timeStamps.getOrDefault(acquirer, "0000000000"));
    }
}
