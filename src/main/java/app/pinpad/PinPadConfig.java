package app.pinpad;

/**
 * Configuracao entregue aos drivers pelo chamador.
 */
public class PinPadConfig {
}
