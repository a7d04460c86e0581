/*
 * Drives the terminal's built-in printer through the CloudPOS device API. connect fetches the
 * printer device, opens it into the slot at BaseChannel's printer index and sets link kind 5. send
 * passes ESC command bytes, query sends bytes and stores the reply with BaseChannel.setResponse,
 * and close releases the device and moves the index on. send, query and close return -4 when the
 * current slot is empty, so connect has to come first.
 */
package com.altania.e1.Comunicacao;

import android.content.Context;

import com.cloudpos.DeviceException;
import com.cloudpos.POSTerminal;
import com.cloudpos.printer.PrinterDevice;

public abstract class PrinterChannel extends BaseChannel {
    /**
     * Slots work as in the socket channels. close advances the printer index, so each slot is
     * used once and 1000 cycles exhaust them.
     */
    private static PrinterDevice[] printers = new PrinterDevice[1000];

    static int connect(Context context)
    {
        if (getPrinterIndex() >= 1000) {
            return -171;
        }
        if (getPrinter(getPrinterIndex()) != null) {
            return -6;
        }
        if (BaseChannel.getState() != 0) {
            return -172;
        }
        // The device is stored before open so that the failure path below can close it through the
        // same slot.
        setPrinter(BaseChannel.getPrinterIndex(),
                (PrinterDevice)POSTerminal.getInstance(context).getDevice("cloudpos.device.printer"));
        boolean error = false;
        try
        {
            getPrinter(getPrinterIndex()).open();
        }
        catch (DeviceException e)
        {
            e.printStackTrace();
            error = true;
        }
        if (error == false)
        {
            BaseChannel.setLinkType(5);
            return 0;
        }
        try
        {
            // After a failed open the device is closed again and the slot is cleared, so the next
            // connect at this index can try again.
            getPrinter(getPrinterIndex()).close();
        }
        catch (DeviceException e)
        {
            e.printStackTrace();
        }
        setPrinter(getPrinterIndex(), null);
        return -173;
    }

    static int send(byte[] data)
    {
        if (getPrinter(BaseChannel.getPrinterIndex()) == null) {
            return -4;
        }
        try
        {
            int countWritten = getPrinter(getPrinterIndex()).sendESCCommand(data);
            // A zero or negative count from the device becomes -176, and a thrown DeviceException
            // falls through to -175.
            return countWritten <= 0 ? -176 : countWritten;
        }
        catch (DeviceException e)
        {
            e.printStackTrace();
        }
        return -175;
    }

    static int query(byte[] data) {
        if (getPrinter(BaseChannel.getPrinterIndex()) == null) {
            return -4;
        }
        byte[] readBytes = null;
        try
        {
            readBytes = getPrinter(getPrinterIndex()).queryESC(data, 1024, 1500);
        }
        catch (DeviceException e)
        {
            e.printStackTrace();
            return -177;
        }
        // A null or empty reply gives -81 and leaves the stored response unchanged, while a device
        // error gives -177.
        if ((readBytes == null) || (readBytes.length == 0)) {
            return -81;
        }
        BaseChannel.setResponse(readBytes);
        return 0;
    }

    static int close()
    {
        if (getPrinter(getPrinterIndex()) == null) {
            return -4;
        }
        try
        {
            getPrinter(getPrinterIndex()).close();
        }
        catch (DeviceException e)
        {
            e.printStackTrace();
            // Only a failed close clears the slot, and the index advance happens either way.
            setPrinter(BaseChannel.getPrinterIndex(), null);
        }
        BaseChannel.setPrinterIndex(BaseChannel.getPrinterIndex() + 1);
        return 0;
    }

    public static PrinterDevice getPrinter(int index) {
        return printers[index];
    }

    private static void setPrinter(int index, PrinterDevice printer)
    {
        printers[index] = printer;
    }
}
