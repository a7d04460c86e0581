package br.com.telvaro.pdv;

import androidx.annotation.NonNull;

import tef.TransactionData;

import tef.TefSession;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    static TefSession tefSession;
    /**
     * Static and reused for every call, so fields set by one call stay in place for the next.
     * startTef passes the reserved value stored earlier by configureTef.
     */
    static final TransactionData transaction = new TransactionData();

    /**
     * A code other than 10000 is returned as its decimal text, so 0 gives "0". Only 10000 returns
     * the buffer instead. Either way the Dart side receives a string.
     */
    private String getResultString() {
        int code = tefSession.continueTransaction();
        return (code != 10000) ? String.valueOf(code) : tefSession.getBuffer();
    }

    private String getBuffer() {
        return tefSession.getBuffer();
    }

    private int getNextCommand() {
        return tefSession.getNextCommand();
    }

    /**
     * tefSession is created only in configureTef, so that call must come first. Each argument must
     * be a String or absent; any other type throws ClassCastException.
     */
    private int startTef(Map call) {
        TransactionData t = transaction;

        t.setValue((String) call.get("valor"));
        t.setCouponNumber((String) call.get("numCupom"));
        t.setFiscalDate((String) call.get("dataFiscal"));
        t.setTime((String) call.get("horario"));
        t.setOperator((String) call.get("operador"));
        t.setRestriction((String) call.get("restricao"));

        int code = tefSession.startTransaction(
                t.getReserved(),
                t.getValue(),
                t.getCouponNumber(),
                t.getFiscalDate(),
                t.getTime(),
                t.getOperator(),
                t.getRestriction()
        );

        // Cleared only after the start call, so each new transaction continues from an empty
        // buffer and command 0.
        tefSession.setBufferData("");
        tefSession.setNextCommand(0);

        return code;
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        int code;

        switch (call.method) {
            case "configuraTef":
                code = this.configureTef((Map) call.arguments());
                result.success(code);
                break;

            case "setBuffer":
                code = this.setBuffer((String) call.arguments());
                result.success(code);
                break;

            case "iniciaTef":
                code = this.startTef((Map) call.arguments());
                result.success(code);
                break;

            case "continuaSitef":
                String continua = this.getResultString();
                result.success(continua);
                break;

            case "getBuffer":
                String buffer = this.getBuffer();
                result.success(buffer);
                break;

            case "getProximoComando":
                code = this.getNextCommand();
                result.success(code);
                break;
        }
    }

    private int setBuffer(String response) {
        return tefSession.sendResponse(response);
    }

    /**
     * Creates a new TefSession on every call, replacing the earlier one. "reservado" must be
     * decimal digits; a missing or non-numeric value makes parseInt throw NumberFormatException.
     */
    private int configureTef(Map call) {
        tefSession = new TefSession(getApplicationContext());
        TransactionData t = transaction;

        t.setIp((String) call.get("ip"));
        t.setStoreId((String) call.get("idLoja"));
        t.setTerminalId((String) call.get("idTerm"));
        t.setReserved(Integer.parseInt((String) call.get("reservado")));
        t.setAdditionalParams((String) call.get("paramAdc"));

        return tefSession.configure(
                t.getIp(),
                t.getStoreId(),
                t.getTerminalId(),
                t.getAdditionalParams()
        );
    }

    //1. Sobrescrever o método configureFlutterEngine dentro da classe MainActivity
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine engine) {
        //2. Chame o metodo da classe pai e passe a variavel flutterEngine como parâmetro
        super.configureFlutterEngine(engine);
        //3. Crie uma variavel (no caso channel) do tipo MethodChannel
        //Passamos como parâmetro o BinaryMessenger do FlutterEngine recebido em nosso método e o nome do canal

        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        // Must match the channel name opened on the Dart side.
        MethodChannel channel = new MethodChannel(messenger, "sitef/comm");

        //4. Utilize a variavel channel para armazenar os métodos por ela controlados
        System.err.println("Teste");

        channel.setMethodCallHandler(this::handleMethodCall);
    }
}
