/*
 * Opens a TCP socket to a host and port, then sends and reads raw bytes on it, each step running
 * in a worker Runnable that the calling thread waits on. The socket lives in a static slot chosen
 * by BaseChannel's net index. connect fills that slot, send and receive use it, and close moves
 * the index past it. A successful connect also records link kind 3, host and port in BaseChannel.
 * The calls must follow the order connect, then send and receive, then close, because send,
 * receive and close return -4 when the current slot is empty. Received bytes go to
 * BaseChannel.setResponse rather than the return value.
 */
package com.altania.e1.Comunicacao;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class NetChannel extends BaseChannel
{
    /**
     * This works like TcpChannel but has its own slots and index (getNetIndex) and sets channel
     * kind 3. close advances the index, so 1000 cycles exhaust the slots.
     */
    private static Socket[] sockets = new Socket[1000];

    /**
     * Checks run in order: an index past the last slot gives -171, a filled slot gives -6, and a
     * non-zero channel state gives -172.
     */
    static int connect(final String ipAddress, final int port)
    {
        if (BaseChannel.getNetIndex() >= 1000) {
            return -171;
        }
        if (getSocket(BaseChannel.getNetIndex()) != null) {
            return -6;
        }
        if (BaseChannel.getState() != 0) {
            return -172;
        }

        class NetConnector implements Runnable
        {
            private Socket socket = null;
            private int error = 0;

            public NetConnector() {}

            public int getError()
            {
                return this.error;
            }

            public Socket getSocket()
            {
                return this.socket;
            }

            @Override
            public void run()
            {
                try
                {
                    // The 2000 ms read timeout set here applies to every later receive on this
                    // socket, and a read that times out throws and ends as -177.
                    this.socket = new Socket(ipAddress, port);
                    this.socket.setSoTimeout(2000);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.error = 1;
                }
            }
        }

        NetConnector connector = new NetConnector();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try
        {
            // Android refuses socket I/O on the main thread, so the work runs on a worker while
            // get() still blocks the caller. IOException is caught inside run, so -178 comes only
            // from unchecked errors, such as a port outside 0 to 65535.
            worker.submit(connector).get();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
            return -178;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return -179;
        }
        finally
        {
            worker.shutdown();
        }

        Socket socket = connector.getSocket();
        // A failed connect leaves the slot empty, so the same index can be tried again.
        if ((socket == null) || (connector.getError() == 1)) {
            return -173;
        }

        setSocket(BaseChannel.getNetIndex(), connector.getSocket());

        BaseChannel.setLinkType(3);
        BaseChannel.setHost(ipAddress);
        BaseChannel.setPort(port);

        return 0;
    }

    static int send(byte[] data)
    {
        if (getSocket(BaseChannel.getNetIndex()) == null) {
            return -4;
        }

        class NetWriter implements Runnable
        {
            private DataOutputStream stream = null;
            private int written = 0;
            private int error = 0;

            public NetWriter() {}

            public int getError()
            {
                return this.error;
            }

            public int getWritten()
            {
                return this.written;
            }

            @Override
            public void run()
            {
                try
                {
                    // A new DataOutputStream is made for each send, so size() counts only this
                    // call's bytes, and sending 12 bytes yields 12. A null data array throws
                    // NullPointerException here and ends as -175.
                    this.stream = new DataOutputStream(NetChannel.getSocket(BaseChannel.getNetIndex()).getOutputStream());
                    this.stream.write(data, 0, data.length);
                    this.stream.flush();
                    this.written = this.stream.size();
                }
                catch (IOException | NullPointerException e)
                {
                    e.printStackTrace();
                    this.error = 1;
                }
            }
        }

        NetWriter writer = new NetWriter();

        Thread thread = new Thread(writer);
        thread.start();
        try
        {
            // join(0) waits with no time limit, so send blocks until the write returns.
            thread.join(0L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return -179;
        }

        if (writer.getError() == 1) {
            return -175;
        }
        int written = writer.getWritten();
        if (written <= 0) {
            return -176;
        }
        return written;
    }

    static int close()
    {
        if (getSocket(BaseChannel.getNetIndex()) == null) {
            return -4;
        }
        try
        {
            // The slot is cleared only when close throws. After a normal close the closed socket
            // stays in its slot, which the index advance leaves behind.
            getSocket(BaseChannel.getNetIndex()).close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setSocket(BaseChannel.getNetIndex(), null);
        }
        BaseChannel.setNetIndex(BaseChannel.getNetIndex() + 1);
        return 0;
    }

    private static Socket getSocket(int index) {
        return sockets[index];
    }

    static int receive()
    {
        if (getSocket(BaseChannel.getNetIndex()) == null) {
            return -4;
        }

        class NetReader implements Runnable
        {
            private DataInputStream stream = null;
            private byte[] buffer;
            private byte[] data;
            private int status = 0;

            public NetReader() {}

            public byte[] getData()
            {
                return this.data;
            }

            public int getStatus()
            {
                return this.status;
            }

            @Override
            public void run()
            {
                try
                {
                    this.stream = new DataInputStream(NetChannel.getSocket(BaseChannel.getNetIndex()).getInputStream());
                    this.buffer = new byte[1024];
                    // A single read takes at most 1024 bytes, and anything beyond that stays in
                    // the stream for the next receive.
                    int readBytes = this.stream.read(this.buffer);

                    // At end of stream read returns -1 and this allocation throws an unchecked
                    // exception, which get() reports as -178.
                    this.data = new byte[readBytes];
                    System.arraycopy(this.buffer, 0, this.data, 0, readBytes);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.status = 1;
                }
            }
        }

        NetReader reader = new NetReader();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try
        {
            worker.submit(reader).get();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
            return -178;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return -179;
        }
        finally
        {
            worker.shutdown();
        }

        if (reader.getStatus() == 1) {
            return -177;
        }
        if ((reader.getData() == null) || (reader.getData().length == 0)) {
            return -81;
        }

        BaseChannel.setResponse(reader.getData());
        return 0;
    }

    private static void setSocket(int index, Socket socket) {
        sockets[index] = socket;
    }
}
