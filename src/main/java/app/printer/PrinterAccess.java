/*
 * Reports the SDK version string from one shared BasePrinter created at class load.
 */
package app.printer;

import printer.BasePrinter;

public abstract class PrinterAccess {
    private static final BasePrinter printerApi = new BasePrinter();

    public static String getSdkVersion() {
        return printerApi.getSdkVersion();
    }

}
