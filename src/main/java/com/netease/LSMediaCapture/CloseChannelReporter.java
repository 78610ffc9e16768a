/*
 * Reports a stream's close to a stats endpoint with one blocking HTTP GET, then tells
 * LiveStreamManager whether it worked. setMediaCapturePara must be called before
 * sendCloseHeartbeat, because both the success path and the failure paths call back into it.
 * setLogConfig is optional, since each log call first checks logUtil for null. sendCloseHeartbeat
 * runs on the caller's thread and can block for up to the 10-second connect timeout plus the
 * 10-second read timeout.
 */
package com.netease.LSMediaCapture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends the media file name to the close-channel endpoint. Success or failure is reported back
 * through LiveStreamManager's onCloseChannelFinished and onCloseChannelFailed.
 */
public class CloseChannelReporter 
{
    private static final String LOG_TAG = "LiveStream";
    public static final int FLAG_NONE      = 0;
    public static final int FLAG_CAMERA    = 1;
    public static final int FLAG_AUDIO     = 1 << 1;
    public static final int FLAG_VIDEO     = 1 << 2;
    public static final int FLAG_NETWORK   = 1 << 3;
    public static final int FLAG_STATS     = 1 << 4;
    public static final int FLAG_HEARTBEAT = 1 << 5;
    public static final int FLAG_ALL       = FLAG_AUDIO|FLAG_VIDEO;
    public static final int FLAG_DEFAULT   = FLAG_AUDIO;
    private LiveStreamManager mediaCapturePara;
    private int  logLevel;
    private String logPath;
    private LsLogUtil logUtil;
    
	public CloseChannelReporter() {
    }
	
    public void setMediaCapturePara(LiveStreamManager mediaCapturePara)
    {
        this.mediaCapturePara = mediaCapturePara;
    }
    public void setLogConfig(int logLevel, String logPath, LsLogUtil logUtil)
    {
        this.logLevel = logLevel;
        this.logPath = logPath;
        this.logUtil = logUtil;
    }
    public void sendCloseHeartbeat(String mediaFileName)
    {
        HttpURLConnection conn = null;
        try {
            String url = "http://sdkstats.example/closechannel";
            // The file name is URL-encoded as UTF-8 before it is added as the url parameter, so "a
            // b/c" is sent as "a+b%2Fc".
            String getURL = url + "?" + "url=" + URLEncoder.encode(mediaFileName, "UTF-8");
            URL urlTest = new URL(getURL);                                          
            conn = (HttpURLConnection)urlTest.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            // The status code is read but not checked. An error status still fails, because
            // getInputStream throws an IOException for it.
            conn.getResponseCode();
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String lines = reader.readLine();
            // Success means only that the first line of the body parsed as a JSON object. An empty
            // or non-JSON body makes this throw, which goes to the generic Exception branch as a
            // failure.
            JSONObject rspObject = new JSONObject(lines);
            reader.close();
            conn.disconnect();
            
            if(logUtil != null) {
                logUtil.log(ServerConfigFetcher.LOG_INFO, "send close Heartbeat finished", "info");
            }
            mediaCapturePara.onCloseChannelFinished();
        } catch (IOException e) {
            mediaCapturePara.onCloseChannelFailed();
            if(logUtil != null) {
                logUtil.log(ServerConfigFetcher.LOG_ERROR, "send close Heartbeat error:IOException", "error");
            }
        } catch (Exception e) {
            mediaCapturePara.onCloseChannelFailed();
            if(logUtil != null) {
                logUtil.log(ServerConfigFetcher.LOG_ERROR, "send close Heartbeat error:Exception", "error");
            }
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
}
