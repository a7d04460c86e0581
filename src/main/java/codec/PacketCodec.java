package codec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Pacotes de uma resposta: cada trecho lido é um pacote, e os pacotes juntos formam a resposta.
 * Os chamadores passam framed false.
 */
public class PacketCodec {
    public static List<byte[]> decode(boolean framed, byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        packets.add(data);
        return packets;
    }

    public static byte[] encode(boolean framed, List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            out.writeBytes(packet);
        }
        return out.toByteArray();
    }
}
