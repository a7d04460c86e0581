/*
 * Maps three-letter pinpad command codes onto calls to a PinPadProtocol and wraps each returned
 * status, converted by PinPadErrors.fromCode, in a ProtocolDriver.Reply. runCommand decodes the
 * raw frame into length-prefixed arguments. Every code for which runCommand may return a null
 * result has a matching pollCommand branch that collects the outcome. setProtocol must run before
 * either method.
 */
package app.pinpad;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encaminha os comandos do pinpad para as chamadas do protocolo.
 */

abstract class PinPadCommandDriver extends ProtocolDriver {

    // cada argumento vem precedido do seu tamanho em 3 digitos
    private static String[] parseArgs(String in) {
        // Example: "003abc002de" gives j=6 and "abc" (i becomes 6), then j=5 and "de" (i becomes
        // 11). An empty string yields an empty array, and a bad length prefix throws
        // NumberFormatException or StringIndexOutOfBoundsException.
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < in.length(); ) {
            int j = Integer.parseInt(in.substring(i, i+3)) + 3;
            out.add(in.substring(i+3, i + j));
            i += j;
        }
        return out.toArray(new String[0]);
    }

    /**
     * No name is kept: getName returns null and setName discards its argument.
     */
    @Override
    public String getName() {
        return null;
    }

    public void setName(String name) {}

    /**
     * Target of every command; it stays null until setProtocol runs, so a command issued before
     * then throws NullPointerException.
     */
    private PinPadProtocol protocol;


    @Override
    int getStatus() {
        return protocol.abort();
    }

    @Override
    ProtocolDriver.Reply pollCommand(String command, StringBuffer other) {
        StringBuffer result = new StringBuffer();
        int status = 0;
        // Polls for up to 200 ms. The do-while queries once even when time is short and repeats
        // only while the status is 1. Example: statuses 1, 1, 0 give the 0 reply; a status still 1
        // at the deadline is returned as is.
        long end = System.currentTimeMillis()+200;
        do {
            if (command.equals("GCR")) {
                status = protocol.getCardResult(result, other);
            } else if (command.equals("GPN")) {
                status = protocol.getPinResult(result, other);
            } else if (command.equals("GOC")) {
                status = protocol.getGoOnChipResponse(result, other);
            } else if (command.equals("FNC")) {
                status = protocol.getCardStatus(result, other);
            } else if (command.equals("RMC")) {
                status = protocol.getRemoveCardResult(other);

                // RMC and GKY produce no data, so their reply carries an empty, non-null buffer.
                result.setLength(0);
            } else if (command.equals("GKY")) {
                status = protocol.getKeyResult();

                result.setLength(0);
            } else if (command.equals("CKE")) {
                status = protocol.getCheckEventResult(result);
            } else if (command.equals("CHP")) {
                status = protocol.getChipResult(result);
            } else if (command.equals("GEN")) {
                status = protocol.getGenericResponse(result, other);
            } else {
                throw new Error("Unknown PP command: " + command);
            }
        }  while (status == 1 && System.currentTimeMillis() < end);
        return new ProtocolDriver.Reply(PinPadErrors.fromCode(status), result, true);
    }

    @Override
    ProtocolDriver.Reply runCommand(String command, byte[] commandRaw) {
        // Skips the first four and last three bytes of the frame and decodes the rest as
        // ISO-8859-1, one char per byte. Example: a 20-byte frame yields bytes 4 to 16, which is
        // 13 chars.
        String[] args = parseArgs(new String(commandRaw, 4, commandRaw.length-7, StandardCharsets.ISO_8859_1));

        int status = 0;
        StringBuffer result = new StringBuffer();
        if (command.equals("OPN")) {
            status = protocol.open();
        } else if (command.equals("CLO")) {
            status = protocol.close(args[0]);
        } else if (command.equals("DSP")) {
            status = protocol.display(args[0]);
        } else if (command.equals("DEX")) {
            status = protocol.displayEx(args[0]);
        } else if (command.equals("GKY")) {
            status = protocol.getKey();
            // A null result marks a command that only starts work; the same code's pollCommand
            // branch fetches the result.
            result = null;
        } else if (command.equals("GPN")) {
            status = protocol.getPin(args[0]);
            result = null;
        } else if (command.equals("RMC")) {
            status = protocol.removeCard(args[0]);
            result = null;
        } else if (command.equals("GEN")) {
            status = protocol.genericCmd(args[0]);
            result = null;
        } else if (command.equals("CKE")) {
            status = protocol.checkEvent(args[0]);
            result = null;
        } else if (command.equals("GCR")) {
            // GCR with an empty argument list resumes an earlier card read instead of starting
            // one.
            if (args.length == 0) {
                status = protocol.resumeGetCard();
            } else {
                status = protocol.getCard(args[0]);
            }
            result = null;
        } else if (command.equals("GOC")) {
            status = protocol.goOnChip(args[0], args[1], args[2]);
            result = null;
        } else if (command.equals("FNC")) {
            status = protocol.finishChip(args[0], args[1], result);
            // FNC keeps its buffer on failure or when data came back; only a success with no data
            // gives null.
            if (status == 0 && result.length() == 0) {
                result = null;
            }
        } else if (command.equals("CHP")) {
            status = protocol.chipDirect(args[0]);
            result = null;
        } else if (command.equals("CNG")) {
            status = protocol.changeParameter(args[0]);
        } else if (command.equals("GIN")) {
            status = protocol.getInfo(args[0], result);
        } else if (command.equals("ENB")) {
            status = protocol.encryptBuffer(args[0], result);
        } else if (command.equals("TLI")) {
            status = protocol.tableLoadInit(args[0]);
        } else if (command.equals("TLR")) {
            status = protocol.tableLoadRecord(args[0]);
        } else if (command.equals("TLE")) {
            status = protocol.tableLoadEnd();
        } else if (command.equals("GDU")) {
            status = protocol.getDukpt(args[0], result);
        } else if (command.equals("GTS")) {
            status = protocol.getTimeStamp(args[0], result);
        } else if (command.equals("DWK")) {
            status = protocol.defineWKPAN(args[0], result);
        } else {
            throw new Error("PPDriverLib/Bc: Unknown PP command: " + command);
        }
        return new ProtocolDriver.Reply(PinPadErrors.fromCode(status), result, true);
    }

    void setProtocol(PinPadProtocol pinPad) {
        this.protocol = pinPad;
    }
}
