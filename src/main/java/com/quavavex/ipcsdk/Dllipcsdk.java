/*
 * Declares JNI bindings to the "native-lib" library for talking to a device at an address and port
 * with a user name and password. Each Start call returns a long handle that is passed to the
 * matching Stop call, and between them the native side calls back with media frames and their
 * metadata through CBRawData, or with events through CBCmdData. IPCNET_GetFDImageInfo fills a
 * buffer the caller supplies, up to buflen bytes.
 */
package com.quavavex.ipcsdk;

public class Dllipcsdk {
    public interface CBRawData  {
        void RawData(int posTime, int frameType, int width, int height, int fps, int vou, int lens_id, int ir, int motion, int blank, int occlusion, int tidx, int ridx, byte[] pData, int nDatalen);
    }
    public interface CBCmdData  {
        void CmdData( int event_kind,int event_code,int msgCount,byte[] pDatas,int nDataLen);
    }
    public static native long IPCNET_StartRawData( String ipaddr, int port, int startcode, String strUserName, String strPwd, int nStarStreamIdx, CBRawData cbRawData);
    public static native boolean IPCNET_StopRawData(long hRawData);
    public static native long IPCNET_StartCmdData( String ipaddr, int port,String strUserName, String strPwd,CBCmdData cbCmdata);
    public static native boolean IPCNET_StopCmdData(long hcmdData);
    public static native int IPCNET_GetFDImageInfo(String ipaddr, int port, int posTime, int start_idx, byte []imagelistbuffer, int buflen);
    static {

        // Runs when the class is first initialized, so the library is loaded before any native
        // method here can be called; if it cannot be found, UnsatisfiedLinkError is thrown.
        System.loadLibrary("native-lib");
    }
}
