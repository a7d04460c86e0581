package tef;

import android.content.Context;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * A sessão TEF sobre a JCliSiTefI: configura, inicia e continua a função interativa, e troca com
 * a biblioteca nativa o buffer e o próximo comando.
 */
public class TefSession {
    private final JCliSiTefI clisitef;

    public TefSession(Context context) {
        clisitef = new JCliSiTefI();
    }

    public int configure(String ip, String storeId, String terminalId, String additionalParams) {
        return clisitef.configureInteractive(ip, storeId, terminalId, additionalParams);
    }

    /**
     * The arguments go on in the order given: function, value, coupon, fiscal date, time,
     * operator and restrictions.
     */
    public int startTransaction(int function, String value, String couponNumber, String fiscalDate,
                                String time, String operator, String restriction) {
        return clisitef.startFunction(function, value, couponNumber, fiscalDate, time, operator, restriction);
    }

    public int continueTransaction() {
        return clisitef.continueFunction();
    }

    public String getBuffer() {
        return clisitef.getBuffer();
    }

    public void setBufferData(String data) {
        clisitef.setBuffer(data);
    }

    public int getNextCommand() {
        return clisitef.getNextCommand();
    }

    public void setNextCommand(int command) {
        clisitef.setNextCommand(command);
    }

    /** The operator's answer is read from the buffer by the next continue. */
    public int sendResponse(String answer) {
        clisitef.setBuffer(answer);
        return 0;
    }
}
