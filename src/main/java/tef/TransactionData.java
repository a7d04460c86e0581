/*
 * Holds the values of one TEF transaction as plain mutable fields with getters and setters. The
 * configuration group (ip, storeId, terminalId, additionalParams) mirrors the arguments of
 * TefSession.configure. The function-start group (value, coupon, fiscal date, time, operator,
 * restriction) mirrors those of startTransaction, in the same order. No setter checks its input,
 * so every string stays null until set.
 */
package tef;

/**
 * Os dados de uma transação TEF: os da configuração e os do início da função.
 */
public class TransactionData {
    // Configuração
    private String ip;
    private String storeId;
    private String terminalId;
    /**
     * Neither TefSession method takes this value as an argument; it is 0 until set.
     */
    private int reserved;
    private String additionalParams;

    // Início da função
    private String value;
    /**
     * Like the other function-start values, the coupon number is kept as text exactly as given,
     * with no format or length check.
     */
    private String couponNumber;
    /**
     * The fiscal date and the time are plain strings; no format is enforced here.
     */
    private String fiscalDate;
    private String time;
    private String operator;
    private String restriction;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public void setCouponNumber(String couponNumber) {
        this.couponNumber = couponNumber;
    }

    public String getFiscalDate() {
        return fiscalDate;
    }

    public void setFiscalDate(String fiscalDate) {
        this.fiscalDate = fiscalDate;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRestriction() {
        return restriction;
    }

    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }
}
