/*
 * Opens a TCP socket, sends raw bytes and reads framed replies, running each blocking step in a
 * worker Runnable that the caller waits on. The socket sits in a static slot picked by
 * BaseChannel's TCP index. connect fills that slot and stores link kind 10, host and port, while
 * close moves the index past it. send and receive therefore work only between connect and close,
 * and otherwise return -4. receive reads until no more bytes follow, decodes each chunk into
 * packets with PacketCodec, re-encodes them as one array and stores it with
 * BaseChannel.setResponse.
 */
package com.altania.e1.Comunicacao;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import codec.PacketCodec;
import comando.MontadorComando;

abstract class TcpChannel extends BaseChannel
{
    /**
     * There is one slot per connection. close advances the shared index instead of reusing the
     * slot, so after 1000 connect/close cycles connect returns -171.
     */
    private static Socket[] sockets = new Socket[1000];

    static int connect(final String host, final int port)
    {
        // Order of refusals: an exhausted index gives -171, a used slot gives -6, and a non-zero
        // shared channel state gives -172.
        if (BaseChannel.getTcpIndex() >= 1000) {
            return -171;
        }
        if (getSocket(BaseChannel.getTcpIndex()) != null) {
            return -6;
        }
        if (BaseChannel.getState() != 0) {
            return -172;
        }

        class TcpConnector implements Runnable
        {
            private Socket socket = null;
            private int error = 0;

            TcpConnector() {}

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
                    this.socket = new Socket(host, port);
                    // This 3000 ms timeout holds only until the first receive, which replaces it.
                    this.socket.setSoTimeout(3000);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.error = 1;
                }
            }
        }

        TcpConnector connector = new TcpConnector();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try
        {
            // Android refuses socket I/O on the main thread, so the connect runs on a worker and
            // get() blocks the caller until it ends. Unchecked failures, such as a port outside 0
            // to 65535, surface as ExecutionException and -178.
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
        if ((socket == null) || (connector.getError() == 1)) {
            return -173;
        }

        setSocket(BaseChannel.getTcpIndex(), connector.getSocket());

        BaseChannel.setLinkType(10);
        BaseChannel.setHost(host);
        BaseChannel.setPort(port);

        return 0;
    }

    static int send(final byte[] data)
    {
        if (getSocket(BaseChannel.getTcpIndex()) == null) {
            return -4;
        }

        class TcpWriter implements Runnable
        {
            private DataOutputStream stream = null;
            private int written = 0;
            private int error = 0;

            TcpWriter() {}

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
                    // size() counts only bytes written through this fresh stream, so a 20-byte
                    // array returns 20. Null data throws NullPointerException inside run and ends
                    // as -175.
                    this.stream = new DataOutputStream(TcpChannel.getSocket(BaseChannel.getTcpIndex()).getOutputStream());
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

        TcpWriter writer = new TcpWriter();

        Thread thread = new Thread(writer);
        thread.start();
        try
        {
            // join(0) means no time limit, so send returns only after the write finishes or fails.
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
        if (getSocket(BaseChannel.getTcpIndex()) == null) {
            return -4;
        }
        try
        {
            // A successful close keeps the socket in its slot and only a thrown IOException
            // empties it; the index moves on in both cases.
            getSocket(BaseChannel.getTcpIndex()).close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setSocket(BaseChannel.getTcpIndex(), null);
        }
        BaseChannel.setTcpIndex(BaseChannel.getTcpIndex() + 1);
        return 0;
    }

    private static Socket getSocket(int index) {
        return sockets[index];
    }

    static int receive()
    {
        if (getSocket(BaseChannel.getTcpIndex()) == null) {
            return -4;
        }

        class TcpReader implements Runnable
        {
            private byte[] data = null;
            private int bytesRead = 0;
            // 1 = read error, 2 = read timed out
            private int status = 0;

            TcpReader() {}

            public int getStatus()
            {
                return this.status;
            }

            public int getBytesRead()
            {
                return this.bytesRead;
            }

            public byte[] getData()
            {
                return this.data;
            }

            @Override
            public void run()
            {
                try
                {
                    // The timeout from MontadorComando replaces the connect-time one for this read
                    // and every later read, and a value of 0 makes reads wait forever. If setting
                    // it fails, status is already 1 and the reply ends as -177 even when the reads
                    // below succeed.
                    TcpChannel.getSocket(BaseChannel.getTcpIndex()).setSoTimeout(MontadorComando.getTimeout());
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                    this.status = 1;
                }
                try
                {
                    DataInputStream stream = new DataInputStream(TcpChannel.getSocket(BaseChannel.getTcpIndex()).getInputStream());
                    ArrayList packetList = new ArrayList<>();
                    // Each read fills at most 1 MiB. The buffer is zeroed first, and only the
                    // countRead bytes are copied out for decoding.
                    byte[] buf = new byte[1048576];

                    do
                    {
                        Arrays.fill(buf, (byte)0);
                        int countRead = stream.read(buf);
                        this.bytesRead += countRead;

                        // At end of stream countRead is -1, so copyOf throws and the generic catch
                        // turns it into status 1 and -177.
                        packetList.addAll(PacketCodec.decode(false, Arrays.copyOf(buf, countRead)));
                        try
                        {
                            // The 100 ms pause lets more bytes arrive, so a reply split across
                            // segments is gathered as long as available() reports more after each
                            // gap.
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            this.status = 1;
                        }
                    } while (stream.available() > 0);
                    // All packets decoded from every chunk are encoded back into a single array:
                    // two chunks holding one and two packets give one array of three.
                    this.data = PacketCodec.encode(false, packetList);
                }
                catch (SocketTimeoutException e)
                {
                    e.printStackTrace();
                    this.status = 2;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    this.status = 1;
                }
            }
        }

        TcpReader reader = new TcpReader();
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
        // A read timeout gives -81 like an empty read, and the stored response is left unchanged.
        if ((reader.getStatus() == 2) || (reader.getBytesRead() == 0)) {
            return -81;
        }

        BaseChannel.setResponse(reader.getData());
        return 0;
    }

    private static void setSocket(int index, Socket socket) {
        sockets[index] = socket;
    }
}
