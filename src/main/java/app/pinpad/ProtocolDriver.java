/*
 * Answers Driver calls without a device by running each command locally and keeping its reply as
 * protocol-framed bytes in a ResponseBuffer. write extracts the command name and passes the frame
 * to the subclass's runCommand, then stores ACK plus the framed reply. readSyn, readAck and
 * readResponse consume that frame. When the frame is used up, readSyn first sends one queued
 * notification as an NTM frame, otherwise it polls the current command until it stops reporting
 * PP_PROCESSING. The last command name is kept in command between write and readSyn.
 */
package app.pinpad;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Driver "virtual": executa os comandos localmente e monta as respostas no
 * formato do protocolo do pinpad.
 */
abstract class ProtocolDriver implements Driver {
    private final ResponseBuffer buffer;
    private String command = null;
    /**
     * Guarded by its own monitor. write clears it on each new command, and readSyn removes one
     * entry per poll.
     */
    private Queue notifications = new LinkedList();

    public ProtocolDriver() {
        buffer = new ResponseBuffer();
    }

    @Override
    public boolean start() {
        return true;
    }

    /**
     * A single byte is a control byte: 24 (logged as abort) queues EOT (4), 21 (NAK) rewinds the
     * stored frame, and other single bytes are ignored. Longer input is a command frame whose name
     * is bytes 1 to 3.
     */
    @Override
    public int write(byte[] data) {
        int written = data.length;
        if (data.length == 1) {
            if (data[0] == 24) {
                int code = this.getStatus();
                if (code != 0) {
                    Log.e("PPDriverLib", "PP_Abort error: " + code);
                    // A non-zero getStatus result makes the abort return -1 and forgets the
                    // command. EOT is queued either way.
                    written = -1;
                    this.command = null;
                }
                this.buffer.load((byte) 4);
            } else if (data[0] == 21) {
                // Moves back to the frame start, skipping a leading ACK, so the next reads resend
                // the reply.
                this.buffer.consumeAck();
            }
        } else if (data.length < 7) {
            // Thrown as Error, so callers catching Exception do not catch it.
            throw new Error("Invalid PPComp input (" + data.length + ").");
        } else {
            this.command = new String(data, 1, 3, StandardCharsets.ISO_8859_1);
            AppLog.debug("PPDriverLib", "cmd [" + this.command + "]");
            synchronized (this.notifications) {
                this.notifications.clear();
            }
            Reply reply;
            try {
                reply = runCommand(this.command, data);
            } catch (Throwable e) {
                PinPadLog.logError("PPEnvia", e);
                PinPadLog.debug("Ocorreu excecao na biblioteca do pinpad, vamos forcar status 16.", null);
                reply = new Reply(PinPadErrors.PP_EXECERR);
            }
            this.buffer.buildResponse(this.command, reply.getStatus(), reply.getData(), true);
        }
        return written;
    }

    @Override
    public void finish() {
    }

    /**
     * Expects readSyn to have just consumed the SYN. Rewinding one byte makes the returned value
     * the whole frame from SYN through CRC. An empty buffer throws Error, and the timeout is
     * ignored.
     */
    @Override
    public PinPadResponse readResponse(int timeout) {
        PinPadResponse response = new PinPadResponse();
        response.failed = false;
        response.found = false;
        response.value = null;
        if (this.buffer.remaining() == 0) {
            throw new Error("Invalid PIN pad response length");
        }
        boolean rewound = this.buffer.rewind(1);
        response.found = rewound;
        response.failed = !rewound;
        if (rewound) {
            response.value = this.buffer.takeRemaining();
        }
        return response;
    }

    @Override
    public PinPadResponse readAck(int timeout) {
        PinPadResponse response = new PinPadResponse();
        response.failed = true;
        response.found = false;
        response.value = null;
        Byte value = this.buffer.readByte();
        if (value != null && (value == 4 || value == 6 || value == 21)) {
            response.failed = false;
            response.found = true;
            response.value = value;
        }
        return response;
    }

    @Override
    public void flush() {
        this.buffer.clear();
    }

    @Override
    public PinPadResponse readSyn(int timeout) {
        // New reply bytes are built only when the stored frame is used up, and they are framed
        // without an ACK prefix. With timeout -1 or 0 the loop makes one pass. Otherwise it keeps
        // polling until a reply is built or the timeout passes.
        StringBuffer data = new StringBuffer();
        PinPadResponse response = new PinPadResponse();
        response.failed = true;
        response.found = false;
        response.value = null;
        if (this.buffer.remaining() == 0) {
            boolean found = false;
            long start = System.currentTimeMillis();
            do {
                data.setLength(0);
                synchronized (this.notifications) {
                    if (!this.notifications.isEmpty()) {
                        data.append(this.notifications.remove());
                        found = true;
                    }
                }
                Reply reply;
                if (!found) {
                    reply = pollCommand(this.command, data);
                } else {
                    // A queued notification is wrapped as PP_NOTIFY with a three-digit length
                    // prefix.
                    reply = new Reply(PinPadErrors.PP_NOTIFY, data, true);
                }
                response.failed = false;
                if (reply.getStatus() != PinPadErrors.PP_PROCESSING) {
                    if (reply.getStatus() == PinPadErrors.PP_NOTIFY) {
                        // Notifications always go out as command NTM with status ST_OK.
                        this.buffer.buildResponse("NTM", PinPadErrors.ST_OK, reply.getData(), false);
                    } else {
                        this.buffer.buildResponse(this.command, reply.status, reply.getData(), false);
                    }
                    response.found = true;
                    break;
                }
                response.found = false;
                if (timeout == -1) {
                    break;
                }
            } while (System.currentTimeMillis() - start < timeout);
        }
        // After polls that only reported processing, failed is false and found false, meaning
        // still waiting rather than an error.
        Byte value = this.buffer.readByte();
        if (value != null && value == 22) {
            response.failed = false;
            response.found = true;
            response.value = value;
        }
        return response;
    }

    abstract Reply pollCommand(String command, StringBuffer output);

    abstract Reply runCommand(String command, byte[] data);

    abstract int getStatus();

    /**
     * Holds one reply frame and a read position. Readers advance the position, and write or
     * readSyn replace the frame.
     */
    private final class ResponseBuffer {
        private byte[] frame;
        private int position;

        ResponseBuffer() {
            this.clear();
        }

        /**
         * Lays out three command bytes, the status code as three decimal digits, then the data.
         * For example, command OPN, code 12 and data AB give "OPN012AB".
         */
        private byte[] frameMessage(String cmd, PinPadErrors code, byte[] data) {
            byte[] framed = new byte[data.length + 6];
            int i = 0;
            byte[] cmdBytes = cmd.getBytes(StandardCharsets.ISO_8859_1);
            int cmdIndex = 0;
            while (cmdIndex < 3) {
                framed[i] = cmdBytes[cmdIndex];
                ++cmdIndex;
                ++i;
            }
            byte[] codeBytes = String.format(Locale.ENGLISH, "%03d", code.getCode()).getBytes(StandardCharsets.ISO_8859_1);
            int codeIndex = 0;
            while (codeIndex < 3) {
                framed[i] = codeBytes[codeIndex];
                ++codeIndex;
                ++i;
            }
            System.arraycopy(data, 0, framed, i, data.length);
            return framed;
        }

        // Bytes 19, 22 e 23 viram 19 seguido do byte + 32
        private byte[] escape(byte[] src) {
            int i = 0;
            // Sized for the worst case, where every byte is escaped, then trimmed to the bytes
            // used. For example, a 22 becomes 19 followed by 54.
            byte[] buf = new byte[src.length * 2 + 6];
            int n = 0;
            while (n < src.length) {
                int b = src[n];
                if (b != 19 && b != 22 && b != 23) {
                    buf[i] = (byte) b;
                    ++i;
                } else {
                    int next = i + 1;
                    buf[i] = 19;
                    i = next + 1;
                    b += 32;
                    buf[next] = (byte) b;
                }
                ++n;
            }

            return Arrays.copyOfRange(buf, 0, i);
        }

        void clear() {
            this.frame = new byte[0];
            this.position = 0;
        }

        public int remaining() {
            return this.frame.length - this.position;
        }

        public byte[] takeRemaining() {
            byte[] tail = Arrays.copyOfRange(this.frame, this.position, this.frame.length);
            this.position = this.frame.length;
            return tail;
        }

        /**
         * Returns null past the end. Any other byte is still returned and advances position, and
         * is only logged.
         */
        public Byte readByte() {
            Byte value;
            if (this.position < this.frame.length) {
                value = this.frame[this.position];
                if (value != 6 && value != 21 && value != 4 && value != 22) {
                    Log.e("PPDriverLib", "Unexpected byte: " + value.toString());
                }
                ++this.position;
            } else {
                value = null;
            }
            return value;
        }

        void consumeAck() {
            if (this.frame.length > 0 && this.frame[0] == 6) {
                this.position = 1;
            } else {
                this.position = 0;
            }
        }

        /**
         * Moves only to a position inside the frame. Otherwise it returns false and keeps
         * position, for example position 0 with count 1.
         */
        public boolean rewind(int count) {
            int next = this.position - count;
            boolean changed;
            if (next >= 0 && next < this.frame.length) {
                this.position = next;
                changed = true;
            } else {
                changed = false;
            }
            return changed;
        }

        /**
         * Replaces the frame with one byte, or with an empty frame for null, and restarts reading
         * at 0.
         */
        public void load(Byte value) {
            this.position = 0;
            if (value == null) {
                this.frame = new byte[0];
            } else {
                this.frame = new byte[1];
                this.frame[0] = value;
            }
        }

        /**
         * A null command stores a lone NAK, and ST_OK with no data stores just ACK or nothing.
         * Otherwise the frame is an optional ACK, SYN, the escaped payload, ETB, then the CRC16 of
         * the unescaped payload, high byte first.
         */
        public void buildResponse(String cmd, PinPadErrors status, byte[] data, boolean ackPrefix) {
            this.position = 0;
            int idx = 1;
            if (cmd == null) {
                this.frame = new byte[1];
                this.frame[0] = 21;
            } else {
                if (data == null) {
                    if (status == PinPadErrors.ST_OK) {
                        if (ackPrefix) {
                            this.frame = new byte[1];
                            this.frame[0] = 6;
                        } else {
                            this.frame = new byte[0];
                        }
                        return;
                    }
                    data = new byte[0];
                }
                // Any PP_NOTIFY status is rewritten as NTM with ST_OK, whatever command was
                // passed.
                if (status == PinPadErrors.PP_NOTIFY) {
                    cmd = "NTM";
                    status = PinPadErrors.ST_OK;
                }
                byte[] framed = this.frameMessage(cmd, status, data);
                data = this.escape(framed);
                short crc = PinPadLog.crc16(framed, 0, framed.length, true);
                // The size is SYN, ETB, the escaped data and two CRC bytes, plus one for ACK. For
                // example, "OPN012" with no escapes and an ACK prefix gives 1+1+6+2+1 = 11 bytes.
                int size = 1 + 1 + data.length + 2;
                if (ackPrefix) {
                    ++size;
                }
                this.frame = new byte[size];
                if (ackPrefix) {
                    this.frame[0] = 6;
                } else {
                    // Without ACK, the SYN goes at index 0.
                    idx = 0;
                }
                int dataStart = idx + 1;
                this.frame[idx] = 22;
                System.arraycopy(data, 0, this.frame, dataStart, data.length);
                idx = dataStart + data.length;
                this.frame[idx] = 23;
                ++idx;
                this.frame[idx] = (byte) (crc >> 8 & 255);
                ++idx;
                this.frame[idx] = (byte) (crc & 255);
            }

        }
    }

    /**
     * A status with an optional payload. data stays null for ST_OK with no payload, which
     * buildResponse turns into a bare ACK or an empty frame.
     */
    static class Reply {
        private PinPadErrors status;
        private byte[] data;

        public Reply(PinPadErrors code) {
            this.setFields(code, null);
        }

        /**
         * The payload is kept only for ST_OK or PP_NOTIFY. With prefixValue and non-empty text, a
         * three-digit length comes first, so "HELLO" gives "005HELLO". An empty buffer yields an
         * empty array rather than null.
         */
        public Reply(PinPadErrors code, StringBuffer buffer, boolean prefixValue) {
            byte[] value = null;
            short place = 0;
            if (buffer != null && (code == PinPadErrors.ST_OK || code == PinPadErrors.PP_NOTIFY)) {
                if (prefixValue && buffer.length() > 0) {
                    place = 3;
                    value = new byte[place + buffer.length()];
                    byte[] lengthBytes = String.format("%03d", buffer.length()).getBytes();
                    value[0] = lengthBytes[0];
                    value[1] = lengthBytes[1];
                    value[2] = lengthBytes[2];
                } else {
                    value = new byte[buffer.length()];
                }
                byte[] bufferBytes = buffer.toString().getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(bufferBytes, 0, value, place, buffer.length());
            }
            this.setFields(code, value);
        }

        private void setFields(PinPadErrors status, byte[] data) {
            this.data = data;
            this.status = status;
        }

        public byte[] getData() {
            return this.data;
        }

        public PinPadErrors getStatus() {
            return this.status;
        }
    }
}
