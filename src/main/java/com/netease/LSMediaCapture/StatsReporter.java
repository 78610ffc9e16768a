/*
 * Turns one batch of streaming statistics into a JSON object, posts it over HTTP, then applies the
 * settings the server sends back. Callers set up a reporter with setListener, setLogConfig and
 * setReportInfo before calling reportStatistics. The session description lives in static fields,
 * so every reporter shares it and the last setReportInfo call wins. Each per-sample array becomes
 * a comma-separated string under its own JSON key. On a 200 reply, the body's time, action and
 * interval values update the static fields, and the listener hears of success, of an interval
 * change, or of any failure.
 */
package com.netease.LSMediaCapture;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class StatsReporter {
    /**
     * Session description filled by setReportInfo and copied into every report; it is static, so
     * all reporters share it.
     */
    public static String deviceId;
    public static String sessionId;
    public static String networkType;
    public static String isp;
    public static String sdkVersion;
    public static String pushUrl;
    public static boolean mediaCodecOn;
    /**
     * Server clock value from the time field of the last successful reply; it stays 0 until such a
     * reply arrives.
     */
    public static long serverTime = 0;
    /**
     * Last action value returned by the server; it stays zero until a reply carries one.
     */
    public static int action;
    /**
     * Interval last passed to the listener; it starts at 10, so a server reply of 10 triggers no
     * notification.
     */
    public static int reportInterval = 10;
    /**
     * Interval from the most recent reply; it is compared with reportInterval to detect a change.
     */
    public static int interval = 10;
    private static final String TAG = "LiveStreamCapture";
    /**
     * Log levels are single bits, so they combine with |; for example LOG_ALL_MASK is
     * LOG_ERROR|LOG_WARN = 0x06.
     */
    public static final int LOG_NONE  = 0x00;
    public static final int LOG_FATAL = 0x01;
    public static final int LOG_ERROR = 0x02;
    public static final int LOG_WARN  = 0x04;
    public static final int LOG_INFO  = 0x08;
    public static final int LOG_DEBUG = 0x10;
    public static final int LOG_TRACE = 0x20;
    public static final int LOG_ALL_MASK   = LOG_ERROR|LOG_WARN;
    public static final int LOG_ERROR_MASK = LOG_ERROR;
    /**
     * Receives the success, failure and interval callbacks; it must be set before
     * reportStatistics, which calls it without a null check, including inside the catch blocks.
     */
    private LiveStreamManager listener;
    private int logLevel;
    private String logPath;
    /**
     * Optional; every log call in reportStatistics is skipped while this is null.
     */
    private LsLogUtil logger;
    
    
    public void setListener(LiveStreamManager mediacapturePara) {
    	listener = mediacapturePara;
    }
    
    /**
     * Supplies the logger used by reportStatistics; passing null turns its log messages off.
     */
    public void setLogConfig(int logLevel, String logPath, LsLogUtil logUtil) {
    	this.logLevel = logLevel;
    	this.logPath = logPath;
    	this.logger = logUtil;
    }
    
    /**
     * Writes through this into static fields, so the values are shared by every instance;
     * mediaFileName is sent as push_url in reports.
     */
    public void setReportInfo(String sdkVersion, String mediaFileName, String isp, String deviceID, String networkType, String sessionID, boolean mMediaCodecOn) {
    	this.sdkVersion = sdkVersion;
    	this.pushUrl = mediaFileName;
    	this.isp = isp;
    	this.deviceId = deviceID;
    	this.sessionId = sessionID;
    	this.networkType = networkType;
    	this.mediaCodecOn = mMediaCodecOn;
    }
    
    /**
     * Builds and sends one report synchronously on the calling thread, which must not be Android's
     * main thread: there the network call throws NetworkOnMainThreadException, and the generic
     * catch turns it into onStaticsLogError. Every array needs at least one element; an empty one
     * throws ArrayIndexOutOfBoundsException before any request is made and gets the same error
     * callback. Arrays may differ in length, since each is joined on its own.
     */
    public void reportStatistics(long[] print_time, String real_v_res, String set_v_res, int[] real_v_fps, int[] real_v_kbps, int[] set_v_fps, int[] set_v_kbps,
			int[] real_a_kbps, int[] real_v_send_kbps, int[] real_a_send_kbps, int[] real_send_kbps, 
			long[] cam_cb_duration, int[] video_preprocess_time, int[] video_encode_time, int[] video_muxAndSend_time, 
			int[] audio_preprocess_time, int[] audio_encode_time, int[] audio_muxAndSend_time, 
			int[] UidTxBits, int[] UidRxBits, int[] TotalTxBits, int[] phone_power_percent, int[] write_frame_time) {
		
        // Wall-clock milliseconds at report creation, sent as a string under create_time.
        long createTimestamp = System.currentTimeMillis();
        String createTimeString = Long.toString(createTimestamp);
        
        HttpURLConnection conn = null;
    	try{
    		// Fixed collector endpoint; the report type and version are carried in the URL itself.
    		String tempStr2 = "http://stats.example/sdkstats/report/type=2?version=1";
			URL urlTest = new URL(tempStr2);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("device_id", deviceId);
			jsonObject.put("session_id", sessionId);
			jsonObject.put("platform", "Android-"+Build.VERSION.RELEASE);
			jsonObject.put("manufacturer", android.os.Build.MODEL);
			jsonObject.put("network", networkType);
			jsonObject.put("isp", isp);
			jsonObject.put("sdk_version", sdkVersion);
			jsonObject.put("push_url", pushUrl);
			jsonObject.put("create_time", createTimeString);
			jsonObject.put("real_v_res", real_v_res);
			jsonObject.put("set_v_res", set_v_res);
			// The hardware flag is sent as the string true or false, not as a JSON boolean.
			if (mediaCodecOn) {
				jsonObject.put("hardware", "true");
			} else {
				jsonObject.put("hardware", "false");
			}
			
			// Join pattern used for every array below: the first element plus a separator, each
			// middle element followed by a separator, then the last element; for example {5, 6, 7}
			// gives "5, 6, 7".
			String print_time_collect = Long.toString(print_time[0]);
			print_time_collect = print_time_collect + ", ";
			for(int i=1;i<print_time.length-1;i++){
		    	 print_time_collect = print_time_collect + print_time[i];
		    	 print_time_collect = print_time_collect + ", ";
			}
			print_time_collect = print_time_collect + Long.toString(print_time[print_time.length-1]);
			jsonObject.put("print_time", print_time_collect);
			
			String real_v_fps_collect = Integer.toString(real_v_fps[0]);
			real_v_fps_collect = real_v_fps_collect + ", ";
			for(int i=1;i<real_v_fps.length-1;i++){
		    	 real_v_fps_collect = real_v_fps_collect + real_v_fps[i];
		    	 real_v_fps_collect = real_v_fps_collect + ", ";
			}
			real_v_fps_collect = real_v_fps_collect + real_v_fps[real_v_fps.length-1];
			jsonObject.put("real_v_fps", real_v_fps_collect);
			
			String real_v_kbps_collect = Integer.toString(real_v_kbps[0]);
			real_v_kbps_collect = real_v_kbps_collect + ", ";
			for(int i=1;i<real_v_kbps.length-1;i++){
		    	 real_v_kbps_collect = real_v_kbps_collect + real_v_kbps[i];
		    	 real_v_kbps_collect = real_v_kbps_collect + ", ";
			}
			real_v_kbps_collect = real_v_kbps_collect + real_v_kbps[real_v_kbps.length-1];
			jsonObject.put("real_v_kbps", real_v_kbps_collect);
			
			String set_v_fps_collect = Integer.toString(set_v_fps[0]);
			set_v_fps_collect = set_v_fps_collect + ", ";
			for(int i=1;i<set_v_fps.length-1;i++){
		    	 set_v_fps_collect = set_v_fps_collect + set_v_fps[i];
		    	 set_v_fps_collect = set_v_fps_collect + ", ";
			}
			set_v_fps_collect = set_v_fps_collect + set_v_fps[set_v_fps.length-1];
			jsonObject.put("set_v_fps", set_v_fps_collect);
			
			String set_v_kbps_collect = Integer.toString(set_v_kbps[0]);
			set_v_kbps_collect = set_v_kbps_collect + ", ";
			for(int i=1;i<set_v_kbps.length-1;i++){
		    	 set_v_kbps_collect = set_v_kbps_collect + set_v_kbps[i];
		    	 set_v_kbps_collect = set_v_kbps_collect + ", ";
			}
			set_v_kbps_collect = set_v_kbps_collect + set_v_kbps[set_v_kbps.length-1];
			jsonObject.put("set_v_kbps", set_v_kbps_collect);
			
			
			String real_a_kbps_collect = Integer.toString(real_a_kbps[0]);
			real_a_kbps_collect = real_a_kbps_collect + ", ";
			for(int i=1;i<real_a_kbps.length-1;i++){
		    	 real_a_kbps_collect = real_a_kbps_collect + real_a_kbps[i];
		    	 real_a_kbps_collect = real_a_kbps_collect + ", ";
			}
			real_a_kbps_collect = real_a_kbps_collect + real_a_kbps[real_a_kbps.length-1];
			jsonObject.put("real_a_kbps", real_a_kbps_collect);
			
			// From here on, JSON keys differ from the parameter names: real_send_kbps is sent as
			// total_av_kbps.
			String real_send_kbps_collect = Integer.toString(real_send_kbps[0]);
			real_send_kbps_collect = real_send_kbps_collect + ", ";
			for(int i=1;i<real_send_kbps.length-1;i++){
		    	 real_send_kbps_collect = real_send_kbps_collect + real_send_kbps[i];
		    	 real_send_kbps_collect = real_send_kbps_collect + ", ";
			}
			real_send_kbps_collect = real_send_kbps_collect + real_send_kbps[real_send_kbps.length-1];
			jsonObject.put("total_av_kbps", real_send_kbps_collect);
			
			// This is a long[] like print_time, so the first element goes through Long.toString;
			// the rest concatenate the same way.
			String cam_cb_duration_collect = Long.toString(cam_cb_duration[0]);
			cam_cb_duration_collect = cam_cb_duration_collect + ", ";
			for(int i=1;i<cam_cb_duration.length-1;i++){
		    	 cam_cb_duration_collect = cam_cb_duration_collect + cam_cb_duration[i];
		    	 cam_cb_duration_collect = cam_cb_duration_collect + ", ";
			}
			cam_cb_duration_collect = cam_cb_duration_collect + cam_cb_duration[cam_cb_duration.length-1];
			jsonObject.put("cam_cb_time", cam_cb_duration_collect);
			
			
			String video_preprocess_time_collect = Integer.toString(video_preprocess_time[0]);
			video_preprocess_time_collect = video_preprocess_time_collect + ", ";
			for(int i=1;i<video_preprocess_time.length-1;i++){
		    	 video_preprocess_time_collect = video_preprocess_time_collect + video_preprocess_time[i];
		    	 video_preprocess_time_collect = video_preprocess_time_collect + ", ";
			}
			video_preprocess_time_collect = video_preprocess_time_collect + video_preprocess_time[video_preprocess_time.length-1];
			jsonObject.put("v_pre_time", video_preprocess_time_collect);
			
			
			String video_encode_time_collect = Integer.toString(video_encode_time[0]);
			video_encode_time_collect = video_encode_time_collect + ", ";
			for(int i=1;i<video_encode_time.length-1;i++){
		    	 video_encode_time_collect = video_encode_time_collect + video_encode_time[i];
		    	 video_encode_time_collect = video_encode_time_collect + ", ";
			}
			video_encode_time_collect = video_encode_time_collect + video_encode_time[video_encode_time.length-1];
			jsonObject.put("v_enc_time", video_encode_time_collect);
			
			
			String video_muxAndSend_time_collect = Integer.toString(video_muxAndSend_time[0]);
			video_muxAndSend_time_collect = video_muxAndSend_time_collect + ", ";
			for(int i=1;i<video_muxAndSend_time.length-1;i++){
		    	 video_muxAndSend_time_collect = video_muxAndSend_time_collect + video_muxAndSend_time[i];
		    	 video_muxAndSend_time_collect = video_muxAndSend_time_collect + ", ";
			}
			video_muxAndSend_time_collect = video_muxAndSend_time_collect + video_muxAndSend_time[video_muxAndSend_time.length-1];
			jsonObject.put("v_send_time", video_muxAndSend_time_collect);
			
			String audio_preprocess_time_collect = Integer.toString(audio_preprocess_time[0]);
			audio_preprocess_time_collect = audio_preprocess_time_collect + ", ";
			for(int i=1;i<audio_preprocess_time.length-1;i++){
		    	 audio_preprocess_time_collect = audio_preprocess_time_collect + audio_preprocess_time[i];
		    	 audio_preprocess_time_collect = audio_preprocess_time_collect + ", ";
			}
			audio_preprocess_time_collect = audio_preprocess_time_collect + audio_preprocess_time[audio_preprocess_time.length-1];
			jsonObject.put("a_pre_time", audio_preprocess_time_collect);
			

			String audio_encode_time_collect = Integer.toString(audio_encode_time[0]);
			audio_encode_time_collect = audio_encode_time_collect + ", ";
			for(int i=1;i<audio_encode_time.length-1;i++){
		    	 audio_encode_time_collect = audio_encode_time_collect + audio_encode_time[i];
		    	 audio_encode_time_collect = audio_encode_time_collect + ", ";
			}
			audio_encode_time_collect = audio_encode_time_collect + audio_encode_time[audio_encode_time.length-1];
			jsonObject.put("a_enc_time", audio_encode_time_collect);
			
			String audio_muxAndSend_time_collect = Integer.toString(audio_muxAndSend_time[0]);
			audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + ", ";
			for(int i=1;i<audio_muxAndSend_time.length-1;i++){
		    	 audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + audio_muxAndSend_time[i];
		    	 audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + ", ";
			}
			audio_muxAndSend_time_collect = audio_muxAndSend_time_collect + audio_muxAndSend_time[audio_muxAndSend_time.length-1];
			jsonObject.put("a_send_time", audio_muxAndSend_time_collect);
			
			
			// UidTxBits, UidRxBits and TotalTxBits are sent as app_upstream, app_downstream and
			// phone_upstream.
			String UidTxBits_collect = Integer.toString(UidTxBits[0]);
			UidTxBits_collect = UidTxBits_collect + ", ";
			for(int i=1;i<UidTxBits.length-1;i++){
				UidTxBits_collect = UidTxBits_collect + UidTxBits[i];
				UidTxBits_collect = UidTxBits_collect + ", ";
			}
			UidTxBits_collect = UidTxBits_collect + UidTxBits[UidTxBits.length-1];
			jsonObject.put("app_upstream", UidTxBits_collect);
			
			
			String UidRxBits_collect = Integer.toString(UidRxBits[0]);
			UidRxBits_collect = UidRxBits_collect + ", ";
			for(int i=1;i<UidRxBits.length-1;i++){
				UidRxBits_collect = UidRxBits_collect + UidRxBits[i];
				UidRxBits_collect = UidRxBits_collect + ", ";
			}
			UidRxBits_collect = UidRxBits_collect + UidRxBits[UidRxBits.length-1];
			jsonObject.put("app_downstream", UidRxBits_collect);
			
			String TotalTxBits_collect = Integer.toString(TotalTxBits[0]);
			TotalTxBits_collect = TotalTxBits_collect + ", ";
			for(int i=1;i<TotalTxBits.length-1;i++){
		    	 TotalTxBits_collect = TotalTxBits_collect + TotalTxBits[i];
		    	 TotalTxBits_collect = TotalTxBits_collect + ", ";
			}
			TotalTxBits_collect = TotalTxBits_collect + TotalTxBits[TotalTxBits.length-1];
			jsonObject.put("phone_upstream", TotalTxBits_collect);
			
			
			String phone_power_percent_collect = Integer.toString(phone_power_percent[0]);
			phone_power_percent_collect = phone_power_percent_collect + ", ";
			for(int i=1;i<phone_power_percent.length-1;i++){
				phone_power_percent_collect = phone_power_percent_collect + phone_power_percent[i];
				phone_power_percent_collect = phone_power_percent_collect + ", ";
			}
			phone_power_percent_collect = phone_power_percent_collect + phone_power_percent[phone_power_percent.length-1];
			jsonObject.put("phone_power", phone_power_percent_collect);
			
			String write_frame_time_collect = Integer.toString(write_frame_time[0]);
			write_frame_time_collect = write_frame_time_collect + ", ";
			for(int i=1;i<write_frame_time.length-1;i++){
		    	 write_frame_time_collect = write_frame_time_collect + write_frame_time[i];
		    	 write_frame_time_collect = write_frame_time_collect + ", ";
			}
			write_frame_time_collect = write_frame_time_collect + write_frame_time[write_frame_time.length-1];
			jsonObject.put("write_frame_time", write_frame_time_collect);
			
			
			// org.json writes each '/' as '\/'; replacing it back keeps push_url readable in the
			// body that is sent.
			String json = jsonObject.toString().replace("\\/", "/");
			
			
			// POST with a JSON body; the connect and read timeouts are 30000 ms each, and a
			// timeout surfaces as an IOException handled below.
			conn = (HttpURLConnection) urlTest.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			
			OutputStream outputStream = conn.getOutputStream();
			// The body bytes use the platform default charset, which is UTF-8 on Android and
			// matches the Content-Type header.
			outputStream.write(json.getBytes());
			// Blocks until the status arrives; any status other than 200, including other 2xx
			// codes, takes the error branch.
			int response = conn.getResponseCode(); 
			if(response == HttpURLConnection.HTTP_OK) {
			    InputStream inptStream = conn.getInputStream();
			    
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    byte[] buffer = new byte[1024];
			    int len = 0;
			    // Drains the reply in 1024-byte chunks until read returns -1 at the end of the
			    // stream.
			    while(true) {
                     len = inptStream.read(buffer);
                     if(len == -1){
                         break;
                     }
                     baos.write(buffer, 0, len);
			    }
                json=baos.toString();
                baos.close();
                inptStream.close();
                
                // The reply must be a JSON object; otherwise JSONException lands in the generic
                // catch and reports an error even though the upload itself got a 200.
                JSONObject jobj= new JSONObject(json);
                if(jobj.has("time")){
                	StatsReporter.serverTime = jobj.getLong("time");
                }
                if(jobj.has("action")){
                	// The cast needs an integer JSON value; a string or fractional number throws
                	// ClassCastException, which is caught below as a failure.
                	StatsReporter.action = (Integer)jobj.get("action");
                }
                if(jobj.has("interval")){
                	StatsReporter.interval = (Integer)jobj.get("interval");
                	// The listener hears only about changes: with reportInterval 10, a reply of 30
                	// calls setServerInterval(30) and stores 30, so a second reply of 30 does
                	// nothing.
                	if (interval != reportInterval) {
                		listener.setServerInterval(interval);
                		
                		reportInterval = interval;
                	}
                }
                
                if (logger != null) 
	             	logger.log(ServerConfigFetcher.LOG_INFO, "send statics log finished", "info");

			    
			    // Success is reported only after the reply has been parsed and its values applied.
			    listener.onStaticsLogFinished(true);
			}
			else {
				// Non-200 status: the body is not read, and the status code goes into the log
				// message.
				if (logger != null) 
	             	logger.log(ServerConfigFetcher.LOG_ERROR, "send statics log failed code: " + response, "error");

				
				//error report
			    listener.onStaticsLogError();
			}

	    } catch (IOException e) { 
	    	// Timeouts and connection or stream failures end here; the listener is notified before
	    	// the log line is written.
	    	listener.onStaticsLogError();            
            if (logger != null) 
             	logger.log(ServerConfigFetcher.LOG_ERROR, "send statics log error:IOException", "error");
 
	    } catch (Exception e) {
	    	// Catches everything else, including JSON, cast and array-index errors from building
	    	// the report or parsing the reply.
	    	listener.onStaticsLogError(); 
            if (logger != null) 
             	logger.log(ServerConfigFetcher.LOG_ERROR, "send statics log error:Exception", "error");
 
		} finally {
			// Runs on every path, so the connection is released after success and failure alike.
			if (conn != null)
				conn.disconnect();
		}
    }
    
}
