/*
 * Thin Java front end to the native clisitef library, loaded when the class initializes. Every
 * native method takes no parameters, so each public wrapper first stores its arguments in fields
 * and then calls the matching native method, returning that method's int result. The status
 * values, the operation and the pinpad command and port are static, so all instances share them. A
 * typical sequence is configureInteractive, then startFunction, then repeated continueFunction
 * calls, with getBuffer and setBuffer moving data between calls.
 */
package br.com.jaldazo.sitef;

public class JCliSiTefI
{
    /**
     * Runs once when the class initializes, before any native method can be used; if the library
     * cannot be found, the class fails to load with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("clisitef");
    }

    public String getBuffer()
    {
        return buffer;
    }

    public int getNextCommand()
    {
        return nextCommand;
    }

    public String getPinPadData()
    {
        return pinPadData;
    }

    public int getPinPadPort()
    {
        return pinPadPort;
    }
    /**
     * The value is static, so this reports the latest status from any instance; startFunction sets
     * it to 0 before each native start.
     */
    public int getPrimaryStatus()
    {
        return primaryStatus;
    }

    public int getSecondaryStatus()
    {
        return secondaryStatus;
    }

    /**
     * Both values must be stored before the native call, because the call itself takes no
     * arguments.
     */
    public void configureFeatures(int pIntFeatureA, int pIntFeatureB)
    {
        featureA = pIntFeatureA;
        featureB = pIntFeatureB;
        _configAndroidPinPadFeatures();
    }

    /**
     * Also writes type, which startFunction overwrites, so the later of the two calls decides
     * which value is held.
     */
    public int configureInteractive (String pStrIp,
                                     String pStrStoreId,
                                     String pStrTerminalId,
                                     String pStrType)
    {
        ip = pStrIp;
        storeId = pStrStoreId;
        terminalId = pStrTerminalId;
        type = pStrType;
        return _ConfiguraIntSiTefInterativoEx();
    }

    /**
     * Reuses the buffer and nextCommand fields as they stand, so setBuffer and setNextCommand must
     * be called before this if the exchange needs new values.
     */
    public int continueFunction()
    {
        return _ContinuaFuncaoSiTefInterativo();
    }

    /**
     * Same field setup as pinPadInteractive; the only difference is which native method runs.
     */
    public int pinPadBtExecute(int pIntCommand, String pStrPinPadArguments)
    {
        pinPadCommand = pIntCommand;
        pinPadData = pStrPinPadArguments;
        return _PinPadBTExecuta();
    }

    public int pinPadInteractive(int pIntCommand, String pStrPinPadArguments)
    {
        pinPadCommand = pIntCommand;
        pinPadData = pStrPinPadArguments;
        return _PinPadInterativo();
    }

    /**
     * The key is stored only so the parameterless native call that follows can act on it.
     */
    public void setSimulateKey(int pIntKey)
    {
        simulateKey = pIntKey;
        _setAndroidSimulatesGetKey();
    }

    public void setBuffer(String pStrBuffer)
    {
        buffer = pStrBuffer;
    }

    public void setNextCommand(int pIntCommand)
    {
        nextCommand = pIntCommand;
    }

    public void setPinPadData(String pStrData)
    {
        pinPadData = pStrData;
    }

    public void setPinPadPort(int pIntPort)
    {
        pinPadPort = pIntPort;
    }
    //
    // SiTef Trace
    //

    public void setTraceData(String pStrTraceFileName, String pStrSupportFileName, String pStrRequestFileName)
    {
        // Clears the trace status, buffer and length before _GeraTrace, so a call never begins
        // with leftovers from an earlier trace.
        traceFileName = pStrTraceFileName;
        traceLogFileName = pStrSupportFileName;
        traceTmpFileName = pStrRequestFileName;
        traceStatus = 0;
        traceBuffer = null;
        traceBufferLength = 0;
        _GeraTrace();
    }

    /**
     * Stores all inputs, sets all four status fields to 0, then starts the native function and
     * returns its code.
     */
    public int startFunction (int pIntOperation,
                              String pStrCoupon,
                              String pStrDate,
                              String pStrTime,
                              String pStrOperator,
                              String pStrParamAdic,
                              String pStrType)
    {
        // Written through the class name because operation is static and shared by every instance.
        JCliSiTefI.operation = pIntOperation;
        coupon = pStrCoupon;
        date = pStrDate;
        time = pStrTime;
        operator = pStrOperator;
        paramAdic = pStrParamAdic;
        type = pStrType;
        // The statuses are reset here so that values from an earlier transaction are not read as
        // results of this one.
        primaryStatus = 0;
        secondaryStatus = 0;
        additionalStatusOne = 0;
        additionalStatusTwo = 0;
        return _IniciaFuncaoSiTefInterativo();
    }

    private String pinPadData = "";
    // Interactive exchange: read and written by the native side
    private String buffer = "";
    private int nextCommand;
    private int simulateKey;

    // Trace
    private String traceFileName;
    private String traceLogFileName;
    private String traceTmpFileName;
    private int traceStatus;
    private byte[] traceBuffer;
    private int traceBufferLength;

    // Pinpad
    private static int pinPadCommand;
    /**
     * Static like pinPadCommand, so setPinPadPort on one instance changes the port that every
     * instance reports.
     */
    private static int pinPadPort;

    // Features
    private int featureA;
    private int featureB;

    // Start Function
    private static int operation;
    private String coupon;
    private String date;
    private String time;
    private String operator;
    private String paramAdic;
    // Also set by configureInteractive
    private String type;

    // Configure
    private String ip;
    private String storeId;
    private String terminalId;

    // Status
    private static int primaryStatus;
    private static int secondaryStatus;
    private static short additionalStatusOne;
    private static short additionalStatusTwo;

    /**
     * The two pinpad entry points share pinPadCommand and pinPadData, which the Java wrappers fill
     * before each call.
     */
    private native int _PinPadBTExecuta();
    private native int _PinPadInterativo();
    private native int _setAndroidSimulatesGetKey();
    private native int _configAndroidPinPadFeatures();

    // SiTefInterativo
    private native int _ConfiguraIntSiTefInterativoEx();
    private native int _IniciaFuncaoSiTefInterativo();
    private native int _ContinuaFuncaoSiTefInterativo();

    // Trace
    private native int _GeraTrace();
}
