/*
 * A VolleyError that carries a numeric error code and message; ErrorMessages shows the message
 * when it is non-empty and otherwise looks up the code.
 */
package common.http;

import com.android.volley.VolleyError;

public class BError extends VolleyError {

    private final int errorCode;

    private final String errorMessage;

    public BError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
