/*
 * Maps the numeric return codes of the ABECS specification to named constants and back. Each
 * constant stores its code; getCode reads it, and fromCode searches the constants for a match. The
 * numbering has gaps (3, 9, 14 and 19 are among the undefined codes), so not every integer in the
 * range maps to a constant.
 */
package app.pinpad;

/**
 * Codigos de retorno da especificacao ABECS.
 */
public enum PinPadErrors {
    ST_OK(0),
    PP_PROCESSING(1),
    PP_NOTIFY(2),
    PP_F1(4),
    PP_F2(5),
    PP_F3(6),
    PP_F4(7),
    PP_BACKSP(8),
    PP_INVCALL(10),
    PP_INVPARM(11),
    PP_TIMEOUT(12),
    PP_CANCEL(13),
    PP_NOTOPEN(15),
    PP_EXECERR(16),
    PP_INVMODEL(17),
    PP_NOFUNC(18),
    PP_TABEXP(20),
    PP_TABERR(21),
    PP_NOAPPLIC(22),
    PP_PORTERR(30),
    PP_COMMERR(31),
    PP_UNKNOWNSTAT(32),
    PP_RSPERR(33),
    PP_COMMTOUT(34),
    PP_INTERR(40),
    PP_MCDATAERR(41),
    PP_ERRPIN(42),
    PP_NOCARD(43),
    PP_PINBUSY(44),
    PP_SAMERR(50),
    PP_NOSAM(51),
    PP_SAMINV(52),
    PP_DUMBCARD(60),
    PP_ERRCARD(61),
    PP_CARDINV(62),
    PP_CARDBLOCKED(63),
    PP_CARDNAUTH(64),
    PP_CARDEXPIRED(65),
    PP_CARDERRSTRUCT(66),
    PP_CARDINVALIDAT(67),
    PP_CARDPROBLEMS(68),
    PP_CARDINVDATA(69),
    PP_CARDAPPNAV(70),
    PP_CARDAPPNAUT(71),
    PP_NOBALANCE(72),
    PP_LIMITEXC(73),
    PP_CARDNOTEFFECT(74),
    PP_VCINVCURR(75),
    PP_ERRFALLBACK(76);

    private final int code;

    PinPadErrors(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order, so fromCode(12) returns PP_TIMEOUT, while fromCode(3)
     * matches nothing and ends in the exception below.
     */
    public static PinPadErrors fromCode(int code) {
        for (PinPadErrors error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        throw new IllegalArgumentException("Codigo ABECS desconhecido: " + code);
    }
}
