/*
 * Adapts PinPadProtocol onto the Ingenico Pinpad library through two call styles. Blocking calls
 * (execute, executeWithOutput) create a fresh result handler, start the library call, wait up to
 * 40 seconds for its callback, then return that output's code and text. Tracked calls
 * (executeTracked) store their handler in currentHandler and return at once; the matching
 * get…Result method later passes the same command name to collectResult, which returns 1 until
 * output arrives. Table loading, resumeGetCard and getTimeStamp use synchronous library calls.
 * getInfo builds some responses locally when the terminal fails them.
 */
package app.pinpad;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ingenico.lar.bc.Pinpad;
import com.ingenico.lar.bc.PinpadCallbacks;
import com.ingenico.lar.bc.PinpadOutput;
import com.ingenico.lar.bc.PinpadOutputHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class IngenicoPinpad implements PinPadProtocol {
    /**
     * One Pinpad is shared by all instances; the first constructor builds it, and later
     * constructors reuse it and ignore their own activity and device.
     */
    private static Pinpad pinpad;
    private String applicationVersion = null;
    /**
     * Handler of the most recently started tracked command; every executeTracked replaces it, so
     * only the last started command's result can be collected.
     */
    PinpadResultHandler currentHandler;

    public IngenicoPinpad(final Activity activity, final BluetoothDevice bluetoothDevice, final PinPadConfig pinPadConfig) {
        if (activity == null) {
            throw new NullPointerException("CliSiTef/PPCompLib: no Activity set (application must call CliSiTef/CliSiTefI.setActivity()).");
        }

        // The activity check runs before this test, so a null activity throws even when the shared
        // pinpad already exists.
        if (pinpad == null) {
            Map<String, Object> config = new HashMap<>();
            config.put("context", activity.getApplicationContext());
            config.put("CBPeripheral", bluetoothDevice);
            pinpad = Pinpad.Companion.build(config, new PinpadCallbacks() {
            });
        }
    }

    /**
     * Blocking call whose output text is dropped; only the result code is returned.
     */
    private int execute(final PinpadCall call) {
        return executeWithOutput(null, call);
    }

    // Runs the call and blocks until the pinpad delivers its result.
    private int executeWithOutput(final StringBuffer result, final PinpadCall call) {
        // The handler exists before the call starts, and its semaphore starts at zero, so a
        // callback that arrives before awaitResult still leaves a permit.
        final PinpadResultHandler handler = new PinpadResultHandler();
        final int r = call.run(handler);
        // A nonzero start code means no callback is awaited and that code is returned directly.
        if (r == 0) {
            return handler.awaitResult(result);
        }
        return r;
    }

    private int sendCommand(String name) {
        return sendCommandResult(name, null, null);
    }

    private int sendCommandWithOutput(String name, StringBuffer gResult) {
        return sendCommandResult(name, gResult, null);
    }

    private int sendCommandResult(String name, StringBuffer gResult, StringBuffer vAdicionais) {
        // Uses whatever handler the last executeTracked set, so these collectors apply only after
        // a tracked call has started; a name other than that call's name yields 10.
        return currentHandler.collectResult(name, gResult, vAdicionais);
    }

    // Starts an asynchronous command whose result is collected later by name.
    private int executeTracked(final String name, final PinpadCall call) {
        final PinpadResultHandler handler = new PinpadResultHandler(name);
        // Replaced before the call runs, even when run returns nonzero, so an earlier command's
        // output can no longer be collected afterwards.
        currentHandler = handler;

        return call.run(handler);
    }

    @Override
    public int getGenericResponse(StringBuffer bufferResult, StringBuffer bufferAdicionais) {
        return sendCommandResult("GEN", bufferResult, bufferAdicionais);
    }

    @Override
    public int getGoOnChipResponse(StringBuffer bufferResult, StringBuffer bufferAdicionais) {
        return sendCommandResult("GOC", bufferResult, bufferAdicionais);
    }

    @Override
    public int display(final String message) {
        return execute(new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.display(message, handler);
            }
        });
    }

    @Override
    public int getCard(final String options) {
        return executeTracked("GCR", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.getCard(options, handler);
            }
        });
    }

    @Override
    public int tableLoadInit(String table) {
        // Table loading returns the library's code directly, with no handler or wait.
        return pinpad.tableLoadInit(table);
    }

    @Override
    public int changeParameter(final String parameter) {
        return execute(new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.changeParameter(parameter, handler);
            }
        });
    }

    @Override
    public int resumeGetCard() {
        return pinpad.resumeGetCard();
    }

    @Override
    public int getCheckEventResult(StringBuffer bufferAdicionais) {
        // The event's output text goes into bufferAdicionais, since it is passed as the result
        // buffer.
        return sendCommandWithOutput("CKE", bufferAdicionais);
    }

    @Override
    public int encryptBuffer(final String input, StringBuffer bufferAdicionais) {
        return executeWithOutput(bufferAdicionais, new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.encryptBuffer(input, handler);
            }
        });
    }

    @Override
    public int abort() {
        // Reports 0 regardless of what the library does on abort.
        pinpad.abort();
        return 0;
    }

    @Override
    public int displayEx(final String message) {
        return execute(new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.displayEx(message, handler);
            }
        });
    }

    @Override
    public int getPin(final String options) {
        return executeTracked("GPN", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.getPIN(options, handler);
            }
        });
    }

    @Override
    public int getPinResult(StringBuffer bufferResultado, StringBuffer bufferAdicionais) {
        return sendCommandResult("GPN", bufferResultado, bufferAdicionais);
    }

    @Override
    public int finishChip(final String message, final String script, StringBuffer bufferAdicionais) {
        return executeWithOutput(bufferAdicionais, new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.finishChip(message, script, handler);
            }
        });
    }

    @Override
    public int checkEvent(String options) {
        // Strings shorter than three characters, or null, return 11 without starting a command,
        // leaving currentHandler as it was.
        if (options != null && options.length() >= 3) {
            String cmd = options;
            // Only "100" and "1000" pass unchanged; any other string gets its first two characters
            // replaced by "00", so "110" becomes "000" and both notices are logged, while "011"
            // becomes "001" with only the second notice.
            if (cmd.equals("100") || cmd.equals("1000")) {
            } else {
                // The terminal cannot watch keys and magstripe here, so those flags are cleared.
                cmd = "00" + cmd.substring(2);

                if (options.charAt(0) == '1') {
                    Log.d("PPCompLibIngenicoRua", "CheckEvent: keyboard and card readers cannot be monitored together (will ignore keys).");
                }

                if (options.charAt(1) == '1') {
                    Log.d("PPCompLibIngenicoRua", "CheckEvent: magstripe requested but not supported (will be ignored).");
                }
            }

            // Logged only when rewriting changed the input, so "005" passes silently.
            if (!options.equals(cmd)) {
                Log.d("PPCompLibIngenicoRua", "CheckEvent: input changed from [" + options + "] to [" + cmd + "].");
                AppLog.v("Entrada CKE alterada por limitacao do terminal.", cmd);
            }

            // A final copy is needed because the anonymous class captures it.
            final String finalCmd = cmd;
            return executeTracked("CKE", new PinpadCall() {
                @Override
                public int run(PinpadOutputHandler handler) {
                    return pinpad.checkEvent(finalCmd, handler);
                }
            });
        } else {
            Log.d("PPCompLibIngenicoRua", "Invalid input for PP_StartCheckEvent: [" + options + "]");
            return 11;
        }
    }

    @Override
    public int getCardStatus(StringBuffer bufferResultado, StringBuffer bufferAdicionais) {
        // Always returns 18 without contacting the pinpad or writing the buffers.
        return 18;
    }

    @Override
    public int getCardResult(StringBuffer bufferResultado, StringBuffer bufferAdicionais) {
        return sendCommandResult("GCR", bufferResultado, bufferAdicionais);
    }

    @Override
    public int tableLoadRecord(String record) {
        return pinpad.tableLoadRec(record);
    }

    @Override
    public int getChipResult(StringBuffer bufferAdicionais) {
        return sendCommandWithOutput("CHP", bufferAdicionais);
    }

    @Override
    public int chipDirect(final String data) {
        return executeTracked("CHP", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.chipDirect(data, handler);
            }
        });
    }

    @Override
    public int tableLoadEnd() {
        return pinpad.tableLoadEnd();
    }

    @Override
    public int getRemoveCardResult(StringBuffer bufferAdicionais) {
        // A null result buffer means only the result code comes back from collection.
        return sendCommandResult("RMC", null, bufferAdicionais);
    }

    @Override
    public int genericCmd(final String command) {
        return executeTracked("GEN", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.genericCmd(command, handler);
            }
        });
    }

    @Override
    public int getTimeStamp(String options, StringBuffer bufferAdicionais) {
        // Synchronous call; output text is appended only when the code is 0, and the code is
        // returned either way.
        PinpadOutput out = pinpad.getTimeStamp(options);

        if (out.getResultCode() == 0) {
            bufferAdicionais.append(out.getResult());
        }

        return out.getResultCode();
    }

    @Override
    public int open() {
        return execute(new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.open(handler);
            }
        });
    }

    @Override
    public int goOnChip(final String message1, final String message2, final String script) {
        return executeTracked("GOC", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.goOnChip(message1, message2, script, handler);
            }
        });
    }

    @Override
    public int removeCard(final String options) {
        return executeTracked("RMC", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.removeCard(options, handler);
            }
        });
    }

    @Override
    public int getKey() {
        return executeTracked("GKY", new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.getKey(handler);
            }
        });
    }

    @Override
    public int getKeyResult() {
        return sendCommand("GKY");
    }

    @Override
    public int defineWKPAN(final String input, StringBuffer saida) {
        return executeWithOutput(saida, new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.defineWKPAN(input, handler);
            }
        });
    }

    @Override
    public int getDukpt(final String option, StringBuffer saida) {
        return executeWithOutput(saida, new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.getDUKPT(option, handler);
            }
        });
    }

    @Override
    public int getInfo(final String index, StringBuffer saida) {
        // The terminal is asked first; a local response is built only when this fails.
        final int r = executeWithOutput(saida, new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.getInfo(index, handler);
            }
        });

        // The terminal's code is returned for success, for 15, for index "00", and for any index
        // that is not two digits, so "02" failing with 4 falls through but "2" failing with 4 does
        // not.
        if (r == 0 || r == 15 || index.equals("00") || !index.matches("\\d\\d")) {
            return r;
        }

        // Network info is not available from the terminal, so a response is built locally.
        Log.d("PPCompLibIngenicoRua", "Contornando GetInfo de rede (" + index + ").");

        // Cached from characters 64 to 76 of the "00" response (13 characters); the nested call
        // returns at the check above, so it cannot recurse further, and a failed fetch leaves the
        // cache null to be retried next time.
        if (applicationVersion == null) {
            StringBuffer buffAux = new StringBuffer();

            if (getInfo("00", buffAux) == 0) {
                applicationVersion = buffAux.substring(64, 77);
                Log.d("PPCompLibIngenicoRua", "GetInfo VersaoAplicacaoBasica=[" + applicationVersion + "]");
            }
        }

        String app = applicationVersion;
        if (app == null) {
            // Without a cached version "0" is used, padded like any other value.
            app = "0";
        }

        String result;

        if (index.equals("01")) {
            // Fields are padded to 20, 13 and 7 characters, then "00", giving 42 characters.
            result = String.format("%-20s%-13s%-7s00", "AMERICAN EXPRESS", app, "1.06a03");
        } else if (index.equals("02")) {
            // 8 + 12 + 13 + 7 + 2 also gives 42 characters.
            result = String.format("%-8s%-12s%-13s%-7s00", "REDECARD", "0", app, "1.06a02");
        } else if (index.equals("03")) {
            StringBuffer dukptOutput = new StringBuffer();
            int dukptStatus = getDukpt("301", dukptOutput);
            // The single character after the 6-wide field is "T" when getDukpt("301") returns 0
            // and a space otherwise, again 42 characters in total.
            result = String.format("%-20s%-13s%-6s%s00", "CIELO", app, "107b01", dukptStatus == 0 ? "T" : " ");
        } else {
            // Other numeric indexes use "ADQ" plus the index, so "05" yields "ADQ05" padded to 20.
            result = String.format("%-20s%-13s%-7s00", "ADQ" + index, app, "1.08");
        }

        saida.append(result);

        // Reports success even though the terminal call failed, since the text was built here.
        return 0;
    }

    @Override
    public int close(final String options) {
        return execute(new PinpadCall() {
            @Override
            public int run(PinpadOutputHandler handler) {
                return pinpad.close(options, handler);
            }
        });
    }

    /**
     * Lets the blocking and tracked paths share one way to start a library call with a given
     * handler.
     */
    private interface PinpadCall {
        int run(PinpadOutputHandler handler);
    }

    private class PinpadResultHandler implements PinpadOutputHandler {
        /**
         * Null for blocking handlers, which turns off name checks in collectResult.
         */
        private final String expectedCommand;
        private final Semaphore resultSignal;
        /**
         * Volatile so a value set in onPinpadOutput on another thread is seen by the waiting or
         * polling thread.
         */
        private volatile PinpadOutput output;

        PinpadResultHandler() {
            this(null);
        }

        PinpadResultHandler(String command) {
            expectedCommand = command;
            resultSignal = new Semaphore(0);
        }

        private int awaitResult(StringBuffer saida) {
            try {
                Log.d("PPCompLibIngenicoRua", "Wait for onPinpadResult.");
                // The acquire's return value is not used; whether output was set decides the
                // outcome, and an interrupt falls through to that same check.
                resultSignal.tryAcquire(40000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                Log.d("PPCompLibIngenicoRua", "onPinpadResult semaphore interrupted.");
            }

            if (output != null) {
                if (saida != null) {
                    saida.append(output.getResult());
                }

                return output.getResultCode();
            }

            Log.d("PPCompLibIngenicoRua", "onPinpadResult timed out.");
            // No output within the wait, or after an interrupt, returns 31.
            return 31;
        }

        public int collectResult(String command, StringBuffer gResult, StringBuffer vAdicionais) {
            // Names are compared before output is checked, so a wrong name returns 10 even after
            // output has arrived.
            if (expectedCommand != null) {
                if (!expectedCommand.equals(command)) {
                    return 10;
                }
            }

            if (output == null) {
                // Still pending; the caller is expected to poll again.
                return 1;
            } else {
                if (gResult != null) {
                    if (expectedCommand != null) {
                        // A mismatch with the command named in the output is only logged; its text
                        // is still appended.
                        if (!expectedCommand.equals(output.getCommand())) {
                            Log.e("PPCompLibIngenicoRua", "onPinpadResult returned wrong command (expected:" + expectedCommand + " received:" + output.getCommand() + ")");
                        }
                    }

                    gResult.append(output.getResult());
                }

                return output.getResultCode();
            }
        }

        @Override
        public void onPinpadOutput(final PinpadOutput pinpadOutput) {
            // A later output overwrites an earlier one, and each call adds one permit.
            output = pinpadOutput;

            resultSignal.release(1);
        }
    }
}
