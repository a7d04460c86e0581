/*
 * Stores a certificate path and password chosen by option name; setOption returns -1 for a null
 * option and 0 for any other name, known or not.
 */
package app.pinpad;

class CertificateConfig {
    private String certificatePath = "certificado.pfx";
    private String certificatePassword = "";

    public int setOption(String option, Object value) {
        if (option != null) {
            // An empty value keeps the current path, but an empty password is still stored.
            if (option.equals("CaminhoCertificado") && value.toString().length() > 0) {
                certificatePath = value.toString();
            }

            if (option.equals("SenhaCertificado")) {
                certificatePassword = value.toString();
            }

            return 0;
        }

        return -1;
    }
}
