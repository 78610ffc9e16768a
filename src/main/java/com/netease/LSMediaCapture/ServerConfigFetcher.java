/*
 * Fetches stream configuration over HTTP for a given media name and passes the QoS settings to
 * LiveStreamManager. fetchConfig blocks the calling thread for up to a 10-second connect timeout
 * plus a 10-second read timeout. It parses a JSON object from the first response line and copies
 * each key present into a field, so absent keys keep their previous values. setCaptureParams must
 * be called first, because both the success path and every failure path use captureParams. Any
 * failure, such as a network error or a value of the wrong JSON type, calls clearUrlState instead
 * of setQosParams.
 */
package com.netease.LSMediaCapture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ServerConfigFetcher {
    /**
     * Bit values passed as the level argument of LsLogUtil.log by this class and by the capture
     * threads.
     */
    public static final int LOG_OFF = 0;
    public static final int LOG_ERROR = 1;
    public static final int LOG_WARN = 2;
    public static final int LOG_INFO = 4;
    public static final int LOG_DEBUG = 8;
    public static final int LOG_VERBOSE = 16;
    public static final int LOG_TRACE = 32;
    public static final int DEFAULT_QOS_LEVEL = 6;
    public static final int DEFAULT_CHANNEL_COUNT = 2;
    private static final String LOG_TAG = "MediaCaptureSdk";
    private LiveStreamManager captureParams;
    private int logLevel;
    private String logPath;
    private LsLogUtil logUtil;
    /**
     * These fields start as false, null or zero. When a response omits a key, the field keeps its
     * value from the previous call.
     */
    private boolean useIpCenterSchedule = false;
    private String hostPushUrl;
    private boolean androidFilter;
    private int qosAdjustInterval;
    private int qosAdjustThreshold1;
    private int qosAdjustStep1;
    private int qosAdjustThreshold2;
    private int qosAdjustStep2;
    private int qosAdjustThreshold3;
    private int qosAdjustStep3;
    private int qosAdjustThreshold4;
    private int qosType;

    public void setCaptureParams(LiveStreamManager mediacapturePara) {
        this.captureParams = mediacapturePara;
    }

    public void setLogConfig(int logLevel, String logPath, LsLogUtil logUtil) {
        this.logLevel = logLevel;
        this.logPath = logPath;
        this.logUtil = logUtil;
    }

    public void fetchConfig(String mediaFileName) {
        HttpURLConnection conn = null;
        try {
            String url = "http://config-service.example/httpdns";
            // The media name is URL-encoded as UTF-8 into a single query parameter.
            String getURL = url + "?url=" + URLEncoder.encode(mediaFileName, "UTF-8");
            conn = (HttpURLConnection)(new URL(getURL)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            conn.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // The response is a single-line JSON object
            String lines = reader.readLine();

            JSONObject resultObject = new JSONObject(lines);
            if(resultObject.has("ip_center_schedule")) {
                // Each cast needs the exact JSON type. For example, "qos_type":"3" is a String and
                // throws ClassCastException, which the generic catch below handles.
                this.useIpCenterSchedule = ((Boolean)resultObject.get("ip_center_schedule")).booleanValue();
            }

            if(resultObject.has("host_pushurl")) {
                this.hostPushUrl = (String)resultObject.get("host_pushurl");
            }

            if(resultObject.has("android_filter")) {
                this.androidFilter = ((Boolean)resultObject.get("android_filter")).booleanValue();
            }

            if(resultObject.has("qos_adjust_interval")) {
                this.qosAdjustInterval = ((Integer)resultObject.get("qos_adjust_interval")).intValue();
            }

            if(resultObject.has("qos_adjust_threshold1")) {
                this.qosAdjustThreshold1 = ((Integer)resultObject.get("qos_adjust_threshold1")).intValue();
            }

            if(resultObject.has("qos_adjust_step1")) {
                this.qosAdjustStep1 = ((Integer)resultObject.get("qos_adjust_step1")).intValue();
            }

            if(resultObject.has("qos_adjust_threshold2")) {
                this.qosAdjustThreshold2 = ((Integer)resultObject.get("qos_adjust_threshold2")).intValue();
            }

            if(resultObject.has("qos_adjust_step2")) {
                this.qosAdjustStep2 = ((Integer)resultObject.get("qos_adjust_step2")).intValue();
            }

            if(resultObject.has("qos_adjust_threshold3")) {
                this.qosAdjustThreshold3 = ((Integer)resultObject.get("qos_adjust_threshold3")).intValue();
            }

            if(resultObject.has("qos_adjust_step3")) {
                this.qosAdjustStep3 = ((Integer)resultObject.get("qos_adjust_step3")).intValue();
            }

            if(resultObject.has("qos_adjust_threshold4")) {
                this.qosAdjustThreshold4 = ((Integer)resultObject.get("qos_adjust_threshold4")).intValue();
            }

            if(resultObject.has("qos_type")) {
                this.qosType = ((Integer)resultObject.get("qos_type")).intValue();
            }

            reader.close();
            conn.disconnect();
            if(this.logUtil != null) {
                this.logUtil.log(LOG_INFO, "get m_use_ip_center_schedule finished", "info");
            }

            // The arguments go in threshold-then-step order for levels 1 to 3, followed by
            // threshold 4 and the QoS type.
            this.captureParams.setQosParams(this.useIpCenterSchedule, this.qosAdjustInterval, this.qosAdjustThreshold1, this.qosAdjustStep1, this.qosAdjustThreshold2, this.qosAdjustStep2, this.qosAdjustThreshold3, this.qosAdjustStep3, this.qosAdjustThreshold4, this.qosType);
        } catch (IOException e1) {
            // A failed fetch clears the URL state and skips setQosParams, so earlier QoS settings
            // in LiveStreamManager are not replaced.
            this.captureParams.clearUrlState();
            if(this.logUtil != null) {
                this.logUtil.log(LOG_ERROR, "get m_use_ip_center_schedule error:IOException", "error");
            }
        } catch (Exception e1) {
            this.captureParams.clearUrlState();
            if(this.logUtil != null) {
                this.logUtil.log(LOG_ERROR, "get m_use_ip_center_schedule error:Exception", "error");
            }
        } finally {
            // Disconnects on every path, including failures that happen before the disconnect
            // above.
            if(conn != null) {
                conn.disconnect();
            }
        }

    }
}
