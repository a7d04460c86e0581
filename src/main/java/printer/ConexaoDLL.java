package printer;

import com.altania.e1.Comunicacao.BaseChannel;

/**
 * The device API that app.printer.PrinterApi fronts, over one BaseChannel link.
 */
public class ConexaoDLL {
    /** A link is open. */
    public static boolean isConnected() {
        return BaseChannel.getState() != 0;
    }
}
