package app.pinpad;

/**
 * O driver de pinpad que a biblioteca TEF usa: transporte (Bluetooth, USB) ou protocolo
 * executado localmente. Todos respondem as mesmas chamadas.
 */
public interface Driver {
    /** Nivel de suporte do driver a especificacao ABECS. */
    enum SecurityLevel {
        ABECS_SUPPORT_0_NONE,
        ABECS_SUPPORT_1_BASIC,
        ABECS_SUPPORT_2_ENCRYPTED
    }

    final class SecurityConfig {
        public final SecurityLevel level;
        public final boolean required;

        public SecurityConfig(SecurityLevel level, boolean required) {
            this.level = level;
            this.required = required;
        }
    }

    boolean start();

    int write(byte[] data);

    PinPadResponse readResponse(int timeout);

    PinPadResponse readAck(int timeout);

    PinPadResponse readSyn(int timeout);

    void flush();

    void finish();

    SecurityConfig getSecurityConfig();

    default String getName() {
        return null;
    }

    default void setName(String name) {
    }

    /** Only drivers bound to a device keep a value for it. */
    default String getSavedValue() {
        return null;
    }

    default void saveValue(String data) {
    }
}
