/*
 * Opens the printer port through the port library's Device, choosing USB or SPI from a port name,
 * sets BaseChannel link kind 7 and then writes raw bytes to it. open also stores a static
 * DelayedTask. When something calls its run, the task waits one second, takes a new Device
 * instance and resets it into USB mode. getPendingTask hands that task out only while ConexaoDLL
 * reports a connection.
 */
package com.altania.e1.Comunicacao;

import android.content.Context;

import port.Device;
import printer.ConexaoDLL;

public final class UsbSpiConnector {
    private static DelayedTask pendingTask = null;
    private Device device = null;

    /**
     * Trims and lowercases the name and keeps only usb or bluetooth, turning anything else into
     * spi, so " USB " becomes usb and "serial" becomes spi. A null name throws.
     */
    private String normalizeType(String portName)
    {
        portName = portName.trim().toLowerCase();
        if (!portName.equals("usb") && !portName.equals("bluetooth")) {
            portName = "spi";
        }
        return portName;
    }

    public static DelayedTask getPendingTask() {
        if (!ConexaoDLL.isConnected()) {
            return null;
        }
        return pendingTask;
    }

    private static void setPendingTask(DelayedTask task) {
        pendingTask = task;
    }

    private void setDevice(Device device) {
        this.device = device;
    }

    int open(Context context, String portName)
    {
        if (getPrinterDevice() != null) {
            return -6;
        }
        if (BaseChannel.getState() != 0) {
            return -172;
        }
        if (context == null) {
            return -173;
        }

        setDevice(Device.getInstance(context));
        if (getPrinterDevice() == null) {
            return -173;
        }

        String type = normalizeType(portName);

        if (type.equals("usb"))
        {
            getPrinterDevice().reset();
            getPrinterDevice().setPortType(Device.PortType.USB);
        }
        else if (type.equals("bluetooth"))
        {
            getPrinterDevice().setPortType(Device.PortType.SPI);
        }
        else
        {
            getPrinterDevice().setPortType(Device.PortType.SPI);
        }

        BaseChannel.setLinkType(7);

        // After a short delay, reopen the device in USB mode
        setPendingTask(new DelayedTask()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e)
                {
                }
                UsbSpiConnector.this.setDevice(Device.getInstance(context));
                UsbSpiConnector.this.getPrinterDevice().reset();
                UsbSpiConnector.this.getPrinterDevice().setPortType(Device.PortType.USB);
            }
        });
        return 0;
    }

    int write(byte[] data)
    {
        int len = data == null ? -1 : data.length;

        if (getPrinterDevice() == null) {
            return -4;
        }

        if (data == null) {
            return -175;
        }

        // Bytes are sent before the length check, so an empty array is sent and then reported as
        // -176, while 8 bytes return 8.
        getPrinterDevice().send(data);

        if (len <= 0) {
            return -176;
        }
        return len;
    }

    public Device getPrinterDevice() {
        return device;
    }

    public interface DelayedTask
    {
        void run();
    }
}
