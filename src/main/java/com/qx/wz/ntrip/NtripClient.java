/*
 * Keeps an NTRIP v1 connection on a background thread started by the constructor. The thread idles
 * until start() sets the state to running. It then connects to the host and port from
 * WzNtripSetting, sends a GET request whose headers come from that setting, writes one GGA
 * sentence for the stored position, and reads the reply. The first chunk is checked for a status
 * line; after ICY 200 OK, the bytes past the blank header line and every later chunk go to the
 * listener as NtripData. On end of stream, a timeout, an error or any other status line, the
 * socket is closed and the outer loop connects again until stop() sets the terminal state.
 */
package com.qx.wz.ntrip;

import android.content.Context;
import android.os.Looper;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.ConditionsTrueDo;
import com.cyrenex.android.common.util.network.NetworkManager;
import com.cyrenex.android.common.util.nmea.parser.GGAParser;
import net.sf.marineapi.nmea.util.Position;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.exception.WzException;
import com.qx.wz.util.WzUtils;
import com.qx.wz.util.internal.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Runnable supplies the worker body; ConditionsTrueListener lets conditionsDo call getParam, which
 * forwards values to dispatchState.
 */
public final class NtripClient implements ConditionsTrueDo.ConditionsTrueListener, Runnable {
    /**
     * Silence limit in milliseconds: 150 * 1000 = 150000, so 150 s without a returned read ends
     * the session while dataFlowing is true.
     */
    private static final long LIMIT_TIME = 150 * 1000;
    /**
     * Only start() and stop() write state: INIT keeps the worker idle, RUNNING lets it connect,
     * TERMINAL ends the read loop and then the outer loop.
     */
    private static final int STATE_INIT = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_TERMINAL = 3;
    // 模拟伪GGA数据
    private static GGAParser ggaParser =
        new GGAParser("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");
    /** Ntrip服务器相关参数 */
    private WzNtripSetting setting;
    /** 连接后随GGA数据发送给服务器的经纬度 */
    private double latitude;
    /**
     * Set once in the constructor, so every reconnect sends the same position in its GGA sentence.
     */
    private double longitude;
    /**
     * qxCloudThread连接状态: 1:init初始化;2:running运行;3:terminal终止
     */
    private volatile int state = STATE_INIT;
    /**
     * Socket and streams exist for one connection only; run()'s finally block closes and nulls
     * them, and stop() may close socket from another thread.
     */
    private Socket socket = null;
    private InputStream inputStream = null;
    /**
     * While this is null, writeToServer returns at once, so sendLine before or between connections
     * sends nothing.
     */
    private OutputStream outputStream = null;
    /** 这里使用的ntripVersion等于ntripv1 */
    private String ntripVersion = "ntripv1";
    /**
     * Queue for log codes added by logCode; setListener sets its flag.
     */
    private ConditionsTrueDo<Integer> conditionsDo;
    /**
     * Null until setListener, and until then data and states are not delivered anywhere.
     */
    private NtripListener listener;
    /**
     * true:最近一次向服务器写数据成功;/false:写数据失败或判定为超时
     */
    private volatile boolean dataFlowing = false;
    /**
     * Last code given to the listener; dispatchState skips a code equal to it, so a repeated state
     * is reported once until another code arrives.
     */
    private int lastState = -1;

    private NetworkManager networkManager;

    /**
     * 构造方法,备注 接口调用中使用 经纬度实例化
     * 
     * @param context 上下文
     * @param setting Ntrip配置类
     * @param latitude 地图中心实际经纬度
     * @param longitude 地图中心实际经纬度
     */
    public NtripClient(final Context context, final WzNtripSetting setting, final double latitude,
        final double longitude) {

        context.getApplicationContext();

        this.setting = setting;
        this.latitude = latitude;
        this.longitude = longitude;
        // 数据变化监听
        conditionsDo = new ConditionsTrueDo<>(this);
        NetworkManager.init(context);
        // The worker thread starts right after these fields are set and polls once a second until
        // start() is called.
        networkManager = NetworkManager.getIntance();
        // 创建&启动线程
        new Thread(this).start();
    }

    /**
     * Outer loop makes one connection attempt per pass; an IOException or other exception from an
     * attempt is logged and followed by a 500 ms pause, so attempts go on until state is TERMINAL.
     */
    @Override
    public void run() {

        // 上报线程启动
        logCode(CloudLogCode.NTRIP_THREAD_START);

        // Gives this worker thread a Looper once, before any connection attempt.
        Looper.prepare();

        // 当前为终止状态时，循环停止,不循环
        while (state != STATE_TERMINAL) {
            try {
                // Before start(), the worker checks the state once a second without opening a
                // socket.
                if (state != STATE_RUNNING) {
                    Thread.sleep(1000);
                    continue;
                }

                // 无网时不连接，稍后再检查
                if (!networkManager.isNetworkAvailable()) {
                    // With no network, it checks again every 500 ms.
                    Thread.sleep(500);
                    continue;
                }
                try {

                    // A new socket for each attempt; connect throws after 10000 ms without
                    // success, and the outer catch logs that as an IO error.
                    InetSocketAddress inetSocketAddress =
                        new InetSocketAddress(setting.getHost(), setting.getPort());
                    socket = new Socket();
                    socket.connect(inetSocketAddress, 10000);

                    // 连接成功
                    dispatchState(CloudLogCode.NTRIP_ALREADY_CONNECT.getCode());

                    // 连接成功后
                    if (socket.isConnected()) {
                        // 设置超时
                        socket.setSoTimeout(20000);

                        // Each read now blocks at most 20000 ms; every expiry is a
                        // SocketTimeoutException that the inner catch counts.
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();

                        // ntripVersion is only assigned at its declaration, so this branch runs on
                        // every connection.
                        if (ntripVersion.equals("ntripv1")) {

                            StringBuilder request = new StringBuilder();

                            // Request line, then headers, then an empty line that ends the header
                            // block; a null getter value is written as the text null.
                            request.append("GET /" + setting.getMountpoint() + " HTTP/1.0\r\n");

                            request.append("User-Agent: NTRIP_QX TRACK_" + CommonUtils.generateTrackId() + "\r\n");
                            request.append("Accept: */*\r\n");
                            request.append("Connection: close\r\n");
                            request.append("Sdk-Type: " + setting.getSdkType() + "\r\n");
                            request.append("Sdk-Version: " + setting.getSdkVersion() + "\r\n");
                            request.append("ClientId: " + setting.getmClientId() + "\r\n");
                            request.append("ServiceInfo: " + setting.getmServiceInfo() + "\r\n");
                            request.append("DeviceInfo: " + setting.getmDeviceInfo() + "\r\n");
                            request.append("ClientInfo: " + setting.getmClientInfo() + "\r\n");
                            request.append("AccountInfo: " + setting.getmAccountInfo() + "\r\n");
                            request.append("TimeStamp: " + setting.getmTimeStamp() + "\r\n");
                            request.append("Signature: " + setting.getmSignature() + "\r\n");
                            request.append("\r\n");

                            // 发送请求
                            try {
                                // Uses the platform default charset. A failed write goes to the
                                // outer handler, which logs it and connects again.
                                outputStream.write(request.toString().getBytes());
                            } catch (IOException e) {
                                throw e;
                            }
                        }

                        // 向服务器发送GGA数据
                        final Position pos = new Position(latitude, longitude);
                        // ggaParser is static and shared by all instances; its position is set
                        // just before toString so the sentence carries this client's coordinates.
                        ggaParser.setPosition(pos);
                        // writeToServer reports the sentence to onNtripSent, flushes it and sets
                        // dataFlowing, which arms the timeout rule below.
                        writeToServer(ggaParser.toString() + "\r\n");

                        // 4 KB buffer reused by every read, so data is copied out of it before
                        // dispatch.
                        byte[] ioBuffer = new byte[4 * 1024];
                        int bytesRead;
                        // firstLine作用： 当完成数据连接后，首先返回一段字符串，在这里做提前的检测，如果提前错误，则可直接中止
                        boolean firstLine = true;
                        // Turns true once the chunk with the status line has been scanned, whether
                        // or not the blank line was found in it; later chunks are then forwarded
                        // whole.
                        boolean isContentStart = false;
                        // Counted from the connection, so a server that never sends times out too.
                        long lastTime = System.currentTimeMillis();
                        // Counts consecutive read timeouts; any returned read resets it.
                        int timeOutCnt = 0;
                        int offset = 0;
                        String statusLine = null;

                        // Inner loop reads one connection until stop(), end of stream, a non-ICY
                        // status line, the timeout rule, or a timeout on a closed socket.
                        while (state != STATE_TERMINAL) {
                            try {

                                // 超过LIMIT_TIME无数据，或多次读取超时，程序判定为异常
                                if (lastTime != 0 && dataFlowing && ((System.currentTimeMillis() - lastTime) > LIMIT_TIME
                                    || (isContentStart && timeOutCnt > 6))) {
                                    // Timeout rule: while dataFlowing is true, either more than
                                    // 150000 ms since the last returned read (or since
                                    // connecting), or, once content has started, more than 6
                                    // consecutive 20 s timeouts. For example, the seventh timeout
                                    // in a row raises timeOutCnt to 7, and the next pass breaks
                                    // here after about 140 s.
                                    dataFlowing = false;

                                    // 上报超时
                                    logCode(CloudLogCode.NTRIP_TIMEOUT_MANYTIMES);
                                    break;
                                }
                                // 从网络连接中读取Ntrip传来的数据流
                                bytesRead = inputStream.read(ioBuffer, 0, ioBuffer.length);
                                // Any returned read, even end of stream, restarts the silence
                                // clock and clears the count; a timeout skips both steps.
                                lastTime = System.currentTimeMillis();
                                timeOutCnt = 0;

                                // -1 means the server closed the stream; the finally block closes
                                // this side and the outer loop connects again.
                                if (bytesRead < 0) {
                                    // 断开连接，等待再次连接
                                    break;
                                } else if (bytesRead > 0) {
                                    if (!isContentStart) {

                                        if (firstLine) {
                                            // 服务器的首个响应
                                            PopEventBus.debug(new String(ioBuffer, 0, bytesRead));
                                            // 25 is the length of "HTTP/1.0 401 Unauthorized", the
                                            // longest prefix tested; a shorter chunk is taken
                                            // whole, so a 12-byte chunk gives size 12.
                                            int size = 25;
                                            if (size > bytesRead) {
                                                size = bytesRead;
                                            }

                                            statusLine = new String(ioBuffer, 0, size);
                                            // A 401 reports NTRIP_UNAUTHORIZED and drops the
                                            // connection. SOURCETABLE only logs and drops. ICY 200
                                            // OK reports success and carries on. Anything else
                                            // logs an unknown error and drops. Each drop leads to
                                            // a new attempt after the pause.
                                            if (statusLine.startsWith("HTTP/1.0 401 Unauthorized")
                                                || statusLine.startsWith("HTTP 401 Unauthorized")) {

                                                // 用户认证失败
                                                PopEventBus
                                                    .debug("=============NTRIP_UNAUTHORIZED ===========");
                                                dispatchState(CloudLogCode.NTRIP_UNAUTHORIZED.getCode());
                                                break;
                                            } else if (statusLine.startsWith("SOURCETABLE 200 OK")) {
                                                logCode(CloudLogCode.NTRIP_SOURCETABLE_200_OK);
                                                PopEventBus
                                                    .debug("=============NTRIP_SOURCETABLE_200_OK ===========");
                                                break;
                                            } else if (statusLine.startsWith("ICY 200 OK")) {
                                                // Ntrip状态回调 ：认证通过，开始接收差分数据
                                                dispatchState(CloudLogCode.NTRIP_ICY_200_OK.getCode());
                                                PopEventBus
                                                    .debug("=============NTRIP_ICY_200_OK ===========");
                                                firstLine = false;
                                            } else {
                                                // 上报NTRIP未知错误NTRIP_UNKNOWN_ERROR
                                                logCode(CloudLogCode.NTRIP_UNKNOWN_ERROR);
                                                PopEventBus.debug("=============NO NTRIP_ICY_200_OK ===========");

                                                break;
                                            }
                                        }

                                        // 查找响应头结束标记\r\n\r\n，其后的字节为差分数据
                                        offset = 0;
                                        // Scans for CR LF CR LF (13 10 13 10), stopping at
                                        // bytesRead - 4 so offset + 3 stays in range. For example,
                                        // with bytesRead 20 and the marker at 10..13, offset
                                        // becomes 14 and bytes 14..19 (6 bytes) are sent as the
                                        // first data.
                                        while (offset < bytesRead - 3) {
                                            if ((ioBuffer[offset] == 13) && (ioBuffer[offset + 1] == 10)
                                                && (ioBuffer[offset + 2] == 13)
                                                && (ioBuffer[offset + 3] == 10)) {
                                                offset = offset + 4;
                                                // If the marker ends the chunk exactly, nothing is
                                                // sent from this chunk.
                                                if (offset < bytesRead) {
                                                    try {
                                                        int length = bytesRead - offset;
                                                        final byte data[] = new byte[length];
                                                        System.arraycopy(ioBuffer, offset, data, 0, length);
                                                        dispatchData(new NtripData(data, length));
                                                    } catch (final Exception ex) {
                                                    }
                                                }
                                                break;
                                            }
                                            offset++;
                                        }
                                        isContentStart = true;
                                    } else {
                                        // The copy gives the listener its own bytes while ioBuffer
                                        // is filled by the next read.
                                        final byte data[] = new byte[bytesRead];
                                        System.arraycopy(ioBuffer, 0, data, 0, bytesRead);
                                        // 转发差分数据
                                        dispatchData(new NtripData(data, bytesRead));
                                    }
                                }
                            } catch (final SocketTimeoutException e) {
                                // A timeout on an open socket only adds to the count; once the
                                // socket is closed or its output is shut down, the loop ends.
                                if (!socket.isClosed() && !socket.isOutputShutdown()) {
                                    logCode(CloudLogCode.NTRIP_TIMEOUT);
                                    timeOutCnt++;
                                } else {
                                    // 通道已经关闭
                                    logCode(CloudLogCode.NTRIP_TIMEOUT_ALREADY_CLOSE);
                                    break;
                                }
                            }

                        }
                    }
                } finally {
                    // Runs after every attempt, normal or failed. It closes and nulls the input
                    // stream, output stream and socket, then reports NTRIP_FINILLY_CLOSE. An
                    // exception from one close skips the later closes and the report.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                        dispatchState(CloudLogCode.NTRIP_FINILLY_CLOSE.getCode());
                    } catch (Exception e) {
                    }
                }
                // Pause between a finished connection and the next attempt.
                Thread.sleep(500);
            } catch (final IOException e) {
                // 记录异常日志
                logCode(CloudLogCode.NTRIP_IO_ERROR);

                WzUtils.sleepInMillis(500);
            } catch (final Exception e) {
                // 记录异常日志
                logCode(CloudLogCode.NTRIP_RUNTIME_ERROR);
                WzUtils.sleepInMillis(500);
            }
        }

        // 上报线程结束
        logCode(CloudLogCode.NTRIP_THREAD_FINISH);
    }

    /**
     * 开始
     * 
     * @throws WzException
     */
    public void start() throws WzException {
        // 上报启动NTRIP服务
        logCode(CloudLogCode.NTRIP_START);
        // Only changes the state the worker polls, so a connection starts within about a second.
        state = STATE_RUNNING;
    }

    /**
     * 停止
     * 
     * @throws WzException
     */
    public void stop() throws WzException {
        // Set before the socket is closed, so the worker, whose blocked read then throws, finds
        // TERMINAL after its 500 ms pause and leaves both loops.
        state = STATE_TERMINAL;

        // 记录
        logCode(CloudLogCode.NTRIP_STOP);

        // close TCP socket connection
        if (socket != null) {
            try {
                // Closing from this thread makes a read blocked in run() throw; run()'s finally
                // block then closes the streams.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置差分数据监听
     * 
     * @param listener 差分数据读取器
     */
    public void setListener(final NtripListener listener) {
        // A null argument is ignored, so a listener, once set, cannot be cleared; setting one also
        // sets the conditionsDo flag.
        if (listener != null) {
            this.listener = listener;
            this.conditionsDo.setFlag(true);
        }
    }

    public void sendLine(final String line) {
        // Appends CRLF and writes on the current connection; without an open connection, the line
        // is dropped.
        writeToServer(line + "\r\n");
    }

    /**
     * 数据分发
     * 
     * @param data 数据分发
     */
    private void dispatchData(final NtripData data) {
        // Listener exceptions go to PopEventBus.debug, so they cannot end the read loop.
        if (listener != null) {
            try {
                listener.onNtripData(data);
            } catch (Exception e) {
                // ignore
                PopEventBus.debug(e);
            }
        }
    }

    /**
     * 状态信息分发
     * 
     * @param state 状态
     */
    private void dispatchState(final int state) {
        // Deduplicated through lastState, which is updated before the call; listener exceptions
        // are swallowed. For example, NTRIP_FINILLY_CLOSE after repeated failed attempts is
        // reported once until another code is passed.
        if ((listener != null) && (lastState != state)) {
            lastState = state;
            try {
                listener.onNtripStatus(state, null);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * 跨云上报日志
     * 
     * @param codeEnum 日志对象
     */
    private void logCode(final CloudLogCode codeEnum) {
        if (codeEnum != null) {
            // Codes are only queued here and never sent straight to the listener.
            this.conditionsDo.add(codeEnum.getCode());
        }
    }

    /**
     * 通知监听器后向服务器写数据
     *
     * @param s 待发送的内容
     */
    private void writeToServer(final String s) {
        // Without a connection, nothing is reported or written, and dataFlowing keeps its value.
        if (outputStream == null) {
            return;
        }

        try {

            if (null != listener) {
                // Called before the write, so the listener also sees text whose write then fails.
                listener.onNtripSent(s);
            }

            // Encoded with the platform default charset and flushed at once.
            outputStream.write(s.getBytes());
            outputStream.flush();
            dataFlowing = true;
        } catch (final IOException e) {
            // Clearing the flag also turns off the silence check in run().
            dataFlowing = false;
            // 写数据失败
            logCode(CloudLogCode.NTRIP_WIRTE_IO_ERROR);
        }
    }

    @Override
    public void getParam(Object o) {
        // The value is cast to Integer; any other type would throw ClassCastException here.
        dispatchState((Integer) o);
    }

    public boolean isDataFlowing() {
        // Reflects the last write result or timeout decision, not whether bytes are being
        // received.
        return dataFlowing;
    }
}
