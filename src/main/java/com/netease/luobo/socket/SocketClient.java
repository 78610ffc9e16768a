/*
 * Keeps one line-based TCP connection: outgoing messages are UTF-8 text ended by CRLF, and each
 * incoming CRLF-ended line is passed to an Android Handler as a message with what 1. start
 * connects on a ConnectThread, which writes the first message and then starts a ReadThread and a
 * SendThread that share the socket, its streams and the state flag. send only enqueues for
 * SendThread. Timers watch liveness (a 10 s start timer, a 35 s silence timer and a 30 s
 * heartbeat), and failures reach the SocketClientListener before close.
 */
package com.netease.luobo.socket;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
    /**
     * Filled by send and the heartbeat and drained only by SendThread; close clears it, so
     * messages still queued at close are dropped.
     */
    private final LinkedBlockingQueue<String> sendQueue = new LinkedBlockingQueue<String>();
    /**
     * Monitor that SendThread waits on while the queue is empty; send notifies it.
     */
    private final Object lock = new Object();
    /**
     * Every worker loop stops once state holds this value; only close sets it.
     */
    private final int closedState = 1;
    private final int okState = 200;
    /**
     * Nulled by close, so callbacks made after close reach no one; every use checks it for null.
     */
    public SocketClientListener listener;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Timer heartbeatTimer;
    private Timer timeoutTimer;
    private int state;
    private ReadThread readThread;
    private SendThread sendThread;
    private ConnectThread connectThread;
    private ByteArrayOutputStream readBuffer;
    private final String host;
    private final int port;
    private int retryCount = 0;
    private final int maxRetries = 10;
    private String message;
    /**
     * True only after the first full line arrives, not at TCP connect; it decides whether a
     * failure is reported as onConnectResult(false) or as onError.
     */
    private boolean connected = false;
    private final Handler handler;

    public SocketClient(String host, int port, Handler handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;

        Log.e("SocketClient","---------------new 35's timer-------------");
        // Armed at construction, so the 10 s count starts before start is called. If no line has
        // arrived when it fires, the listener gets onConnectResult(false); normally the first line
        // cancels it and arms the 35 s silence timer instead.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e("SocketClient", "35's Timer timeout.......................");
                if (!connected) {
                    if (listener != null) {
                        listener.onConnectResult(false, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(null);
                    }
                }
            }
        },10000);
    }

    /**
     * Connects on a new thread so the caller never blocks on the 10 s connect timeout; msg becomes
     * the first line sent.
     */
    public void start(String msg ,SocketClientListener listener) {
        this.listener = listener;
        message = msg;
        connectThread =  new ConnectThread();
        connectThread.start();

    }

    /**
     * close nulls socket only when it was connected, so after such a close this reports false.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Never writes directly: the message is queued and SendThread is woken. Messages queued before
     * SendThread starts go out once it runs.
     */
    public void send(String msg) {
        synchronized (lock) {
            sendQueue.add(msg);
            lock.notifyAll();
        }
    }

    private void connectSocket() {
        Log.e("SocketClient", "------------------------------connectSocket begin---------------------------------");
        connected = false;
        try {
            socket = new Socket();
            // Blocks this thread for up to 10 s; a refusal or a timeout throws into the catch
            // below.
            socket.connect(new InetSocketAddress(host, port),10000);// 连接超时时间10S
             if (socket != null && socket.isConnected()) {
                state = okState;
                outputStream = socket.getOutputStream();
                // The first message carries the auth token, so its content is not logged
                Log.e("SocketClient", "send message ----->");
                outputStream.write((message + "\r\n").getBytes("UTF-8"));
                 outputStream.flush();
                inputStream = socket.getInputStream();
            }
        } catch (Exception e) {
            Log.e("SocketClient", "connectSocket fialed.......................");
            // The listener is told before close, because close nulls it.
            if (listener != null) {
                listener.onConnectResult(false, e);
            }
            close();
            Log.e("SocketClient", "------------------------------connectSocket end---------------------------------");
            return;
        }
        Log.e("SocketClient", "------------------------------connectSocket end---------------------------------");
        if (socket != null && socket.isConnected()) {
            // Sends a JSON object holding the current time every 30 s, starting 30 s after
            // connect; 30 s fits inside ReadThread's 35 s silence window.
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("t", System.currentTimeMillis());
                        send(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 30 * 1000, 30 * 1000);
        }
        readThread = new ReadThread();
        readThread.start();
        sendThread = new SendThread();
        sendThread.start();
    }

    /**
     * Order matters: state is set first so the loops see closedState, the listener is nulled so no
     * more callbacks go out, the timers are cancelled, the socket is closed so a blocked read ends
     * with an exception, and then the threads are interrupted so SendThread leaves its wait. The
     * worker threads call this themselves, and a second call finds most fields already null.
     */
    public void close() {
        Log.e("SocketClient", "socket close!");
        state = closedState;
        sendQueue.clear();
        if (listener != null) {
            listener = null;
        }
        retryCount = 0;
        try {
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            if (socket != null && socket.isConnected()) {
                if (!socket.isInputShutdown()) {
                    socket.shutdownInput();
                }
                if (!socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
                socket.close();
                socket = null;
                if (readBuffer != null) {
                    readBuffer.close();
                }

            }
            if (readThread != null && readThread.isAlive()) {
                readThread.interrupt();
                readThread = null;
            }
            if (sendThread != null && sendThread.isAlive()) {
                // Interrupting wakes SendThread from lock.wait; its InterruptedException handler
                // re-checks the loop condition, which now fails.
                sendThread.interrupt();
                sendThread = null;
            }
            if (connectThread != null && connectThread.isAlive()) {
                connectThread.interrupt();
                connectThread = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
        }
    }

    /**
     * onConnectResult(false, e) means no line arrived, with e null for a timeout or an early
     * close; onConnectResult(true, null) comes with the first line; onError means a failure after
     * that. Calls come from the connect, read, send and timer threads.
     */
    public interface SocketClientListener {
        void onConnectResult(boolean success, Exception e);

        void onError(Exception e);
    }

    public class ConnectThread extends Thread {
        public void run() {
            connectSocket();
        }
    }

    /**
     * Appends each read to readBuffer and cuts off every complete CRLF line. Ends when state turns
     * closed, at end of stream or on any exception; a failure is reported as
     * onConnectResult(false) before the first line and as onError after it, and then close runs.
     */
    public class ReadThread extends Thread {
        @Override
        public void run() {
            Log.e("SocketClient", "------------------------------ReadThread begin---------------------------------");
            try {
                readBuffer = new ByteArrayOutputStream();
                int len = 0;
                byte[] buffer = new byte[1024];
                String pattern = "\r\n";
                while (state != closedState
                        && socket != null
                        && socket.isConnected()
                        && !socket.isInputShutdown()
                        ) {
                    readBuffer.flush();
                    while (state != closedState
                            && socket != null
                            && socket.isConnected()
                            && !socket.isInputShutdown()
                            ) {
                        // Blocks until data arrives; close makes it throw.
                        len = inputStream.read(buffer);
                        if (len == -1) {
                            if (state == closedState) {
                                break;
                            }
                            // The server closed its end: handled below as a failed read, which
                            // tells the listener and closes this side.
                            throw new IOException("connection closed by the server");
                        }
                        Log.e("SocketClient", "recv bytes <<<<<:[ " + len + " ]");
                        if (state == closedState
                                || socket == null
                                || !socket.isConnected()
                                || socket.isInputShutdown()
                                ) {
                            Log.e("SocketClient", "recv bytes OOOOOOOOOOOOO:[ " + len + " ]");
                            break;
                        }
                        readBuffer.write(buffer, 0, len);
                        // One char a byte (ISO-8859-1) until a whole line is cut off, so a
                        // character split between two reads is decoded (UTF-8) only when whole.
                        String src = new String(readBuffer.toByteArray(), "ISO-8859-1");
                        // Example: with readBuffer holding "ab\r\ncd", index is 2, content becomes
                        // "ab", and "cd" is written back as the start of the next line; a later
                        // read of "\r\n" then yields "cd".
                        int index = src.indexOf(pattern);
                        while (index != -1) {
                            // Msg buffer includes at lease one '\r\n'
                            String content = new String(src.substring(0, index).getBytes("ISO-8859-1"), "UTF-8");
                            readBuffer.flush();
                            // Refilled with only the bytes after the separator, so each line is
                            // delivered once.
                            readBuffer.reset();
                            String remainder = src.substring(index + pattern.length(), src.length());
                            byte[] bytes = remainder.getBytes("ISO-8859-1");
                            readBuffer.write(bytes, 0, bytes.length);
                            Log.e("SocketClient", "recv message <<<<<:[ " + content + " ]");
                            // SocketHandler parses the line into a SocketResponse on the Handler's
                            // thread.
                            if(handler != null){
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = content;
                                handler.sendMessage(msg);
                            }

                            // The first received message marks the connection as established
                            if (!connected) {
                                connected = true;
                                if (listener != null) {
                                    listener.onConnectResult(true, null);
                                }
                            }
                            src = new String(readBuffer.toByteArray(), "ISO-8859-1");
                            index = src.indexOf(pattern);
                            // Rearmed only once no complete line is left, so a burst of lines
                            // resets it once; if 35 s then pass without another full line, the
                            // listener gets onError.
                            if (index == -1) {
                                timeoutTimer.cancel();
                                Log.e("SocketClient", "---------------new 35's timer-------------");
                                timeoutTimer = new Timer();
                                timeoutTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Log.e("SocketClient", "35's Timer timeout.......................");
                                        if (listener != null) {
                                            listener.onError(null);
                                        }
                                    }
                                }, 35000);
                            }
                        }
                    }
                    if (state == closedState
                            || socket == null
                            || !socket.isConnected()
                            || socket.isInputShutdown()
                            ) {
                        break;
                    }
                }

                // Closed on this side before any message arrived
                if (!connected) {
                    if (listener != null) {
                        listener.onConnectResult(false, null);
                    }
                }

                readBuffer.close();
            } catch (Exception e) {

                // The null check matters here: if another thread closed the client first, the
                // listener is already gone and nothing is reported.
                if(!connected){
                    if (listener != null) {
                        listener.onConnectResult(false, e);
                    }
                }else{
                    Log.e("SocketClient", "Exception.......................");
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                // Also stops SendThread and the timers, so one failed read tears down the whole
                // client.
                SocketClient.this.close();
            }
            Log.e("SocketClient", "------------------------------ReadThread end---------------------------------");
        }
    }

    /**
     * Writes queued messages one at a time. A write failure reports onError, even before the first
     * line has arrived, and closes the client.
     */
    public class SendThread extends Thread {
        @Override
        public void run() {
            Log.e("SocketClient", "------------------------------SendThread begin---------------------------------");
            try {
                while (state != closedState
                        && socket != null
                        && socket.isConnected()
                        && !socket.isOutputShutdown()
                        ) {
                    try {
                        String message;
                        synchronized (lock) {
                            // poll and wait share the lock with send's add and notifyAll, so a
                            // message added between them cannot be missed.
                            message = sendQueue.poll();
                            if (message == null) {
                                lock.wait();
                            }
                        }

                        if (message != null
                                && state != closedState
                                && socket != null
                                && socket.isConnected()
                                && !socket.isOutputShutdown()
                                && !TextUtils.isEmpty(message)
                                ) {
                            Log.e("SocketClient", "send message >>>>>:[ " + message + " ]");
                            outputStream.write((message + "\r\n").getBytes("UTF-8"));
                            outputStream.flush();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from close lands here; the loop condition then sees
                        // closedState and the thread ends.
                        continue;
                    }
                }
            } catch (Exception e) {
                Log.e("SocketClient", "Exception.......................");
                if (listener != null) {
                    listener.onError(e);
                }
                SocketClient.this.close();
            }
            Log.e("SocketClient", "------------------------------SendThread end---------------------------------");
        }
    }
}
