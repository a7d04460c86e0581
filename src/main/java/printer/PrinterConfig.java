package printer;

import com.altania.e1.Comunicacao.BaseChannel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Default settings for a printer session, fixed at construction.
 */
public class PrinterConfig {
    /**
     * The version.
     */
    private final String version;

    /**
     * The buffer size.
     */
    private final int bufferSize;

    /**
     * The line count.
     */
    private int lineCount;

    /**
     * The lines.
     */
    private String[] lines;

    /**
     * The line index.
     */
    private int lineIndex;

    /**
     * The max width.
     */
    private int maxWidth;

    /**
     * The max height.
     */
    private int maxHeight;

    /**
     * The alignment.
     */
    private int alignment;

    /**
     * The font size.
     */
    private int fontSize;

    /**
     * The density.
     */
    private int density;

    /**
     * The speed.
     */
    private int speed;

    /**
     * The offset.
     */
    private int offset;

    /**
     * The copies.
     */
    private int copies;

    /**
     * The line spacing.
     */
    private int lineSpacing;

    /**
     * The char spacing.
     */
    private int charSpacing;

    /**
     * The timeout.
     */
    private int timeout;

    /**
     * The rotation.
     */
    private int rotation;

    /**
     * The mode.
     */
    private int mode;

    /**
     * The enabled.
     */
    private int enabled;

    /**
     * The status.
     */
    private int status;

    /**
     * The connection.
     */
    private BaseChannel connection;

    /**
     * The last error.
     */
    private int lastError;

    /**
     * The charset.
     */
    private Charset charset;

    /**
     * Instantiates a new printer config.
     */
    public PrinterConfig() {
        this.version = "02.21.00";

        this.bufferSize = 100;

        this.lineCount = 0;

        // The line buffer holds at most bufferSize (100) entries.
        this.lines = new String[this.bufferSize];

        this.lineIndex = 0;

        this.maxWidth = 250;

        this.maxHeight = 220;

        this.alignment = 0;

        this.fontSize = 0;

        this.density = 0;

        this.speed = 0;

        this.offset = 0;

        this.copies = 2;

        this.lineSpacing = 1;

        this.charSpacing = 1;

        this.timeout = 9;

        this.rotation = 1;

        this.mode = 1;

        this.enabled = 1;

        this.status = 0;

        this.connection = new BaseChannel();

        // -9999 is the same value the printer classes return on failure, so a fresh config reports
        // that state until something overwrites it.
        this.lastError = -9999;

        // Text defaults to ISO-8859-1.
        this.charset = StandardCharsets.ISO_8859_1;

    }

    public String getVersion() {
        return version;
    }
}
