/*
 * Stand-in for a terminal maker's printer service (the terminal and its printer are a device that
 * can't be had here): the terminal hands out its printer service.
 */
package cashbox;

public class CashBoxTerminal {
    private final PrinterService printerService = new PrinterService();

    public PrinterService getPrinterService() {
        return printerService;
    }
}
