/*
 * Acts as a Modbus TCP client that talks to one device over a single socket and reports connection
 * and request outcomes through registered TcpListener callbacks. Connect opens the socket on a
 * background thread, but only when the title equals ckTitle. State reports whether the socket is
 * closed, connected or still connecting. Read and Write take either a one-based Modbus number or a
 * letter-plus-index PLC address, choose the function code from the number's range, and pass a
 * zero-based address to a request object. That object builds the frame, exchanges it through Query
 * and notifies the listeners. Each request has a blocking form that runs on the caller's thread
 * and an _Async form that runs on a new thread, and all of them share mSocket.
 */
package boi.mbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;

public class Tcp
{
    /**
     * Failure codes passed to ReadFail and WriteFail. The request threads only ever report 4,
     * which equals Err.
     */
    public static final int Action = 0;
    public static final int ReadFail = 3;
    public static final int Err = 4;

    /**
     * Listener registry. Every notify method walks it in insertion order and calls each listener
     * on whichever thread raised the event: the connect thread, a request thread, or the caller's
     * own thread for blocking requests.
     */
    private Vector repository = new Vector();

    /**
     * The ordinals here are 0, 1 and 2, while the int constants are 0, 3 and 4.
     * ErrorCode.ReadFail.ordinal() therefore does not equal the code a listener receives.
     */
    public enum ErrorCode {
        Action,
        ReadFail,
        Err//其余错误
    };

    /**
     * Nothing checks for duplicates, so a listener added twice is called twice for every event.
     */
    public void addTcpListener(TcpListener dl) {
        repository.addElement(dl);
    }

    /**
     * Value is the array the request thread built, handed over directly. Register reads give one
     * int per register, and bit reads give exactly the requested count of 0/1 entries.
     */
    public void notifyReadComplete(int[] Value,String flag) {
        for(Enumeration enm = repository.elements();enm.hasMoreElements();)
        {
            TcpListener dl=(TcpListener)enm.nextElement();
            dl.ReadComplete(Value,flag);
        }
    }

    /**
     * The parameter named ErrorCode is a plain int; the request threads always pass 4 here.
     */
    public void notifyReadFail(int ErrorCode,String flag) {
        for(Enumeration enm = repository.elements();enm.hasMoreElements();)
        {
            TcpListener dl=(TcpListener)enm.nextElement();
            dl.ReadFail(ErrorCode,flag);
        }
    }

    /**
     * For writes, Value holds the first 12 bytes of the device's reply as unsigned ints, which
     * echo the header, the function code, the start address and the quantity.
     */
    public void notifyWriteComplete(int[] Value,String flag) {
        for(Enumeration enm = repository.elements();enm.hasMoreElements();)
        {
            TcpListener dl=(TcpListener)enm.nextElement();
            dl.WriteComplete(Value,flag);
        }
    }

    public void notifyWriteFail(int ErrorCode,String flag) {
        for(Enumeration enm = repository.elements();enm.hasMoreElements();)
        {
            TcpListener dl=(TcpListener)enm.nextElement();
            dl.WriteFail(ErrorCode,flag);
        }
    }

    /**
     * BackConnect_Link calls this after it has cleared RetVal, so a listener calling State() here
     * sees 1 rather than 2.
     */
    public void notifyConnectComplete() {
        for(Enumeration enm = repository.elements();enm.hasMoreElements();)
        {
            TcpListener dl=(TcpListener)enm.nextElement();
            dl.ConnectComplete();
        }
    }

    public void notifyConnectFail() {
        for(Enumeration enm = repository.elements();enm.hasMoreElements();)
        {
            TcpListener dl=(TcpListener)enm.nextElement();
            dl.ConnectFail();
        }
    }

    /**
     * Vector.remove drops only the first occurrence; removing a listener that is absent changes
     * nothing.
     */
    public void removeTcpListener(TcpListener dl) {
        repository.remove(dl);
    }



    /**
     * Connect compares the title against this constant and does nothing when they differ.
     */
    private final static String ckTitle = "KOYSystem.";


    /**
     * With this constructor the title stays empty, so Connect ignores every call until
     * setTitleName sets a matching title.
     */
    public Tcp()
    {
    }

    public Tcp(String Title)
    {
        m_strTitle = Title;
    }

    /**
     * Gate for Connect; no other method here reads it.
     */
    private String m_strTitle = "";

    public final String getTitleName()
    {
        return m_strTitle;
    }
    public final void setTitleName(String Value)
    {
        m_strTitle = Value;
    }

    private String iv_IP;
    private int iv_Port;
    private boolean iv_Connected;

    /**
     * Each accepted Connect replaces this socket. Request objects copy the reference at the moment
     * they are created, so a request issued before a reconnect keeps using the old socket.
     */
    private Socket mSocket = new Socket();

    /**
     * Accepted only when the title matches and no earlier attempt is still running (RetVal false).
     * A call made while a connect is in progress is dropped silently, and the outcome arrives
     * later through ConnectComplete or ConnectFail.
     */
    public final void Connect(String IP,int Port)
    {
        if(m_strTitle.equals(ckTitle) && !Tasks_Link.RetVal){
            iv_IP = IP;
            iv_Port = Port;
            try {
                // Closing the old socket makes any request blocked on it fail with code 4. A fresh
                // Socket is needed because a closed Socket cannot connect again.
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = new Socket();
            // A new thread object is needed because a Thread can be started only once.
            Tasks_Link = new BackConnect_Link();
            Tasks_Link.tcpClient = mSocket;
            Tasks_Link.IP = IP;
            Tasks_Link.Port = Port;
            // set before start, so a second call at once finds the attempt running
            Tasks_Link.RetVal = true;
            Tasks_Link.start();
        }
    }

    /**
     * Holds the value from the last State() call; State recomputes it every time.
     */
    private int iv_State = 0;  //0:Close,1:OK,2:Try

    /**
     * Starts as an unstarted thread whose RetVal is false, so the first Connect passes the guard
     * and State does not report 2 before any attempt.
     */
    private BackConnect_Link Tasks_Link = new BackConnect_Link();

    /**
     * Checks in a fixed order: a live socket wins, then a running attempt, else closed. After
     * close(), isConnected stays true but isClosed is true, so the result is 0 unless a new
     * attempt is running.
     */
    public final int State()
    {
        if (mSocket.isConnected() && !mSocket.isClosed())
        {
            iv_State = 1;
        } else if (Tasks_Link.RetVal)
        {
            iv_State = 2;
        } else
        {
            iv_State = 0;
        }
        return iv_State;
    }

    /**
     * Closes the socket if it is connected or still connecting; any error is ignored.
     */
    public final void close()
    {
        try
        {
            // Closing while the connect thread is still inside connect() makes that call throw, so
            // listeners receive ConnectFail.
            if (mSocket.isConnected() || Tasks_Link.RetVal)
            {
                mSocket.close();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Maps a one-based Modbus number to a function and a zero-based address: 1–10000 are coils (FC
     * 1), 10001–20000 discrete inputs (FC 2), 30001–40000 input registers (FC 4) and 40001–50000
     * holding registers (FC 3). For example, 40101 reads holding register 100. A number from 20001
     * to 30000, or outside 1–50000, returns false and notifies no one. True only means a request
     * ran; its result arrives through the listeners.
     */
    public final boolean Read(int iStart, int iLength, String Flag)
    {
        boolean functionReturnValue = true;
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {
                Read_CoilStatus_Registers(iStart - 1, iLength, Flag);
            }
            else if (iStart >= 10001 && iStart <= 20000)
            {
                Read_InputStatus_Registers(iStart - 10001, iLength, Flag);
            }
            else if (iStart >= 30001 && iStart <= 40000)
            {
                Read_Input_Registers(iStart - 30001, iLength, Flag);
            }
            else if (iStart >= 40001 && iStart <= 50000)
            {
                Read_Holding_Registers(iStart - 40001, iLength, Flag);
            }
            else
            {
                functionReturnValue = false;
            }
        }
        catch (Throwable e)
        {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    /**
     * Same ranges as Read. True means only that a request thread was started; the data or the
     * failure comes later on that thread.
     */
    public final boolean Read_Async(int iStart, int iLength, String Flag)
    {
        boolean functionReturnValue = true;
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {
                Read_CoilStatus_Registers_Async(iStart - 1, iLength, Flag);
            }
            else if (iStart >= 10001 && iStart <= 20000)
            {
                Read_InputStatus_Registers_Async(iStart - 10001, iLength, Flag);
            }
            else if (iStart >= 30001 && iStart <= 40000)
            {
                Read_Input_Registers_Async(iStart - 30001, iLength, Flag);
            }
            else if (iStart >= 40001 && iStart <= 50000)
            {
                Read_Holding_Registers_Async(iStart - 40001, iLength, Flag);
            }
            else
            {
                functionReturnValue = false;
            }
        }
        catch (Throwable e)
        {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    /**
     * Treats the address as an FBs address.
     */
    public final boolean Read(String AddrName, int iLength, String Flag)
    {

        return Read(AddrName, iLength, Flag, PLCType.FBs);
    }

    /**
     * An invalid address converts to -1, which matches no range, so Read returns false. Any PLC
     * type other than FBs leaves iStart at 0, which also matches nothing.
     */
    public final boolean Read(String AddrName, int iLength, String Flag, PLCType PLC)
    {
        int iStart = 0;
        boolean functionReturnValue = false;
        try
        {
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = Read(iStart, iLength, Flag);
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    public final boolean Read_Async(String AddrName, int iLength, String Flag)
    {

        return Read_Async(AddrName, iLength, Flag, PLCType.FBs);
    }

    public final boolean Read_Async(String AddrName, int iLength, String Flag, PLCType PLC)
    {
        int iStart = 0;
        boolean functionReturnValue = false;
        try
        {
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = Read_Async(iStart, iLength, Flag);
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Only coils (1–10000, FC 15) and holding registers (40001–50000, FC 16) can be written. Any
     * other number returns false without sending anything.
     */
    public final boolean Write(int iStart, int[] iVAL, String Flag)
    {
        boolean functionReturnValue = true;
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {
                // Each int is narrowed to a byte, one entry per coil. BinaryArrayToBytes later
                // packs these entries into bits.
                byte[] bVAL = new byte[iVAL.length];
                for (short i = 0; i < bVAL.length; i++)
                {
                    bVAL[i] = (byte) iVAL[i];
                }
                Write_Coli_Registers(iStart - 1, bVAL, Flag);
            }
            else if (iStart >= 40001 && iStart <= 50000)
            {
                Write_Holding_Registers(iStart - 40001, iVAL, Flag);
            }
            else
            {
                functionReturnValue = false;
            }
        }
        catch (Throwable e)
        {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    /**
     * Same routing as Write, but the request runs on a new thread, and true means only that the
     * thread was started.
     */
    public final boolean Write_Async(int iStart, int[] iVAL, String Flag)
    {
        boolean functionReturnValue = true;
        try
        {
            if (iStart >= 1 && iStart <= 10000)
            {
                byte[] bVAL = new byte[iVAL.length];
                for (short i = 0; i < bVAL.length; i++)
                {
                    bVAL[i] = (byte) iVAL[i];
                }
                Write_Coli_Registers_Async(iStart - 1, bVAL, Flag);
            }
            else if (iStart >= 40001 && iStart <= 50000)
            {
                Write_Holding_Registers_Async(iStart - 40001, iVAL, Flag);
            }
            else
            {
                functionReturnValue = false;
            }
        }
        catch (Throwable e)
        {
            functionReturnValue = false;
        }
        return functionReturnValue;
    }

    /**
     * Treats the address as an FBs address.
     */
    public final boolean Write(String AddrName, int[] iVAL, String Flag)
    {

        return Write(AddrName, iVAL, Flag, PLCType.FBs);
    }

    /**
     * Returns false for an address that converts to -1, since no write range contains it.
     */
    public final boolean Write(String AddrName, int[] iVAL, String Flag, PLCType PLC)
    {
        int iStart = 0;
        boolean functionReturnValue = false;
        try
        {
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = Write(iStart, iVAL, Flag);
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Treats the address as an FBs address.
     */
    public final boolean Write_Async(String AddrName, int[] iVAL, String Flag)
    {

        return Write_Async(AddrName, iVAL, Flag, PLCType.FBs);
    }

    /**
     * Conversion works as in the blocking overload; only the final dispatch is asynchronous.
     */
    public final boolean Write_Async(String AddrName, int[] iVAL, String Flag, PLCType PLC)
    {
        int iStart = 0;
        boolean functionReturnValue = false;
        try
        {
            if (PLC == PLCType.FBs)
            {
                iStart = ConvertFBsToModbus(AddrName);
            }
            functionReturnValue = Write_Async(iStart, iVAL, Flag);
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Runs an FC 3 request on the current mSocket and delivers the registers through ReadComplete,
     * or code 4 through ReadFail.
     */
    public final boolean Read_Holding_Registers(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Holding_Read Thread_Holding_Read = new Back_Holding_Read();
            Thread_Holding_Read.tcpClient = mSocket;
            Thread_Holding_Read.iStart = iStart;
            Thread_Holding_Read.iLength = iLength;
            Thread_Holding_Read.flag = flag;
            // run() is called rather than start(), so the request executes on the caller's thread.
            // functionReturnValue is true even when the request fails, because run reports failures
            // only through the listeners.
            Thread_Holding_Read.run();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    public final boolean Read_Holding_Registers_Async(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Holding_Read Thread_Holding_Read = new Back_Holding_Read();
            Thread_Holding_Read.tcpClient = mSocket;
            Thread_Holding_Read.iStart = iStart;
            Thread_Holding_Read.iLength = iLength;
            Thread_Holding_Read.flag = flag;
            // start() returns at once. All requests share mSocket and send transaction id 0; Query
            // lets one request at a time use it, so a reply goes to the request that asked for it.
            Thread_Holding_Read.start();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Runs the FC 16 write on the caller's thread. The iVAL array is stored by reference, not
     * copied.
     */
    public final boolean Write_Holding_Registers(int iStart, int[] iVAL, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Holding_Write Thread_Holding_Write = new Back_Holding_Write();
            Thread_Holding_Write.tcpClient = mSocket;
            Thread_Holding_Write.iStart = iStart;
            Thread_Holding_Write.iVAL = iVAL;
            Thread_Holding_Write.flag = flag;
            Thread_Holding_Write.run();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * The thread reads iVAL after this method returns, so the caller must not change the array
     * until WriteComplete or WriteFail arrives.
     */
    public final boolean Write_Holding_Registers_Async(int iStart, int[] iVAL, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Holding_Write Thread_Holding_Write = new Back_Holding_Write();
            Thread_Holding_Write.tcpClient = mSocket;
            Thread_Holding_Write.iStart = iStart;
            Thread_Holding_Write.iVAL = iVAL;
            Thread_Holding_Write.flag = flag;
            Thread_Holding_Write.start();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Runs the FC 1 request on the caller's thread; it delivers iLength entries of 0 or 1.
     */
    public final boolean Read_CoilStatus_Registers(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_CoilStatus_Read Thread_CoilStatus_Read = new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.tcpClient = mSocket;
            Thread_CoilStatus_Read.iStart = iStart;
            Thread_CoilStatus_Read.iLength = iLength;
            Thread_CoilStatus_Read.flag = flag;
            Thread_CoilStatus_Read.run();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Asynchronous FC 1 read; results arrive on the new thread.
     */
    public final boolean Read_CoilStatus_Registers_Async(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_CoilStatus_Read Thread_CoilStatus_Read = new Back_CoilStatus_Read();
            Thread_CoilStatus_Read.tcpClient = mSocket;
            Thread_CoilStatus_Read.iStart = iStart;
            Thread_CoilStatus_Read.iLength = iLength;
            Thread_CoilStatus_Read.flag = flag;
            Thread_CoilStatus_Read.start();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Runs the FC 2 request on the caller's thread; the reply is decoded exactly like a coil read.
     */
    public final boolean Read_InputStatus_Registers(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_InputStatus_Read Thread_InputStatus_Read = new Back_InputStatus_Read();
            Thread_InputStatus_Read.tcpClient = mSocket;
            Thread_InputStatus_Read.iStart = iStart;
            Thread_InputStatus_Read.iLength = iLength;
            Thread_InputStatus_Read.flag = flag;
            Thread_InputStatus_Read.run();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Asynchronous FC 2 read.
     */
    public final boolean Read_InputStatus_Registers_Async(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_InputStatus_Read Thread_InputStatus_Read = new Back_InputStatus_Read();
            Thread_InputStatus_Read.tcpClient = mSocket;
            Thread_InputStatus_Read.iStart = iStart;
            Thread_InputStatus_Read.iLength = iLength;
            Thread_InputStatus_Read.flag = flag;
            Thread_InputStatus_Read.start();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Runs the FC 4 request on the caller's thread; the reply is decoded like a holding-register
     * read.
     */
    public final boolean Read_Input_Registers(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Input_Read Thread_Input_Read = new Back_Input_Read();
            Thread_Input_Read.tcpClient = mSocket;
            Thread_Input_Read.iStart = iStart;
            Thread_Input_Read.iLength = iLength;
            Thread_Input_Read.flag = flag;
            Thread_Input_Read.run();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Asynchronous FC 4 read.
     */
    public final boolean Read_Input_Registers_Async(int iStart, int iLength, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Input_Read Thread_Input_Read = new Back_Input_Read();
            Thread_Input_Read.tcpClient = mSocket;
            Thread_Input_Read.iStart = iStart;
            Thread_Input_Read.iLength = iLength;
            Thread_Input_Read.flag = flag;
            Thread_Input_Read.start();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Runs the FC 15 write on the caller's thread. iVAL holds one 0/1 byte per coil and is stored
     * by reference.
     */
    public final boolean Write_Coli_Registers(int iStart, byte[] iVAL, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Coli_Write Thread_Coli_Write = new Back_Coli_Write();
            Thread_Coli_Write.tcpClient = mSocket;
            Thread_Coli_Write.iStart = iStart;
            Thread_Coli_Write.iVAL = iVAL;
            Thread_Coli_Write.flag = flag;
            Thread_Coli_Write.run();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * As with the holding write, the caller must leave iVAL unchanged until the callback arrives.
     */
    public final boolean Write_Coli_Registers_Async(int iStart, byte[] iVAL, String flag)
    {
        boolean functionReturnValue = false;
        try
        {
            Back_Coli_Write Thread_Coli_Write = new Back_Coli_Write();
            Thread_Coli_Write.tcpClient = mSocket;
            Thread_Coli_Write.iStart = iStart;
            Thread_Coli_Write.iVAL = iVAL;
            Thread_Coli_Write.flag = flag;
            Thread_Coli_Write.start();
            functionReturnValue = true;
        }
        catch (Throwable e)
        {
        }
        return functionReturnValue;
    }

    /**
     * Turns a string of digits into bytes in reverse order, growing the array by one each step.
     * For example, "00000101" gives {1,0,1,0,0,0,0,0}, so index 0 is the least significant bit. A
     * non-digit character makes Byte.valueOf throw.
     */
    static byte[] BinaryToBytes(String value)
    {
        byte[] b = null;
        int j = 0;

        for (int i = value.length(); i >= 1; i--)
        {
            byte[] temp = new byte[j + 1];
            if (b != null)
            {
                System.arraycopy(b, 0, temp, 0, Math.min(b.length, temp.length));
            }
            b = temp;
            b[j] = Byte.valueOf(value.substring(i - 1, i));
            j++;
        }
        return b;
    }

    /**
     * Returns a new array of length i + 1 and copies as many old values as fit. ReDim({1,2,3}, 1)
     * gives {1,2}, ReDim(a, 3) grows a by one, and i = -1 gives an empty array. A null input
     * yields zeros.
     */
    public int[] ReDim(int[] myArray, int i)
    {
        int[] temp = new int[i + 1];

        if (myArray != null)
        {
            System.arraycopy(myArray, 0, temp, 0, Math.min(myArray.length, temp.length));
        }

        return temp;
    }

    /**
     * Packs one bit per entry, least significant first, into (n - 1) / 8 + 1 bytes. For example,
     * {1,0,1,1,0,0,0,0,1} gives {13, 1}. An empty input still gives one zero byte, because (0 - 1)
     * / 8 is 0 in integer division.
     */
    static byte[] BinaryArrayToBytes(byte[] value)
    {
        byte[] b = new byte[(value.length - 1) / 8 + 1];
        for (short i = 0; i < b.length; i++)
        {
            byte sum = 0;
            for (short j = 0; j <= 7; j++)
            {
                short idx = (short) ((i * 8) + j);
                if (idx <= value.length - 1)
                {
                    // The sum is computed as a double and cast back. The cast goes through int, so
                    // bit 7 (128) becomes the byte 0x80 rather than saturating.
                    sum = (byte) (sum + Math.pow(2, j) * value[idx]);
                }
            }
            b[i] = sum;
        }
        return b;
    }

    /**
     * Writes the low byte first, len times, then reverses the result to get big-endian order. For
     * example, int2bytes(0x1234, 2) collects {0x34, 0x12} and returns {0x12, 0x34}. Bits above len
     * bytes are dropped, so 70000 with len 2 gives 0x11 0x70.
     */
    public byte[] int2bytes(int integer, int len)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < len; i++)
        {
            bo.write(integer);
            integer >>= 8;
        }
        byte[] res = reversEndian(bo.toByteArray(), len);
        return res;
    }

    /**
     * 反转字节序。
     */
    private byte[] reversEndian(byte[] str, int len)
    {

        // Reads str[0..len-1], so str must hold at least len bytes; int2bytes always writes
        // exactly len.
        byte[] res = new byte[len];
        for (int i = 0; i < len; i++)
        {
            byte b = str[i];
            res[len - i - 1] = b;
        }
        return res;
    }

    /**
     * Sends one request and reads its whole reply into bytes, as many bytes as the header's length
     * field says follow it. One request at a time uses the socket, so each reply reaches the
     * request that asked for it. A closed connection, a reply longer than bytes and an exception
     * reply (the function code with its high bit set) throw, and the request fails with code 4.
     */
    private void Query(Socket tcpClient, byte[] MbusQuery, byte[] bytes, int FC) throws IOException
    {
        synchronized (tcpClient)
        {
            tcpClient.getOutputStream().write(MbusQuery, 0, MbusQuery.length);
            InputStream is = tcpClient.getInputStream();
            int n = 0;
            // bytes[4] and bytes[5] are zero until the header arrives, so the loop first reads at
            // least 6 bytes and then keeps reading until the whole reply is in. For example, a
            // reply to an FC 3 read of two registers has a length field of 7 (unit, FC, count and
            // 4 data bytes) and ends at 13 bytes. A read timeout surfaces as an IOException here.
            while (n < 6 || n < 6 + byte2int(bytes[4]) * 256 + byte2int(bytes[5]))
            {
                // When the buffer is already full, the requested length is 0 and read returns 0,
                // which is treated like a closed stream.
                int r = is.read(bytes, n, bytes.length - n);
                if (r <= 0)
                {
                    throw new IOException("no whole reply");
                }
                n += r;
            }
        }
        // Byte 7 is the reply's function code; it is checked after the lock is released, because
        // the reply already sits in the caller's own buffer.
        if (bytes[7] != (byte) FC)
        {
            throw new IOException("exception reply");
        }
    }

    /**
     * Returns the unsigned value 0–255 of b. For example, (byte) -1 gives 0x7f | 0x80 = 255.
     */
    public int byte2int(byte b)
    {
        int l = b & 0x7f;
        if (b < 0)
        {
            l |= 0x80;
        }
        return l;
    }

    // Maps an FBs PLC address such as "R100" to a Modbus address; -1 if invalid.
    static int ConvertFBsToModbus(String address)
    {
        // Examples: "R100" gives 40101, "Y0" gives 1, "X10" gives 1011 (a coil number, so Read
        // uses FC 1 at address 1010), and "D5" gives 46006. The letter is case-insensitive, and an
        // unknown letter or an index outside its window leaves -1.
        int ret = 0;
        try
        {
            ret = -1;
            String FName = address.substring(0, 1);
            // Everything after the area letter. "R" alone gives an empty index, and -1 is returned.
            String LName = address.substring(1);
            // FName is a single character, so this only rejects an address that starts with a
            // digit.
            if (!isNumeric(FName))
            {
                int tmp;
                if ((!FName.equals("")) & (!LName.equals("")))
                {
                    if (FName.toUpperCase().equals("Y"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255)
                        {
                            ret = tmp + 1;
                        }
                    }

                    else if (FName.toUpperCase().equals("X"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255)
                        {
                            ret = tmp + 1001;
                        }
                    }
                    else if (FName.toUpperCase().equals("M"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 2001)
                        {
                            ret = tmp + 2001;
                        }
                    }
                    else if (FName.toUpperCase().equals("S"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 999)
                        {
                            ret = tmp + 6001;
                        }
                    }
                    else if (FName.toUpperCase().equals("T"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255)
                        {
                            ret = tmp + 9001;
                        }
                    }
                    else if (FName.toUpperCase().equals("C"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 255)
                        {
                            ret = tmp + 9501;
                        }
                    }
                    else if (FName.toUpperCase().equals("R"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 4167)
                        {
                            // R accepts two windows, 0–4167 and 5000–5998, both offset by 40001.
                            // An index from 4168 to 4999 returns -1.
                            ret = tmp + 40001;
                        }
                        else if (tmp >= 5000 && tmp <= 5998)
                        {
                            ret = tmp + 40001;
                        }
                    }
                    else if (FName.toUpperCase().equals("D"))
                    {
                        tmp = Integer.valueOf(LName);
                        if (tmp >= 0 && tmp <= 2998)
                        {
                            ret = tmp + 46001;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // A null or empty address, or an index that is not an integer, throws inside the try
            // and ends up here as -1.
            ret = -1;
        }
        return ret;
    }

    /**
     * Accepts an optional sign, digits and at most one '.', after trimming. A lone sign, a lone
     * '.', a second '.', or a null or blank string gives false.
     */
    private static boolean isNumeric(String str)
    {
        int begin = 0;
        boolean once = true;
        if (str != null && !str.trim().equals(""))
        {
            String s = str.trim();
            if (s.startsWith("+") || s.startsWith("-"))
            {
                if (s.length() == 1) // 排除非数字的单独“+”或“－”
                {
                    return false;
                }
                begin = 1;
            }
            for (int i = begin; i < s.length(); i++)
            {
                if (!Character.isDigit(s.charAt(i)))
                {
                    if (s.charAt(i) == '.' && once)
                    {
                        once = false;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            // Catches "." and "+." style input, where the only character after the sign is the
            // dot.
            if (s.length() == begin + 1 && !once)
            {
                return false;
            } // 排除非数字的单独“.”
            return true;
        }
        return false;
    }

    /**
     * One connect attempt on its own thread. RetVal is volatile because Connect, State and close
     * read it from other threads.
     */
    class BackConnect_Link extends Thread
    {
        String IP;
        int Port;
        volatile boolean RetVal;
        Socket tcpClient;

        @Override
        public final void run()
        {
            RetVal = true;
            boolean IsConn = false;
            try
            {
                // The buffer sizes are set before connecting, and requests later size their reply
                // arrays from getReceiveBufferSize.
                tcpClient.setReceiveBufferSize(256);
                tcpClient.setSendBufferSize(256);
                // Every read in Query gives up after 5 seconds, and that request then fails with
                // code 4.
                tcpClient.setSoTimeout(5000);
                InetSocketAddress socketAddress = new InetSocketAddress(this.IP, this.Port);
                tcpClient.connect(socketAddress, 5000);
                IsConn = true;
            }
            catch (Throwable e)
            {
            }
            // Cleared before notifying, so State no longer reports 2 by the time listeners run;
            // any error in the setup or in connect counts as a failure.
            RetVal = false;
            if (IsConn)
            {
                notifyConnectComplete();
            }
            else
            {
                notifyConnectFail();
            }
        }
    }

    /**
     * FC 3 request object. It goes through run() directly for blocking calls and through start()
     * for async calls; either way the outcome goes to the listeners.
     */
    class Back_Holding_Read extends Thread
    {
        private int RetVal;
        private int[] Value;
        String flag;

        Socket tcpClient;
        int iLength;
        int iStart;
        int iID = 0;
        int FC = 3;


        @Override
        public final void run()
        {
            RetVal = 1;
            Value = new int[1];
            try
            {
                //傳送資料封包
                byte[] MbusQuery = new byte[12];
                // Frame layout: transaction id, protocol id 0, length, unit id, function code,
                // start address, quantity; every multi-byte field is big-endian.
                byte[] Bt = int2bytes(iID, 2);
                MbusQuery[0] = Bt[0];
                MbusQuery[1] = Bt[1];
                MbusQuery[2] = 0;
                MbusQuery[3] = 0;
                MbusQuery[4] = 0;
                // The length covers everything after byte 5: the unit id, the FC, 2 address bytes
                // and 2 quantity bytes, which is 6.
                MbusQuery[5] = 6;
                // The unit id is always 1.
                MbusQuery[6] = 1;
                MbusQuery[7] = (byte) FC;
                Bt = int2bytes(iStart, 2);
                MbusQuery[8] = Bt[0];
                MbusQuery[9] = Bt[1];
                Bt = int2bytes(iLength, 2);
                MbusQuery[10] = Bt[0];
                MbusQuery[11] = Bt[1];
                //接收Server回應資料
                byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];
                Query(tcpClient, MbusQuery, bytes, FC);
                //解析資料
                int j = 0;
                // bytes[8] is the reply's byte count, and registers are read in big-endian pairs.
                // With a count of 4 and data 00 0A 01 00, Value becomes {10, 256}. A count of 0
                // leaves Value as {0}.
                for (int i = 9; i <= byte2int(bytes[8]) + 8; i += 2)
                {
                    Value = ReDim(Value, j);
                    Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                    j++;
                }

                RetVal = 2;
            }
            catch (Throwable e)
            {
                RetVal = 4;
            }
            if (RetVal == 2)
            {
                notifyReadComplete(this.Value, this.flag);
            }
            else
            {
                notifyReadFail(RetVal, this.flag);
            }
        }
    }

    /**
     * FC 16 request object that writes iVAL.length registers starting at iStart.
     */
    class Back_Holding_Write extends Thread
    {
        private int RetVal;
        private int[] Value;
        String flag;

        Socket tcpClient;
        int iBytes;
        int iStart;
        int[] iVAL;
        int iID = 0;
        int FC = 16;

        @Override
        public final void run()
        {
            RetVal = 1;
            try
            {
                //傳送資料封包
                iBytes = iVAL.length;
                // 13 header and PDU bytes before the data, then 2 bytes per register. Three
                // registers give 19 bytes.
                byte[] MbusQuery = new byte[(iBytes * 2) + 12 + 1];
                Value = new int[1];
                byte[] Bt = int2bytes(iID, 2);
                MbusQuery[0] = Bt[0];
                MbusQuery[1] = Bt[1];
                MbusQuery[2] = 0;
                MbusQuery[3] = 0;
                MbusQuery[4] = 0;
                // The length is unit + FC + address + quantity + byte count + data = 2n + 7. Only
                // its low byte is stored, with byte 4 left at 0.
                MbusQuery[5] = int2bytes((iVAL.length * 2) + 7, 2)[1];
                MbusQuery[6] = 1;
                MbusQuery[7] = (byte) FC;
                Bt = int2bytes(iStart, 2);
                MbusQuery[8] = Bt[0];
                MbusQuery[9] = Bt[1];
                Bt = int2bytes(iBytes, 2);
                MbusQuery[10] = Bt[0];
                MbusQuery[11] = Bt[1];
                // The byte count is twice the low byte of the register count; three registers give
                // 6.
                MbusQuery[12] = (byte) (byte2int(Bt[1])*2);
                int j = 0;
                // Data starts at byte 13, with each value truncated to 16 bits, high byte first.
                for (int i = 13; i <= iBytes * 2 + 12; i += 2)
                {
                    byte[] Bt1 = int2bytes(iVAL[j], 2);
                    MbusQuery[i] = Bt1[0];
                    MbusQuery[i + 1] = Bt1[1];
                    j++;
                }
                //接收Server回應資料
                byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];
                Query(tcpClient, MbusQuery, bytes, FC);
                //解析資料
                j = 0;
                // Copies the first 12 reply bytes as unsigned ints for WriteComplete.
                for (int i = 0; i <= 11; i++)
                {
                    this.Value = ReDim(Value, j);
                    Value[j] = byte2int(bytes[i]);
                    j++;
                }
                RetVal = 2;
            }
            catch (Throwable e)
            {
                RetVal = 4;
            }
            if (RetVal == 2)
            {
                notifyWriteComplete(Value, this.flag);
            }
            else
            {
                notifyWriteFail(RetVal, this.flag);
            }
        }
    }

    /**
     * FC 1 request object that returns iLength bits, least significant bit of each reply byte
     * first.
     */
    class Back_CoilStatus_Read extends Thread
    {
        private int RetVal;
        private int[] Value;
        String flag;
        Socket tcpClient;
        int iLength;
        int iStart;
        int iID = 0;
        int FC = 1;

        @Override
        public final void run()
        {
            RetVal = 1;
            Value = new int[1];
            try
            {

                byte[] MbusQuery = new byte[12];
                byte[] Bt = int2bytes(iID, 2);
                MbusQuery[0] = Bt[0];
                MbusQuery[1] = Bt[1];
                MbusQuery[2] = 0;
                MbusQuery[3] = 0;
                MbusQuery[4] = 0;
                MbusQuery[5] = 6;
                MbusQuery[6] = 1;
                MbusQuery[7] = (byte) FC;
                Bt = int2bytes(iStart, 2);
                MbusQuery[8] = Bt[0];
                MbusQuery[9] = Bt[1];
                Bt = int2bytes(iLength, 2);
                MbusQuery[10] = Bt[0];
                MbusQuery[11] = Bt[1];
                byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];
                Query(tcpClient, MbusQuery, bytes, FC);

                short j = 0;
                // Each data byte becomes eight 0/1 entries. For example, 0x05 becomes "101", which
                // parsed as decimal is 101, formatted as "00000101", and reversed by BinaryToBytes
                // into 1,0,1,0,0,0,0,0.
                for (short i = 9; i <= byte2int(bytes[8]) + 8; i++)
                {
                    String binString = Integer.toBinaryString(byte2int(bytes[i]));
                    DecimalFormat format2 = new DecimalFormat("00000000");
                    int ibinString = Integer.valueOf(binString);

                    byte[] b = BinaryToBytes(format2.format(ibinString));
                    for (short k = 0; k < b.length; k++)
                    {
                        this.Value = ReDim(Value, j);
                        Value[j] = byte2int(b[k]);
                        j++;
                    }

                }

                // Trims the padding bits of the last byte so exactly iLength entries remain, and
                // pads with zeros if the reply carried fewer.
                this.Value = ReDim(Value, iLength - 1);
                RetVal = 2;
            }
            catch (Throwable e)
            {
                RetVal = 4;
            }
            if (RetVal == 2)
            {
                notifyReadComplete(this.Value, this.flag);
            }
            else
            {
                notifyReadFail(RetVal, this.flag);
            }
        }
    }

    /**
     * FC 2 request object; it builds the same frame and decodes the same bits as the coil read.
     */
    class Back_InputStatus_Read extends Thread
    {
        private int RetVal;
        private int[] Value;
        String flag;
        Socket tcpClient;
        int iLength;
        int iStart;
        int iID = 0;
        int FC = 2;

        @Override
        public final void run()
        {
            RetVal = 1;
            Value = new int[1];
            try
            {
                byte[] MbusQuery = new byte[12];
                byte[] Bt = int2bytes(iID, 2);
                MbusQuery[0] = Bt[0];
                MbusQuery[1] = Bt[1];
                MbusQuery[2] = 0;
                MbusQuery[3] = 0;
                MbusQuery[4] = 0;
                MbusQuery[5] = 6;
                MbusQuery[6] = 1;
                MbusQuery[7] = (byte) FC;
                Bt = int2bytes(iStart, 2);
                MbusQuery[8] = Bt[0];
                MbusQuery[9] = Bt[1];
                Bt = int2bytes(iLength, 2);
                MbusQuery[10] = Bt[0];
                MbusQuery[11] = Bt[1];
                byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];
                Query(tcpClient, MbusQuery, bytes, FC);
                short j = 0;
                for (short i = 9; i <= byte2int(bytes[8]) + 8; i++)
                {
                    String binString = Integer.toBinaryString(byte2int(bytes[i]));
                    DecimalFormat format2 = new DecimalFormat("00000000");
                    int ibinString = Integer.valueOf(binString);
                    byte[] b = BinaryToBytes(format2.format(ibinString));
                    for (short k = 0; k < b.length; k++)
                    {
                        this.Value = ReDim(Value, j);
                        Value[j] = byte2int(b[k]);
                        j++;
                    }
                }
                // Trims or pads to exactly iLength entries, as in the coil read.
                this.Value = ReDim(Value, iLength - 1);
                RetVal = 2;
            }
            catch (Throwable e)
            {
                RetVal = 4;
            }
            if (RetVal == 2)
            {
                notifyReadComplete(this.Value, this.flag);
            }
            else
            {
                notifyReadFail(RetVal, this.flag);
            }
        }
    }

    /**
     * FC 4 request object; it builds the same frame and decodes the same big-endian pairs as the
     * holding-register read.
     */
    class Back_Input_Read extends Thread
    {
        private int RetVal;
        private int[] Value;
        String flag;
        Socket tcpClient;
        int iLength;
        int iStart;
        int iID = 0;
        int FC = 4;

        @Override
        public final void run()
        {
            RetVal = 1;
            Value = new int[1];
            try
            {
                byte[] MbusQuery = new byte[12];
                byte[] Bt = int2bytes(iID, 2);
                MbusQuery[0] = Bt[0];
                MbusQuery[1] = Bt[1];
                MbusQuery[2] = 0;
                MbusQuery[3] = 0;
                MbusQuery[4] = 0;
                MbusQuery[5] = 6;
                MbusQuery[6] = 1;
                MbusQuery[7] = (byte) FC;
                Bt = int2bytes(iStart, 2);
                MbusQuery[8] = Bt[0];
                MbusQuery[9] = Bt[1];
                Bt = int2bytes(iLength, 2);
                MbusQuery[10] = Bt[0];
                MbusQuery[11] = Bt[1];
                byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];
                Query(tcpClient, MbusQuery, bytes, FC);
                int j = 0;
                for (int i = 9; i <= byte2int(bytes[8]) + 8; i += 2)
                {
                    this.Value = ReDim(Value, j);
                    Value[j] = byte2int(bytes[i]) * 256 + byte2int(bytes[i + 1]);
                    j++;
                }

                RetVal = 2;
            }
            catch (Throwable e)
            {
                RetVal = 4;
            }
            if (RetVal == 2)
            {
                notifyReadComplete(this.Value, this.flag);
            }
            else
            {
                notifyReadFail(RetVal, this.flag);
            }
        }
    }

    /**
     * FC 15 request object that writes one coil per entry of iVAL.
     */
    class Back_Coli_Write extends Thread
    {
        private int RetVal;
        private int[] Value;
        String flag;
        Socket tcpClient;
        int iBytes;
        int iStart;
        byte[] iVAL;
        int iID = 0;
        int FC = 15;

        @Override
        public final void run()
        {
            RetVal = 1;
            try
            {
                //傳送資料封包
                byte[] b = BinaryArrayToBytes(this.iVAL);

                iBytes = iVAL.length;
                byte[] MbusQuery = new byte[b.length + 12 + 1];
                Value = new int[1];
                byte[] Bt = int2bytes(iID, 2);
                MbusQuery[0] = Bt[0];
                MbusQuery[1] = Bt[1];
                MbusQuery[2] = 0;
                MbusQuery[3] = 0;
                MbusQuery[4] = 0;
                // The length is unit + FC + address + quantity + byte count + packed data =
                // b.length + 7; only its low byte is stored.
                MbusQuery[5] = int2bytes(b.length + 7, 2)[1];
                MbusQuery[6] = 1;
                MbusQuery[7] = (byte) FC;
                Bt = int2bytes(iStart, 2);
                MbusQuery[8] = Bt[0];
                MbusQuery[9] = Bt[1];
                // The quantity field is the coil count, while byte 12 holds the packed byte count.
                Bt = int2bytes(iBytes, 2);
                MbusQuery[10] = Bt[0];
                MbusQuery[11] = Bt[1];
                MbusQuery[12] = (byte) b.length;
                int j = 0;
                for (int i = 13; i <= b.length + 12; i++)
                {
                    MbusQuery[i] = b[j];
                    j++;
                }

                //接收Server回應資料
                byte[] bytes = new byte[tcpClient.getReceiveBufferSize()];
                Query(tcpClient, MbusQuery, bytes, FC);
                //解析資料
                j = 0;
                // Like the holding write, WriteComplete receives the first 12 reply bytes.
                for (int i = 0; i <= 11; i++)
                {
                    this.Value = ReDim(Value, j);
                    Value[j] = byte2int(bytes[i]);
                    j++;
                }

                RetVal = 2;
            }
            catch (Throwable e)
            {
                RetVal = 4;
            }
            if (RetVal == 2)
            {
                notifyWriteComplete(Value, this.flag);
            }
            else
            {
                notifyWriteFail(RetVal, this.flag);
            }
        }
    }

    /**
     * The only address format that the string overloads convert.
     */
    enum PLCType
    {
        FBs
    }
}
