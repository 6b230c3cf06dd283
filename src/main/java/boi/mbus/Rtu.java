package boi.mbus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syterex.bt.api.BoiBluetooth;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Modbus RTU master over a BoiBluetooth link. Each request runs in a Back_* thread object, either
 * inline in the plain methods or started in the _Async ones. Results go to the RtuListener
 * callbacks together with the caller's flag string.
 */
public class Rtu {
    private static final String ckTitle = "KOYSystem.";
    private Vector repository=new Vector();
    private String iv_IP;
    private int iv_Port;
    private boolean iv_Connected;
    private int iv_State=0;
    private int[] value;
    private String m_strTitle="";
    private int m_intTimeout=5;

    /**
     * ReadFail and Err equal the codes 3 and 4 that are passed to the fail listeners. Code 1, no
     * reply in time, has no constant.
     */
    public static final int Action=0;//動作中
    public static final int ReadFail =3;//讀取失敗
    public static final int Err =4;//發生例外
    public BoiBluetooth Bluetooth;

    public Rtu(Context context){
        // RtuHandler is assigned in a field initializer, so it is already set when the constructor
        // body runs. A Handler built without arguments binds to the Looper of the constructing
        // thread, so Rtu must be created on a thread that has one.
        Bluetooth=new BoiBluetooth(context,RtuHandler);
        if(!Bluetooth.isEnabled())Bluetooth.setBluetoothOn();
    }

    public Rtu(Context context, String Title) {
        m_strTitle=Title;
        Bluetooth=new BoiBluetooth(context,RtuHandler);
        if(!Bluetooth.isEnabled())Bluetooth.setBluetoothOn();
    }


    boolean isConnecting=false;
    // Connection state messages from BoiBluetooth: what=1, arg1 = new state
    private final Handler RtuHandler= new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 2:
                            isConnecting = true;
                            break;

                        case 4:
                            isConnecting=false;
                            notifyConnectComplete();
                            break;

                        case 3:
                            isConnecting=false;
                            notifyConnectFail();
                            break;
                        // A fall back to state 1 counts as a failed connection only while a
                        // connect is pending. Outside that case no listener is told.
                        case 1:
                            if(isConnecting) {
                                isConnecting = false;
                                notifyConnectFail();

                            }
                            break;
                    }
                    break;
            }
        }
    };

    enum PLCType{
        FBs;
    }

    public enum ErrorCode
    {
        Action, ReadFail, Err
    }

    public void addRtuListener(RtuListener dl) {
        repository.addElement(dl);
    }
    /**
     * Listeners are called in the order they were added, on whichever thread ran the exchange. A
     * listener added twice is called twice.
     */
    public void notifyReadComplete(int RawData[], String flag) {
        Enumeration enm=repository.elements();
        while(enm.hasMoreElements()) {
            RtuListener dl=((RtuListener)enm.nextElement());
            dl.ReadComplete(RawData, flag);
        }
    }
    public void notifyReadFail(int ErrorCode, String flag) {
        Enumeration enm=repository.elements();
        while(enm.hasMoreElements()) {
            RtuListener dl=((RtuListener)enm.nextElement());
            dl.ReadFail(ErrorCode,flag);
        }
    }
    public void notifyWriteComplete(int RawData[], String flag) {
        Enumeration enm=repository.elements();
        while(enm.hasMoreElements()) {
            RtuListener dl=((RtuListener)enm.nextElement());
            dl.WriteComplete(RawData, flag);
        }
    }
    public void notifyWriteFail(int ErrorCode, String flag) {
        Enumeration enm=repository.elements();
        while(enm.hasMoreElements()) {
            RtuListener dl=((RtuListener)enm.nextElement());
            dl.WriteFail(ErrorCode,flag);
        }
    }
    public void notifyConnectComplete() {
        Enumeration enm=repository.elements();
        while(enm.hasMoreElements()) {
            RtuListener dl=((RtuListener)enm.nextElement());
            dl.ConnectComplete();
        }
    }
    public void notifyConnectFail() {
        Enumeration enm=repository.elements();
        while(enm.hasMoreElements()) {
            RtuListener dl=((RtuListener)enm.nextElement());
            dl.ConnectFail();
        }
    }
    /**
     * Vector.remove drops only the first occurrence of the listener.
     */
    public void removeRtuListener(RtuListener dl) {
        repository.remove(dl);
    }

    public final String getTitleName() {
        return m_strTitle;
    }

    public final void setTitleName(String Value) {
        m_strTitle = Value;
    }

    public final void Connect(String sMAC) {
            // Does nothing unless the title equals ckTitle exactly. The one-argument constructor
            // leaves the title empty, so setTitleName must be called before connecting.
            if (m_strTitle.equals(ckTitle)) {
                Bluetooth.connect(sMAC);
            }
    }

    /**
     * Maps BoiBluetooth states to 0, 1 or 2: state 4 gives 1, state 2 gives 2, and states 1 and 3
     * give 0. Any other state returns the last mapped value.
     */
    public final int State()
    {
        switch (Bluetooth.getState()){
            case 1:
                iv_State=0;
                break;
            case 2:
                iv_State=2;
                break;
            case 3:
                iv_State=0;
                break;
            case 4:
                iv_State=1;
                break;
        }
        return iv_State;
    }

    /**
     * Disconnects only from state 4. Anything thrown while closing is swallowed.
     */
    public final void close() {
        try {
            if (Bluetooth.getState()==4) {
                Bluetooth.disconnect();
            }
        } catch (Throwable e) {
        }
    }

    public final int getTimeout() {
        return m_intTimeout;
    }

    /**
     * The timeout is in seconds and is compared with the whole-second counter of vbNowTimer.
     */
    public final void setTimeout(int Value) {
        m_intTimeout = Value;
    }

    /**
     * iStart is a 1-based Modbus reference. Its range picks the function, and the offset sent is
     * iStart minus the base of that range. Example: 40010 reads holding registers from offset 9.
     * Values from 20001 to 30000 and anything outside the four ranges return false without
     * sending.
     */
    public final boolean Read(int iStart, int iLength, String Flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            functionReturnValue = true;
            if ((iStart >= 1) && (iStart <= 10000)) {
                this.Read_CoilStatus_Registers(iStart - 1, iLength, Flag, iSlaveAddress);
            } else if ((iStart >= 10001) && (iStart <= 20000)) {
                this.Read_InputStatus_Registers(iStart - 10001, iLength, Flag, iSlaveAddress);
            } else if ((iStart >= 30001) && (iStart <= 40000)) {
                this.Read_Input_Registers(iStart - 30001, iLength, Flag, iSlaveAddress);
            } else if ((iStart >= 40001) && (iStart <= 50000)) {
                this.Read_Holding_Registers(iStart - 40001, iLength, Flag, iSlaveAddress);
            } else {
                functionReturnValue = false;
            }
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Read_Async(int iStart, int iLength, String Flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            functionReturnValue = true;
            if ((iStart >= 1) && (iStart <= 10000)) {
                this.Read_CoilStatus_Registers_Async(iStart - 1, iLength, Flag, iSlaveAddress);
            } else if ((iStart >= 10001) && (iStart <= 20000)) {
                this.Read_InputStatus_Registers_Async(iStart - 10001, iLength, Flag, iSlaveAddress);
            } else if ((iStart >= 30001) && (iStart <= 40000)) {
                this.Read_Input_Registers_Async(iStart - 30001, iLength, Flag, iSlaveAddress);
            } else if ((iStart >= 40001) && (iStart <= 50000)) {
                this.Read_Holding_Registers_Async(iStart - 40001, iLength, Flag, iSlaveAddress);
            } else {
                functionReturnValue = false;
            }
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Read(String AddrName, int iLength, String Flag, int iSlaveAddress) {
        return Read(AddrName, iLength, Flag, iSlaveAddress, PLCType.FBs);
    }

    /**
     * Only FBs names are converted. For any other type iStart stays 0 and Read(int) returns false.
     * A name that fails to convert gives -1, which also returns false.
     */
    public final boolean Read(String AddrName, int iLength, String Flag, int iSlaveAddress, PLCType PLC) {
        int iStart = 0;
        boolean functionReturnValue = false;
        try {

            if (PLC == PLCType.FBs) {
                iStart = this.ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = this.Read(iStart, iLength, Flag, iSlaveAddress);
        } catch (Throwable e) {
        }
        return functionReturnValue;
    }

    public final boolean Read_Async(String AddrName, int iLength, String Flag, int iSlaveAddress) {
        return Read_Async(AddrName, iLength, Flag, iSlaveAddress, PLCType.FBs);
    }

    public final boolean Read_Async(String AddrName, int iLength, String Flag, int iSlaveAddress, PLCType PLC) {
        int iStart = 0;
        boolean functionReturnValue = false;
        try {
            if (PLC == PLCType.FBs) {
                iStart = this.ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = this.Read_Async(iStart, iLength, Flag, iSlaveAddress);
        } catch (Throwable e) {
        }
        return functionReturnValue;
    }

    /**
     * Only coils (1 to 10000) and holding registers (40001 to 50000) can be written. Other ranges
     * return false.
     */
    public final boolean Write(int iStart, int[] iVAL, String Flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            functionReturnValue = true;
            if ((iStart >= 1) && (iStart <= 10000)) {
                byte[] bVAL = new byte[iVAL.length];
                // Coil values are narrowed to bytes and then packed as bits, so each element is
                // expected to be 0 or 1.
                for (short i = 0; i < bVAL.length; i++) {
                    bVAL[i] = (byte) iVAL[i];
                }
                this.Write_Coli_Registers(iStart - 1, bVAL, Flag, iSlaveAddress);
            } else if ((iStart >= 40001) && (iStart <= 50000)) {
                this.Write_Holding_Registers(iStart - 40001, iVAL, Flag, iSlaveAddress);
            } else {
                functionReturnValue = false;
            }
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Write_Async(int iStart, int[] iVAL, String Flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            functionReturnValue = true;
            if ((iStart >= 1) && (iStart <= 10000)) {
                byte[] bVAL = new byte[iVAL.length];
                for (short i = 0; i < bVAL.length; i++) {
                    bVAL[i] = (byte) iVAL[i];
                }
                this.Write_Coli_Registers_Async(iStart - 1, bVAL, Flag, iSlaveAddress);
            } else if ((iStart >= 40001) && (iStart <= 50000)) {
                this.Write_Holding_Registers_Async(iStart - 40001, iVAL, Flag, iSlaveAddress);
            } else {
                functionReturnValue = false;
            }
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Write(String AddrName, int[] iVAL, String Flag, int iSlaveAddress) {
        return Write(AddrName, iVAL, Flag, iSlaveAddress, PLCType.FBs);
    }

    public final boolean Write(String AddrName, int[] iVAL, String Flag, int iSlaveAddress, PLCType PLC) {
        int iStart = 0;
        boolean functionReturnValue = false;
        try {
            if (PLC == PLCType.FBs) {
                iStart = this.ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = this.Write(iStart, iVAL, Flag, iSlaveAddress);
        } catch (Throwable e) {
        }
        return functionReturnValue;
    }

    public final boolean Write_Async(String AddrName, int[] iVAL, String Flag, int iSlaveAddress) {
        return Write_Async(AddrName, iVAL, Flag, iSlaveAddress, PLCType.FBs);
    }

    public final boolean Write_Async(String AddrName, int[] iVAL, String Flag, int iSlaveAddress, PLCType PLC) {
        int iStart = 0;
        boolean functionReturnValue = false;
        try {
            if (PLC == PLCType.FBs) {
                iStart = this.ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = Write_Async(iStart, iVAL, Flag, iSlaveAddress);
        } catch (Throwable e) {
        }
        return functionReturnValue;
    }


    //Holding Register
    public final boolean Read_Holding_Registers(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Holding_Read Thread_Holding_Read=new Back_Holding_Read();
            Thread_Holding_Read.client = Bluetooth;
            Thread_Holding_Read.iStart = iStart;
            Thread_Holding_Read.iLength = iLength;
            Thread_Holding_Read.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Read.iTimeout = m_intTimeout;
            Thread_Holding_Read.flag = flag;
            // run() is called directly, so the exchange and the listener callbacks execute on the
            // calling thread, and this method returns only after they finish. A true result means
            // nothing was thrown. The outcome of the exchange arrives through the listeners.
            Thread_Holding_Read.run();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Read_Holding_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Holding_Read Thread_Holding_Read=new Back_Holding_Read();
            Thread_Holding_Read.client = Bluetooth;
            Thread_Holding_Read.iStart = iStart;
            Thread_Holding_Read.iLength = iLength;
            Thread_Holding_Read.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Read.iTimeout = m_intTimeout;
            Thread_Holding_Read.flag = flag;
            // start() moves the exchange to a new thread, and the listeners are called from that
            // thread. Each call creates its own thread object because a Thread can be started only
            // once.
            Thread_Holding_Read.start();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Write_Holding_Registers(int iStart, int[] iVAL, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Holding_Write Thread_Holding_Write=new Back_Holding_Write();
            Thread_Holding_Write.client = Bluetooth;
            Thread_Holding_Write.iStart = iStart;
            Thread_Holding_Write.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Write.iTimeout = m_intTimeout;
            Thread_Holding_Write.iVAL = iVAL;
            Thread_Holding_Write.flag = flag;
            Thread_Holding_Write.run();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Write_Holding_Registers_Async(int iStart, int[] iVAL, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Holding_Write Thread_Holding_Write=new Back_Holding_Write();
            Thread_Holding_Write.client = Bluetooth;
            Thread_Holding_Write.iStart = iStart;
            Thread_Holding_Write.iSlaveAddress = iSlaveAddress;
            Thread_Holding_Write.iTimeout = m_intTimeout;
            Thread_Holding_Write.iVAL = iVAL;
            Thread_Holding_Write.flag = flag;
            Thread_Holding_Write.start();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    //Coil Status Discrete Output Coils
    public final boolean Read_CoilStatus_Registers(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_CoilStatus_Read Thread_CoilStatus_Read=new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.client = Bluetooth;
            Thread_CoilStatus_Read.iStart = iStart;
            Thread_CoilStatus_Read.iLength = iLength;
            Thread_CoilStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_CoilStatus_Read.iTimeout = m_intTimeout;
            Thread_CoilStatus_Read.flag = flag;
            Thread_CoilStatus_Read.run();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Read_CoilStatus_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_CoilStatus_Read Thread_CoilStatus_Read=new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.client = Bluetooth;
            Thread_CoilStatus_Read.iStart = iStart;
            Thread_CoilStatus_Read.iLength = iLength;
            Thread_CoilStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_CoilStatus_Read.iTimeout = m_intTimeout;
            Thread_CoilStatus_Read.flag = flag;
            Thread_CoilStatus_Read.start();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }


    //Input Status Discrete Inputs
    public final boolean Read_InputStatus_Registers(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_InputStatus_Read Thread_InputStatus_Read=new Back_InputStatus_Read();
            Thread_InputStatus_Read.client = Bluetooth;
            Thread_InputStatus_Read.iStart = iStart;
            Thread_InputStatus_Read.iLength = iLength;
            Thread_InputStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_InputStatus_Read.iTimeout = m_intTimeout;
            Thread_InputStatus_Read.flag = flag;
            Thread_InputStatus_Read.run();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Read_InputStatus_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_InputStatus_Read Thread_InputStatus_Read=new Back_InputStatus_Read();
            Thread_InputStatus_Read.client = Bluetooth;
            Thread_InputStatus_Read.iStart = iStart;
            Thread_InputStatus_Read.iLength = iLength;
            Thread_InputStatus_Read.iSlaveAddress = iSlaveAddress;
            Thread_InputStatus_Read.iTimeout = m_intTimeout;
            Thread_InputStatus_Read.flag = flag;
            Thread_InputStatus_Read.start();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    //Input Register
    public final boolean Read_Input_Registers(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Input_Read Thread_Input_Read=new Back_Input_Read();
            Thread_Input_Read.client = Bluetooth;
            Thread_Input_Read.iStart = iStart;
            Thread_Input_Read.iLength = iLength;
            Thread_Input_Read.iSlaveAddress = iSlaveAddress;
            Thread_Input_Read.iTimeout = m_intTimeout;
            Thread_Input_Read.flag = flag;
            Thread_Input_Read.run();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Read_Input_Registers_Async(int iStart, int iLength, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Input_Read Thread_Input_Read=new Back_Input_Read();
            Thread_Input_Read.client = Bluetooth;
            Thread_Input_Read.iStart = iStart;
            Thread_Input_Read.iLength = iLength;
            Thread_Input_Read.iSlaveAddress = iSlaveAddress;
            Thread_Input_Read.iTimeout = m_intTimeout;
            Thread_Input_Read.flag = flag;
            Thread_Input_Read.start();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    //Coil Status ON/OFF 0xxxx
    public final boolean Write_Coli_Registers(int iStart, byte[] iVAL, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Coli_Write Thread_Coli_Write=new Back_Coli_Write();
            Thread_Coli_Write.client = Bluetooth;
            Thread_Coli_Write.iStart = iStart;
            Thread_Coli_Write.iSlaveAddress = iSlaveAddress;
            Thread_Coli_Write.iTimeout = m_intTimeout;
            Thread_Coli_Write.iVAL = iVAL;
            Thread_Coli_Write.flag = flag;
            Thread_Coli_Write.run();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    public final boolean Write_Coli_Registers_Async(int iStart, byte[] iVAL, String flag, int iSlaveAddress) {
        boolean functionReturnValue = false;
        try {
            Back_Coli_Write Thread_Coli_Write=new Back_Coli_Write();
            Thread_Coli_Write.client = Bluetooth;
            Thread_Coli_Write.iStart = iStart;
            Thread_Coli_Write.iSlaveAddress = iSlaveAddress;
            Thread_Coli_Write.iTimeout = m_intTimeout;
            Thread_Coli_Write.iVAL = iVAL;
            Thread_Coli_Write.flag = flag;
            Thread_Coli_Write.start();
            functionReturnValue = true;
        } catch (Throwable e) {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    class Back_Coli_Write extends Thread {

        BoiBluetooth client;
        int iStart;
        int iSlaveAddress;
        int iBytes;
        byte[] iVAL;
        int iID = 0;
        int iTimeout;
        int FC = 15;
        private int RetVal;
        private int[] Value;
        String flag = "";

        public final void run() {
            // RetVal codes: 1 means no full reply arrived in time, 2 means success, 3 means not
            // connected and 4 means an exception. Only code 2 reaches the complete listeners.
            // Every other code goes to the fail listeners as the error code.
            RetVal = 1;
            try {
                byte[] b = BinaryArrayToBytes(iVAL);
                iBytes = iVAL.length;
                // The 7 header bytes (slave, function, start, count, byte count) come first, then
                // the packed coil bytes. The CRC is appended later. Example: 10 coils pack into 2
                // bytes, so 9 bytes plus 2 CRC bytes are sent.
                byte[] MbusQuery = new byte[7 + b.length];
                Value = new int[1];
                if (client.getState()==4) {
                    MbusQuery[0] = (byte) (iSlaveAddress);
                    MbusQuery[1] = (byte) (FC);
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    //第 5、6 位元為寫入數量
                    Bt = int2bytes(iBytes, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    // This is the number of packed data bytes. The count in bytes 4 and 5 is the
                    // number of coils.
                    MbusQuery[6] = (byte) b.length;

                    int j = 0;
                    for (int i = 7; i <= 6 + b.length; i++) {
                        MbusQuery[i] = b[j];
                        j = j + 1;
                    }
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, MbusQuery.length + 1);
                    MbusQuery[MbusQuery.length - 2] = CRC[0];
                    MbusQuery[MbusQuery.length - 1] = CRC[1];
                    // Success depends only on receiving 8 reply bytes. Value gets those 8 bytes
                    // unchanged.
                    int retLen = 8;
                    byte[] bytes = new byte[0];
                    // One exchange at a time on the link, so no other request purges this reply.
                    synchronized (Rtu.this) {
                        client.purgeData();
                        client.bt_write(MbusQuery);
                        int T = vbNowTimer();
                        // Busy-waits with yield until the whole expected reply is buffered or more
                        // than iTimeout counter steps have passed. The counter moves in whole seconds,
                        // so a timeout of 5 ends the wait after 5 to 6 real seconds.
                        do {
                            Thread.yield();
                            if (client.getDataLength() >= retLen) {
                                bytes = ReDim(bytes, retLen - 1);
                                bytes = client.bt_read(true, 0, bytes.length - 1);
                                break;
                            } else if (T > vbNowTimer()) {
                                T = T - 86400;
                            }
                        } while (vbNowTimer() - T <= iTimeout);
                    }
                    if (bytes.length < retLen) {
                        RetVal = 1;
                    } else {
                        for (int i = 0; i <= 7; i++) {
                            Value = ReDim(Value, i);
                            Value[i] = byte2int(bytes[i]);
                        }
                        RetVal = 2;
                    }
                } else {
                    RetVal = 3;
                }
            } catch (Throwable e) {
                RetVal = 4;
            }
            if (RetVal == 2) {
                notifyWriteComplete(Value, flag);
            } else {
                notifyWriteFail(RetVal, flag);
            }
        }
    }

    /**
     * Writes holding registers with function 16 and uses the same RetVal codes as Back_Coli_Write.
     */
    class Back_Holding_Write extends Thread {
        BoiBluetooth client;
        int iStart;
        int iSlaveAddress;
        int iBytes;
        int[] iVAL;
        int iID = 0;
        int iTimeout;
        int FC = 16;
        private int RetVal;
        private int[] Value;
        String flag = "";

        public final void run() {
            RetVal = 1;
            try {
                iBytes = iVAL.length;
                // A request has 7 header bytes plus two bytes per register. Example: 3 registers
                // give 13 bytes, or 15 with the CRC.
                byte[] MbusQuery = new byte[7 + iBytes * 2];
                Value = new int[1];
                if (client.getState()==4) {
                    MbusQuery[0] = (byte) (iSlaveAddress);
                    MbusQuery[1] = (byte) (FC);
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    //第 5、6 位元為寫入數量
                    Bt = int2bytes(iBytes, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    // The byte count is twice the low byte of the register count.
                    MbusQuery[6] = (byte) (byte2int(Bt[1]) * 2);
                    int j = 0;
                    for (int i = 7; i <= 6 + iBytes * 2; i = i + 2) {
                        // Each value is sent as 16 bits, most significant byte first. Any higher
                        // bits are dropped.
                        Bt = int2bytes(iVAL[j], 2);
                        MbusQuery[i] = Bt[0];
                        MbusQuery[i + 1] = Bt[1];
                        j = j + 1;
                    }
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, MbusQuery.length + 1);
                    MbusQuery[MbusQuery.length - 2] = CRC[0];
                    MbusQuery[MbusQuery.length - 1] = CRC[1];
                    int retLen = 8;
                    byte[] bytes = new byte[0];
                    // One exchange at a time on the link, so no other request purges this reply.
                    synchronized (Rtu.this) {
                        client.purgeData();
                        client.bt_write(MbusQuery);
                        int T = vbNowTimer();
                        do {
                            Thread.yield();
                            if (client.getDataLength() >= retLen) {
                                bytes = ReDim(bytes, retLen - 1);
                                bytes = client.bt_read(true, 0, bytes.length - 1);
                                break;
                            } else if (T > vbNowTimer()) {
                                T = T - 86400;
                            }
                        } while (vbNowTimer() - T <= iTimeout);
                    }
                    if (bytes.length < retLen) {
                        RetVal = 1;
                    } else {
                        for (int i = 0; i <= 7; i++) {
                            Value = ReDim(Value, i);
                            Value[i] = byte2int(bytes[i]);
                        }
                        RetVal = 2;
                    }
                } else {
                    RetVal = 3;
                }
            } catch (Throwable e) {
                RetVal = 4;
            }
            if (RetVal == 2) {
                notifyWriteComplete(Value, flag);
            } else {
                notifyWriteFail(RetVal, flag);
            }
        }
    }

    class Back_Holding_Read extends Thread {
        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int iTimeout;
        int FC = 3;
        String flag;

        private int RetVal;
        private int[] Value;

        public final void run() {
            // Uses the same codes as the write threads, and code 3 also marks a CRC mismatch in
            // the reply.
            RetVal = 1;
            Value = new int[1];
            try {
                byte[] MbusQuery = new byte[6];
                if (client.getState() == 4) {
                    MbusQuery[0] = (byte) (iSlaveAddress);
                    MbusQuery[1] = (byte) (FC);
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    // Grows the 6-byte request to 8 bytes and keeps its contents, so the CRC taken
                    // over the first 6 bytes can be appended.
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];
                    // A register reply holds the slave, the function, the byte count, two bytes
                    // per register and two CRC bytes. Example: 10 registers need 3 + 20 + 2 = 25
                    // bytes.
                    int retLen = (short)(2 + 1 + (iLength * 2) + 2);
                    byte[] bytes = new byte[0];
                    // One exchange at a time on the link, so no other request purges this reply.
                    synchronized (Rtu.this) {
                        client.purgeData();
                        client.bt_write(MbusQuery);
                        int T = vbNowTimer();
                        do {
                            Thread.yield();
                            if (client.getDataLength() >= retLen) {
                                bytes = ReDim(bytes, retLen - 1);
                                bytes = client.bt_read(true, 0, bytes.length - 1);
                                break;
                            } else if (T > vbNowTimer()) {
                                T = T - 86400;
                            }
                        } while (vbNowTimer() - T <= iTimeout);
                    }
                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    } else {
                        int j = 0;
                        // bytes[2] is the byte count sent by the device. Each pair of bytes is one
                        // big-endian register from 0 to 65535.
                        for (int i = 3; i <= 2 + byte2int(bytes[2]); i = i + 2) {
                            Value = ReDim(Value, j);
                            Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                            j = j + 1;
                        }
                        // The CRC covers the header and the data, 3 + bytes[2] bytes. The two
                        // bytes that follow must equal it, low byte first.
                        byte[] ckBytes = new byte[3 + byte2int(bytes[2])];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);
                        CRC = CRC16.getCRC16(ckBytes);
                        if (CRC[0] == bytes[ckBytes.length] && CRC[1] == bytes[ckBytes.length + 1]) {
                            RetVal = 2;
                        } else {
                            // A CRC mismatch is reported with code 3, the same code as a missing
                            // connection.
                            RetVal = 3;
                        }
                    }
                } else {
                    RetVal = 3;
                }
            } catch (Throwable e) {
                RetVal = 4;
            }
            if (RetVal == 2) {
                notifyReadComplete(Value, flag);
            } else {
                notifyReadFail(RetVal, flag);
            }
        }
    }

    /**
     * Reads coils with function 1.
     */
    class Back_CoilStatus_Read extends Thread {
        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int iTimeout;
        int FC = 1;
        String flag;
        private int RetVal;
        private int[] Value;

        public final void run() {
            RetVal = 1;
            Value = new int[1];
            try {
                byte[] MbusQuery = new byte[6];
                if (client.getState() == 4) {
                    MbusQuery[0] = (byte) (iSlaveAddress);
                    MbusQuery[1] = (byte) (FC);
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];
                    // A bit reply holds the slave, the function, the byte count, ceil(iLength / 8)
                    // data bytes and two CRC bytes. Example: 10 coils need 2 + 5 = 7 bytes.
                    int retLen = (int) Math.ceil(iLength / 8d) + 5;
                    byte[] bytes = new byte[0];
                    // One exchange at a time on the link, so no other request purges this reply.
                    synchronized (Rtu.this) {
                        client.purgeData();
                        client.bt_write(MbusQuery);
                        int T = vbNowTimer();
                        do {
                            Thread.yield();
                            if (client.getDataLength() >= retLen) {
                                bytes = ReDim(bytes, retLen - 1);
                                bytes = client.bt_read(true, 0, bytes.length - 1);
                                break;
                            } else if (T > vbNowTimer()) {
                                T = T - 86400;
                            }
                        } while (vbNowTimer() - T <= iTimeout);
                    }
                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    } else {
                        int j = 0;
                        for (int i = 3; i <= 2 + byte2int(bytes[2]); i++) {
                            // Each data byte becomes 8 values, lowest bit first. Example: 0x05
                            // gives "101", which is read as decimal 101, padded to "00000101" and
                            // then reversed to 1,0,1,0,0,0,0,0. The value 255 gives the decimal
                            // 11111111, which still fits an int.
                            String binString = Integer.toBinaryString(byte2int(bytes[i]));
                            DecimalFormat format2 = new DecimalFormat("00000000");
                            int ibinString = Integer.valueOf(binString);
                            byte[] b = BinaryToBytes(format2.format(ibinString)); //數據取反
                            for (short k = 0; k < b.length; k++) {
                                Value = ReDim(Value, j);
                                Value[j] = byte2int(b[k]);
                                j = j + 1;
                            }
                        }
                        // Cuts off the padding bits of the last data byte so that exactly iLength
                        // values are reported. Example: 10 coils unpack to 16 values and are cut
                        // to 10.
                        Value = ReDim(Value, iLength - 1);
                        byte[] ckBytes = new byte[3 + byte2int(bytes[2])];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);
                        CRC = CRC16.getCRC16(ckBytes);
                        if (CRC[0] == bytes[ckBytes.length] && CRC[1] == bytes[ckBytes.length + 1]) {
                            RetVal = 2;
                        } else {
                            RetVal = 3;
                         }
                    }
                } else {
                    RetVal = 3;
                }
            } catch (Throwable e) {
                RetVal = 4;
            }
            if (RetVal == 2) {
                notifyReadComplete(Value, flag);
            } else {
                notifyReadFail(RetVal, flag);
            }
        }
    }

    /**
     * Same exchange as Back_CoilStatus_Read, but with function 2.
     */
    class Back_InputStatus_Read extends Thread {
        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int iTimeout;
        int FC = 2;
        String flag;
        private int RetVal;
        private int[] Value;

        public final void run() {
            RetVal = 1;
            Value = new int[1];
            try {
                byte[] MbusQuery = new byte[6];
                if (client.getState() == 4) {
                    MbusQuery[0] = (byte) (iSlaveAddress);
                    MbusQuery[1] = (byte) (FC);
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];
                    int retLen = (int) Math.ceil(iLength / 8d) + 5;
                    byte[] bytes = new byte[0];
                    // One exchange at a time on the link, so no other request purges this reply.
                    synchronized (Rtu.this) {
                        client.purgeData();
                        client.bt_write(MbusQuery);
                        int T = vbNowTimer();
                        do {
                            Thread.yield();
                            if (client.getDataLength() >= retLen) {
                                bytes = ReDim(bytes, retLen - 1);
                                bytes = client.bt_read(true, 0, bytes.length - 1);
                                break;
                            } else if (T > vbNowTimer()) {
                                T = T - 86400;
                            }
                        } while (vbNowTimer() - T <= iTimeout);
                    }
                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    } else {
                        int j = 0;
                        for (int i = 3; i <= 2 + byte2int(bytes[2]); i++) {
                            String binString = Integer.toBinaryString(byte2int(bytes[i]));
                            DecimalFormat format2 = new DecimalFormat("00000000");
                            int ibinString = Integer.valueOf(binString);
                            byte[] b = BinaryToBytes(format2.format(ibinString)); //數據取反
                            for (short k = 0; k < b.length; k++) {
                                Value = ReDim(Value, j);
                                Value[j] = byte2int(b[k]);
                                j = j + 1;
                            }
                        }
                        Value = ReDim(Value, iLength - 1);
                        byte[] ckBytes = new byte[3 + byte2int(bytes[2])];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);
                        CRC = CRC16.getCRC16(ckBytes);
                        if (CRC[0] == bytes[ckBytes.length] && CRC[1] == bytes[ckBytes.length + 1])
                        {
                            RetVal = 2;
                        } else {
                            RetVal = 3;
                        }
                    }
                } else {
                    RetVal = 3;
                }
            } catch (Throwable e) {
                RetVal = 4;
            }
            if (RetVal == 2) {
                notifyReadComplete(Value, flag);
            } else {
                notifyReadFail(RetVal, flag);
            }
        }
    }

    /**
     * Same exchange as Back_Holding_Read, but with function 4.
     */
    class Back_Input_Read extends Thread {
        BoiBluetooth client;
        int iStart;
        int iLength;
        int iSlaveAddress;
        int iTimeout;
        int FC = 4;
        String flag;
        private int RetVal;
        private int[] Value;

        public final void run() {
            RetVal = 1;
            Value = new int[1];
            try {
                byte[] MbusQuery = new byte[6];
                if (client.getState() == 4) {
                    MbusQuery[0] = (byte) (iSlaveAddress);
                    MbusQuery[1] = (byte) (FC);
                    byte[] Bt = int2bytes(iStart, 2);
                    MbusQuery[2] = Bt[0];
                    MbusQuery[3] = Bt[1];
                    Bt = int2bytes(iLength, 2);
                    MbusQuery[4] = Bt[0];
                    MbusQuery[5] = Bt[1];
                    byte[] CRC = CRC16.getCRC16(MbusQuery);
                    MbusQuery = ReDim(MbusQuery, 7);
                    MbusQuery[6] = CRC[0];
                    MbusQuery[7] = CRC[1];
                    int retLen = (short)(2 + 1 + (iLength * 2) + 2);
                    byte[] bytes = new byte[0];
                    // One exchange at a time on the link, so no other request purges this reply.
                    synchronized (Rtu.this) {
                        client.purgeData();
                        client.bt_write(MbusQuery);
                        int T = vbNowTimer();
                        do {
                            Thread.yield();
                            if (client.getDataLength() >= retLen) {
                                bytes = ReDim(bytes, retLen - 1);
                                bytes = client.bt_read(true, 0, bytes.length - 1);
                                break;
                            } else if (T > vbNowTimer()) {
                                T = T - 86400;
                            }
                        } while (vbNowTimer() - T <= iTimeout);
                    }
                    if (bytes.length < retLen)
                    {
                        RetVal = 1;
                    } else {
                        int j = 0;
                        for (int i = 3; i <= 2 + byte2int(bytes[2]); i = i + 2) {
                            Value = ReDim(Value, j);
                            Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                            j = j + 1;
                        }
                        byte[] ckBytes = new byte[3 + byte2int(bytes[2])];
                        System.arraycopy(bytes, 0, ckBytes, 0, ckBytes.length);
                        CRC = CRC16.getCRC16(ckBytes);
                        if (CRC[0] == bytes[ckBytes.length] && CRC[1] == bytes[ckBytes.length + 1])
                        {
                            RetVal = 2;
                        } else {
                            RetVal = 3;
                        }
                    }
                } else {
                    RetVal = 3;
                }
            } catch (Throwable e) {
                RetVal = 4;
            }
            if (RetVal == 2) {
                notifyReadComplete(Value, flag);
            } else {
                notifyReadFail(RetVal, flag);
            }
        }
    }

    /**
     * Turns a string of digits into one byte per character, last character first. Example:
     * "00000101" gives 1,0,1,0,0,0,0,0.
     */
    static byte[] BinaryToBytes(String value) {
        byte[] b = null;
        int j = 0;
        for (int i = value.length(); i >= 1; i--) {
            byte[] temp = new byte[j + 1];
            if (b != null) {
                System.arraycopy(b, 0, temp, 0, Math.min(b.length, temp.length));
            }
            b = temp;
            b[j] = Byte.valueOf(value.substring(i - 1, i));
            j = j + 1;
        }
        return b;
    }

    /**
     * Returns a new array of i + 1 elements with the old contents copied and the rest zero.
     * Passing i = -1 gives an empty array.
     */
    private int[] ReDim(int[] myArray,int i) {
        int[] temp = new int[i + 1];
        if (myArray != null) {
            System.arraycopy(myArray, 0, temp, 0, Math.min(myArray.length, temp.length));
        }
        return temp;
    }

    private byte[] ReDim(byte[] myArray,int i) {
        byte[] temp = new byte[i + 1];
        if (myArray != null) {
            System.arraycopy(myArray, 0, temp, 0, Math.min(myArray.length, temp.length));
        }
        return temp;
    }

    /**
     * Packs 0/1 values 8 per byte, with element 0 going into bit 0. Example: 1,0,1,1 gives 1 + 4 +
     * 8 = 13. An empty array still gives one zero byte.
     */
    static byte[] BinaryArrayToBytes(byte[] value) {
        byte[] b = new byte[(value.length - 1) / 8 + 1];
        for (short i = 0; i < b.length; i++) {
            byte sum = 0;
            for (short j = 0; j <= 7; j++) {
                short idx = (short)(i * 8 + j);
                if (idx <= value.length - 1) {
                    sum = (byte) (sum + Math.pow(2.0, j) * value[idx]);
                }
            }
            b[i] = sum;
        }
        return b;
    }

    /**
     * Returns the low len bytes of integer, most significant first, and drops higher bits.
     * Example: int2bytes(300, 2) gives 0x01, 0x2C.
     */
    public byte[] int2bytes(int integer,int len) {
        ByteArrayOutputStream bo=new ByteArrayOutputStream();
        for(int i=0;i<len;i++){
            bo.write(integer);
            integer >>=8;
        }
        byte[] res = reversEndian(bo.toByteArray(),len);
        return res;
    }

    private byte[] reversEndian(byte[] str,int len){
        byte[] res = new byte[len];
        for(int i=0;i<len;i++){
            byte b=str[i];
            res[len-i-1]=b;
        }
        return res;
    }

    //byte to integer
    public int byte2int(byte b){
        // Returns the byte as an unsigned value from 0 to 255. Example: -1 gives 255.
        int l = b & 0x7F;
        if (b < 0) {
            l |= 0x80;
        }
        return l;
    }

    /**
     * Returns seconds since local midnight, from 0 to 86399. It wraps to 0 each day, which the
     * reply loops allow for.
     */
    static int vbNowTimer() {
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int n = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        return h * 3600 + n * 60 + s;
    }
    /**
     * Converts an FBs name to a 1-based Modbus reference, ignoring letter case. It returns -1 for
     * an unknown letter, a number out of range, a non-numeric number part, or a null or empty
     * name, because the exception is caught after ret is already -1.
     */
    static int ConvertFBsToModbus(String address) {
        int ret = 0;
        try {
            ret = -1;
            // The first character selects the area and the rest is the number. Y0..255 maps to
            // 1..256, X0..255 to 1001..1256, M0..2001 to 2001..4002, S0..999 to 6001..7000,
            // T0..255 to 9001..9256 and C0..255 to 9501..9756. R0..4167 maps to 40001..44168,
            // R5000..5998 to 45001..45999, and D0..2998 to 46001..48999.
            String FName = address.substring(0, 1);
            int tmp = 0;
            String LName = address.substring(1);
            // A name that starts with a digit skips every branch and ends at -1.
            if (!isNumeric(FName)) {
                if (((!FName.equals("")) & (!LName.equals("")))) {
                    if (FName.toUpperCase().equals("Y")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255) {
                            ret = tmp + 1;
                        }
                        return ret;
                    } else if (FName.toUpperCase().equals("X")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255) {
                            ret = tmp + 1001;
                        }
                        return ret;
                    } else if (FName.toUpperCase().equals("M")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 2001) {
                            ret = tmp + 2001;
                        }
                        return ret;
                    } else if (FName.toUpperCase().equals("S")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 999) {
                            ret = tmp + 6001;
                        }
                        return ret;
                    } else if (FName.toUpperCase().equals("T")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255) {
                            ret = tmp + 9001;
                        }
                        return ret;
                    } else if (FName.toUpperCase().equals("C")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255) {
                            ret = tmp + 9501;
                        }
                        return ret;
                    } else if (FName.toUpperCase().equals("R")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 4167) {
                            ret = tmp + 40001;
                            return ret;
                        } else {
                            if (tmp >= 5000 && tmp <= 5998) {
                                ret = tmp + 40001;
                            }
                            return ret;
                        }
                    } else if (FName.toUpperCase().equals("D")) {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 2998) {
                            ret = tmp + 46001;
                        }
                        return ret;
                    }
                }
            }
            // Reached only when no branch has returned.
            ret = -1;
        } catch (Throwable e) {
        }
        return ret;
    }

    public static class CRC16 {
        private static final int[] TABLE = {0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301, 0x03C0, 0x0280, 0xC241, 0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1, 0xC481, 0x0440, 0xCC01, 0x0CC0, 0x0D80, 0xCD41,
                0x0F00, 0xCFC1, 0xCE81, 0x0E40, 0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0, 0x0880, 0xC841, 0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1, 0xDA81, 0x1A40, 0x1E00, 0xDEC1, 0xDF81,
                0x1F40, 0xDD01, 0x1DC0, 0x1C80, 0xDC41, 0x1400, 0xD4C1, 0xD581, 0x1540, 0xD701, 0x17C0, 0x1680, 0xD641, 0xD201, 0x12C0, 0x1380, 0xD341, 0x1100, 0xD1C1, 0xD081, 0x1040, 0xF001, 0x30C0,
                0x3180, 0xF141, 0x3300, 0xF3C1, 0xF281, 0x3240, 0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501, 0x35C0, 0x3480, 0xF441, 0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0, 0x3E80, 0xFE41, 0xFA01,
                0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1, 0xF881, 0x3840, 0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01, 0x2BC0, 0x2A80, 0xEA41, 0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1, 0xEC81, 0x2C40,
                0xE401, 0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1, 0xE681, 0x2640, 0x2200, 0xE2C1, 0xE381, 0x2340, 0xE101, 0x21C0, 0x2080, 0xE041, 0xA001, 0x60C0, 0x6180, 0xA141, 0x6300, 0xA3C1, 0xA281,
                0x6240, 0x6600, 0xA6C1, 0xA781, 0x6740, 0xA501, 0x65C0, 0x6480, 0xA441, 0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01, 0x6FC0, 0x6E80, 0xAE41, 0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1,
                0xA881, 0x6840, 0x7800, 0xB8C1, 0xB981, 0x7940, 0xBB01, 0x7BC0, 0x7A80, 0xBA41, 0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1, 0xBC81, 0x7C40, 0xB401, 0x74C0, 0x7580, 0xB541, 0x7700,
                0xB7C1, 0xB681, 0x7640, 0x7200, 0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0, 0x7080, 0xB041, 0x5000, 0x90C1, 0x9181, 0x5140, 0x9301, 0x53C0, 0x5280, 0x9241, 0x9601, 0x56C0, 0x5780, 0x9741,
                0x5500, 0x95C1, 0x9481, 0x5440, 0x9C01, 0x5CC0, 0x5D80, 0x9D41, 0x5F00, 0x9FC1, 0x9E81, 0x5E40, 0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901, 0x59C0, 0x5880, 0x9841, 0x8801, 0x48C0, 0x4980,
                0x8941, 0x4B00, 0x8BC1, 0x8A81, 0x4A40, 0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0, 0x4C80, 0x8C41, 0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0, 0x4680, 0x8641, 0x8201, 0x42C0,
                0x4380, 0x8341, 0x4100, 0x81C1, 0x8081, 0x4040};

        /**
         * Table-driven CRC that starts at 0xFFFF. The result comes back low byte first, which is
         * the order used both when appending it to requests and when comparing it with replies.
         */
        public static byte[] getCRC16(byte[] bytes) {
            int crc = 0xFFFF;
            for (byte b : bytes) {
                // The & 0xff mask keeps the index within 0 to 255 even though b is sign-extended.
                crc = ((crc >>> 8) ^ TABLE[(crc ^ b) & 0xff]);
            }
            byte[] ReturnData = {(byte) crc, (byte) (crc >> 8)};
            return ReturnData;
        }
    }
    /**
     * Returns true for a trimmed string with an optional sign, digits and at most one point.
     * Examples: "12", "-3" and "1.5" are true, while "+", "1.2.3" and "" are false.
     */
    private static boolean isNumeric(String str){
        int begin = 0;
        boolean once = true;
        if (str == null || str.trim().equals("")) {
            return false;
        }
        String s = str.trim();
        if (s.startsWith("+") || s.startsWith("-")) {
            if (s.length() == 1) {
                return false;
            }
            begin = 1;
        }
        for (int i = begin; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                if (s.charAt(i) == '.' && once) {
                    once = false;
                } else {
                    return false;
                }
            }
        }
        // Rejects a lone point, with or without a sign, such as "." or "-.".
        if (s.length() == begin + 1 && !once) {
            return false;
        }
        return true;
    }
}
