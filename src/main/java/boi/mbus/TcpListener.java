package boi.mbus;

import java.util.EventListener;

/**
 * Results of a Tcp master. The flag is the string the caller passed with the request.
 */
public interface TcpListener extends EventListener {
	void ReadComplete(int[] RawData, String flag);
	void ReadFail(int ErrorCode, String flag);
	void WriteComplete(int[] RawData, String flag);
	void WriteFail(int ErrorCode, String flag);
	void ConnectComplete();
	void ConnectFail();
}
