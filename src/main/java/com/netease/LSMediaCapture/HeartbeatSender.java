/*
 * Posts the current push address as JSON to a fixed statistics endpoint and feeds the reply back
 * into the LiveStreamManager set through setMediaCapturePara. sendHeartbeat runs synchronously: it
 * writes the body, reads the whole reply, updates the shared static serverTime, action and
 * interval fields, then calls exactly one of onHeartbeatLogFinished or onHeartbeatLogFailed.
 * setMediaCapturePara must be called first, because every outcome path, the catch blocks included,
 * calls the manager.
 */
package com.netease.LSMediaCapture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HeartbeatSender {
    public static final  int FLAG_0 = 0;
    public static final  int FLAG_1 = 1;
    public static final  int FLAG_2 = 2;
    public static final  int FLAG_4 = 4;
    public static final  int FLAG_8 = 8;
    public static final  int FLAG_16 = 16;
    public static final  int FLAG_32 = 32;
    public static final  int FLAG_6 = (FLAG_2 | FLAG_4);
    public static final  int FLAG_2_ALT = FLAG_2;

    private static final String LOG_TAG = "ExampleLiveStream";
    /**
     * Static and shared by every instance, so setPushUrl on any instance changes what all of them
     * send.
     */
    public static String pushUrl;
    public static long serverTime = 0;

    /**
     * Starts equal to interval, so a server reply of 10 triggers nothing; only a value that
     * differs from the last one reaches setServerInterval.
     */
    public static int lastInterval = 10;
    public static int interval = 10;

    public static int action = 0;

    private int logLevel;
    private String logPath;
    private LsLogUtil logUtil;
    private LiveStreamManager mediaCapturePara;

    public void setMediaCapturePara(LiveStreamManager mediacapturePara)
    {
        mediaCapturePara = mediacapturePara;
    };

    public void setLogConfig(int logLevel, String logPath, LsLogUtil logUtil) {
        this.logLevel = logLevel;
        this.logPath = logPath;
        this.logUtil = logUtil;
    }


    public void setPushUrl(String mediaFileName){
        pushUrl = mediaFileName;
    }

    public void sendHeartbeat()
    {
        HttpURLConnection conn = null;
        String body = "";
        try {
            String url = "http://stats.example/sdkstats/report/type=1?version=1";
            URL urlTest = new URL(url);
            // post请求
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("push_url",pushUrl);
            // JSONObject writes forward slashes as \/; the replace gives the server plain slashes
            // in the push address.
            body = jsonObject.toString().replace("\\/", "/");
            conn = (HttpURLConnection) urlTest.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // 获取conn的输出流，往服务端写数据
            OutputStream outputStream = conn.getOutputStream();
            // getBytes uses the platform default charset, which on Android is UTF-8 and so matches
            // the declared header.
            outputStream.write(body.getBytes());
            // Sends the request and blocks for up to the 30-second read timeout; a timeout
            // surfaces as an IOException.
            int response = conn.getResponseCode(); // 获取服务器返回状态

            if (response == HttpURLConnection.HTTP_OK) {
                // 处理服务器的响应结果
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // 把is写入到baos中
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // The reply must be a single JSON object; anything else makes the JSONObject
                // constructor throw, and the generic catch then reports the heartbeat as failed.
                String jsonString = baos.toString();
                baos.close();
                is.close();
                // 输出结果其实就是字符串不过是json格式的
                JSONObject resultObject = new JSONObject(jsonString);
                if(resultObject.has("time")) {
                    serverTime = resultObject.getLong("time");
                }
                if(resultObject.has("action")) {
                    // get returns Object, so the cast succeeds only for an Integer value; a Long
                    // or string value throws ClassCastException and ends in onHeartbeatLogFailed.
                    // An action of 1 calls onServerStop before interval handling and before the
                    // finished callback.
                    action = (int)resultObject.get("action");
                    if(action==1){
                        mediaCapturePara.onServerStop();
                    }
                }
                if(resultObject.has("interval")){
                    interval = (int)resultObject.get("interval");
                    // Example: with lastInterval 10, a reply of 15 calls setServerInterval(15) and
                    // stores 15; a later reply of 15 does nothing.
                    if(interval!=lastInterval){
                        mediaCapturePara.setServerInterval(interval);
                        lastInterval = interval;
                    }

                }

                if (logUtil != null)
                    logUtil.log(ServerConfigFetcher.LOG_INFO, "send heartbeat log finished", "info");

                // Runs after the stop and interval handling, so the manager already holds the
                // updated state when it is notified.
                mediaCapturePara.onHeartbeatLogFinished();

            } else {
                // 处理出错信息
                if(logUtil!=null)
                    logUtil.log(ServerConfigFetcher.LOG_ERROR, "send statics log failed code: " + response, "error");
                mediaCapturePara.onHeartbeatLogFailed();
            }

        } catch (IOException e) {
            mediaCapturePara.onHeartbeatLogFailed();
            if(logUtil!=null)
                logUtil.log(ServerConfigFetcher.LOG_ERROR, "send heartbeat log error:IOException", "error");
        } catch (Exception e){
            mediaCapturePara.onHeartbeatLogFailed();
            if(logUtil!=null)
                logUtil.log(ServerConfigFetcher.LOG_ERROR, "send heartbeat log error:Exception", "error");
        } finally {
            // Runs on every path and releases the connection even after an exception.
            if(conn!=null)
                conn.disconnect();
        }


    }

}
