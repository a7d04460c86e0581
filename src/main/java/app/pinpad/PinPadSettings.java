package app.pinpad;

/**
 * As configuracoes que o chamador entrega aos drivers: endereco, prefixo do nome e tipo do
 * dispositivo, e o aviso de status.
 */
public class PinPadSettings {
    private final String deviceAddress;
    private final String deviceNamePrefix;
    private final int deviceType;

    public PinPadSettings(String deviceAddress, String deviceNamePrefix, int deviceType) {
        this.deviceAddress = deviceAddress;
        this.deviceNamePrefix = deviceNamePrefix;
        this.deviceType = deviceType;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceNamePrefix() {
        return deviceNamePrefix;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Status do dispositivo (1 ligando o Bluetooth, 2 ligado, 7 desconectado); o chamador
     * sobrescreve para recebe-lo.
     */
    public void notifyStatus(int status) {
        PinPadLog.log("PPStatus", "Status " + status);
    }
}
