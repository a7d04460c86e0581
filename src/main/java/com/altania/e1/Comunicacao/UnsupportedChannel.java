package com.altania.e1.Comunicacao;

abstract class UnsupportedChannel extends BaseChannel
{
    /**
     * Every operation reports -9999. connect first returns -172 while a link is open.
     */
    static int connect(String ipAddress, String port, int kind)
    {
        if (BaseChannel.getState() != 0) {
            return -172;
        }
        return -9999;
    }

    static int send(byte[] data)
    {
        return -9999;
    }

    static int query()
    {
        return -9999;
    }

    static int close()
    {
        return -9999;
    }
}
