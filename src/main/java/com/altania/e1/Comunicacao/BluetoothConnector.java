/*
 * Holds at most one Bluetooth session per instance and writes raw bytes through it. connect opens
 * the session on the application context, starts it and sets BaseChannel link kind 6. Any later
 * session event clears the session, so write then returns -4.
 */
package com.altania.e1.Comunicacao;

import android.app.Activity;

import bluetooth.BluetoothSession;

public final class BluetoothConnector {
    private BluetoothSession link = null;

    private void setLink(BluetoothSession link) {
        this.link = link;
    }

    int connect(final Activity activity)
    {
        // A held session gives -6 and a non-zero shared channel state gives -172, checked in that
        // order.
        if (getLink() != null) {
            return -6;
        }
        if (BaseChannel.getState() != 0) {
            return -172;
        }
        setLink(new BluetoothSession(activity, new BluetoothSession.SessionListener()
        {
            @Override
            public void onEvent()
            {
                // Any session event disconnects and drops the session, so write reports that no
                // link is open.
                BluetoothConnector.this.link.disconnect();
                BluetoothConnector.this.setLink(null);
            }
        }));

        int result = 1;
        if (getLink().open(activity.getApplicationContext()))
        {
            getLink().start();
            result = 0;
        }
        if (result == 0)
        {
            BaseChannel.setLinkType(6);
            return 0;
        }
        // Dropping the failed session keeps the next connect from stopping at -6.
        setLink(null);
        return -173;
    }

    int write(byte[] data)
    {
        int len = data == null ? 0 : data.length;
        if (getLink() == null) {
            return -4;
        }
        if (data == null) {
            return -175;
        }
        // Bytes go to the session before the length check, so an empty array is still written and
        // reports -176, while 5 bytes return 5.
        getLink().write(data);
        if (len <= 0) {
            return -176;
        }
        return len;
    }

    public BluetoothSession getLink() {
        return link;
    }
}
