package util;

/**
 * Funções de texto dos pacotes de comando.
 */
public class PacketCodec {
    /** Os primeiros length caracteres do texto. */
    public static String truncar(String text, int length) {
        return text.substring(0, length);
    }
}
