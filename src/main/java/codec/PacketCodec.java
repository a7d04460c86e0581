package codec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pacotes de uma resposta. Sem enquadramento (framed false) cada trecho lido é um pacote; com
 * enquadramento cada pacote vem precedido do seu tamanho em 2 bytes (big-endian).
 */
public class PacketCodec {
    public static List<byte[]> decode(boolean framed, byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        if (!framed) {
            packets.add(data);
            return packets;
        }
        for (int i = 0; i + 2 <= data.length; ) {
            int length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            packets.add(Arrays.copyOfRange(data, i + 2, Math.min(data.length, i + 2 + length)));
            i += 2 + length;
        }
        return packets;
    }

    public static byte[] encode(boolean framed, List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            if (framed) {
                out.write(packet.length >> 8);
                out.write(packet.length);
            }
            out.writeBytes(packet);
        }
        return out.toByteArray();
    }
}
