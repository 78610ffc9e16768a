/*
 * Rewrites a push address into a lookup request against a host whose first label is replaced,
 * posts it, and rebuilds a final push address from the reply's ampersand-separated parts.
 * requestHttpDns runs synchronously and ends in exactly one manager call: setNewUrl with the
 * rebuilt address, or clearNewUrl on a non-200 reply or any exception. The first host label saved
 * on the request side is put back into the reply, so both halves must stay in one call.
 * setMediaCapturePara must be called first.
 */
package com.netease.LSMediaCapture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpDnsRequester {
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

    private int logLevel;
    private String logPath;
    /**
     * Holds the raw text of the last successful reply; it is overwritten on each success and left
     * unchanged on failure.
     */
    private String responseBody;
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


    public void requestHttpDns(String originalURL)
    {
        HttpURLConnection conn = null;
        String body = "";
        try {
            //先解析url
            String [] urlParts=originalURL.split("\\/");      //先按斜杠拆分
            // The host needs at least four dot-separated labels; fewer throw
            // ArrayIndexOutOfBoundsException, which ends in clearNewUrl. Labels after the fourth
            // are dropped when the host is rebuilt, and a port stays attached to the fourth label.
            String [] hostLabels= urlParts[2].split("\\.");   //再从第三段按点拆分
            String hostPrefix = hostLabels[0];
            hostLabels[0] = "pn1";                             //将第一段换成"pn1"
            //将换好的域名组合在一起
            String host=hostLabels[0]+"."+hostLabels[1]+"."+hostLabels[2]+"."+hostLabels[3];
            //格式化数据，加上http://前缀
            String url = "http://"+host;
            // Indexes 0 and 1, the scheme and the empty segment, are skipped, so the request
            // always goes over plain HTTP with the original path.
            for (int i = 3; i<urlParts.length;i++){
                url+="/";
                url+=urlParts[i];
            }
            // Appended with & rather than ?, so the path must already carry a query; the example
            // becomes a POST to pn1.a.b.c at /live/s?k=1&get_url=2.
            url+="&get_url=2";

            URL urlTest = new URL(url);
            // post请求
            JSONObject jsonObject = new JSONObject();
            // An empty JSONObject serializes to {}, so the body is always that two-character
            // object.
            body = jsonObject.toString().replace("\\/", "/");
            conn = (HttpURLConnection) urlTest.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // 获取conn的输出流，往服务端写数据
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(body.getBytes());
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
                //Http请求响应的content
                responseBody = baos.toString();
                //对content进行切割处理，获得最终推流地址
                String url_final ="";
                // The reply needs at least four &-separated parts, otherwise responseParts[3]
                // throws and clearNewUrl runs.
                String [] responseParts=responseBody.split("&");
                // Puts the saved first host label back in place of every pn1 in the fourth part.
                String lastPart = responseParts[3].replaceAll("pn1",hostPrefix);
                // Copies parts 0 through length-3, each followed by &, then appends the rewritten
                // fourth part. Example: A&B&C&D gives A&B& plus the rewritten D; with five parts,
                // A&B&C&D&E gives A&B&C& plus the rewritten D, and E is not used.
                for(int i =0;i<responseParts.length-2;i++){
                    url_final += responseParts[i];
                    url_final += "&";
                }
                url_final += lastPart;
                baos.close();
                is.close();

                if (logUtil != null)
                    logUtil.log(ServerConfigFetcher.LOG_INFO, "send http DNS request finished", "info");

                // Reached only after the full reply has been read and rebuilt, so the manager
                // never receives a partial address.
                mediaCapturePara.setNewUrl(url_final);

            } else {
                // 处理出错信息
                if(logUtil!=null)
                    logUtil.log(ServerConfigFetcher.LOG_ERROR, "send http DNS request failed code: " + response, "error");
                mediaCapturePara.clearNewUrl();
            }

        } catch (IOException e) {
            mediaCapturePara.clearNewUrl();
            if(logUtil!=null)
                logUtil.log(ServerConfigFetcher.LOG_ERROR, "send http DNS request error:IOException", "error");
        } catch (Exception e){
            mediaCapturePara.clearNewUrl();
            if(logUtil!=null)
                logUtil.log(ServerConfigFetcher.LOG_ERROR, "send http DNS request error:Exception", "error");
        } finally {
            if(conn!=null)
                conn.disconnect();
        }


    }

}
