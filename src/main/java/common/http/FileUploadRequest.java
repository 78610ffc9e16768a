/*
 * Builds the whole multipart body in memory from the UploadFile's part name, file name, MIME type
 * and file, sends it as a POST, and parses the reply as a JSONObject for the listener. Parse
 * failures reach the error listener as a ParseError instead.
 */
package common.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * POSTs one file as multipart/form-data; the answer is the server's JSON object as it is.
 */
public class FileUploadRequest extends Request<JSONObject> {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * New for each request; the same value must appear in the content type and around the part.
     */
    private final String boundary = "----" + UUID.randomUUID();
    private final UploadFile file;
    private final Response.Listener<JSONObject> listener;

    public FileUploadRequest(String url, UploadFile file, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.file = file;
        this.listener = listener;
        // Keeps Volley from caching the reply to an upload.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Layout: opening boundary line, the part's Content-Disposition and Content-Type
            // headers, a blank line, the raw file bytes, then the closing boundary with two
            // trailing dashes.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getName()
                    + "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getMimeType()
                    + "\r\n\r\n").getBytes(UTF8));
            // The whole file is held in memory until the body is returned.
            InputStream in = new FileInputStream(file.getFile());
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF8));
        } catch (IOException e) {
            // A file that can't be opened or read gives a null body.
            return null;
        }
        return body.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Charset from the Content-Type header, UTF-8 when none is given; text that is not a
            // JSON object fails as a ParseError.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
