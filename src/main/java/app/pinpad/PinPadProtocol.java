/*
 * Declares the ABECS pinpad operations as calls that each return an int. Text results are appended
 * to the StringBuffer arguments. Operations that keep running, such as getCard, getPin,
 * checkEvent, removeCard and goOnChip, return before they finish, so the matching getCardResult,
 * getPinResult, getCheckEventResult, getRemoveCardResult or getGoOnChipResponse call must come
 * after the start call.
 */
package app.pinpad;

/**
 * As operacoes do pinpad no protocolo ABECS, como o driver de comandos as chama. As que seguem
 * em andamento (cartao, PIN, eventos, chip) devolvem o resultado depois, pelas get...Result.
 */
interface PinPadProtocol {
    int abort();

    int changeParameter(String parameter);

    int checkEvent(String options);

    int chipDirect(String data);

    int close(String options);

    int defineWKPAN(String input, StringBuffer saida);

    int display(String message);

    int displayEx(String message);

    int encryptBuffer(String input, StringBuffer bufferAdicionais);

    int finishChip(String message, String script, StringBuffer bufferAdicionais);

    int genericCmd(String command);

    /**
     * Starts the card read; resumeGetCard continues it, and getCardResult later collects the card
     * data into its two buffers.
     */
    int getCard(String options);

    int getCardResult(StringBuffer bufferResultado, StringBuffer bufferAdicionais);

    int getCardStatus(StringBuffer bufferResultado, StringBuffer bufferAdicionais);

    int getCheckEventResult(StringBuffer bufferAdicionais);

    int getChipResult(StringBuffer bufferAdicionais);

    int getDukpt(String option, StringBuffer saida);

    int getGenericResponse(StringBuffer bufferResult, StringBuffer bufferAdicionais);

    int getGoOnChipResponse(StringBuffer bufferResult, StringBuffer bufferAdicionais);

    int getInfo(String index, StringBuffer saida);

    int getKey();

    int getKeyResult();

    int getPin(String options);

    int getPinResult(StringBuffer bufferResultado, StringBuffer bufferAdicionais);

    int getRemoveCardResult(StringBuffer bufferAdicionais);

    int getTimeStamp(String options, StringBuffer bufferAdicionais);

    int goOnChip(String message1, String message2, String script);

    int open();

    int removeCard(String options);

    int resumeGetCard();

    int tableLoadEnd();

    /**
     * The table load calls are named as begin, record and end steps: tableLoadInit, then
     * tableLoadRecord for each record, then tableLoadEnd.
     */
    int tableLoadInit(String table);

    int tableLoadRecord(String record);
}
