/*
 * Asks for an invite code before letting the caller continue, reporting success by posting empty
 * message 0 on the caller's Handler. If the stored flag "is_invited" is already 1, the message is
 * posted at once and no dialog appears. Otherwise an AlertDialog collects the code, and confirm
 * sends it to the verify endpoint through HttpRequestManager. On success the dialog closes, the
 * flag is saved and the message is posted, so later calls skip the dialog. On failure the server's
 * error text, if any, appears under the field, and the text watcher enables confirm only for a
 * non-empty field and clears an old error as soon as the user types.
 */
package com.netease.luobo.activity.my;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.R;
import com.netease.luobo.utils.PrefUtils;

import common.http.BError;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import java.util.HashMap;
import java.util.Map;

public class InviteCodeDialog {

    /**
     * The view fields below are set only in showAuthCode's dialog branch, and the watcher and
     * error listener read them.
     */
    private Context context;
    /**
     * Gets empty message 0 either when the user is already invited or after a successful
     * verification.
     */
    private Handler handler;
    private EditText inputCode;
    private TextView confirmButton;
    private TextView errorTip;
    private AlertDialog dialog;

    public InviteCodeDialog(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }


    public void showAuthCode() {

        // A missing key reads as 0, so the dialog shows until a verification has succeeded.
        if (PrefUtils.getInt("is_invited", 0) == 1) {
            handler.sendEmptyMessage(0);
        } else {
            // Inflated with no parent because the dialog supplies its own container through
            // setView.
            View view = LayoutInflater.from(context).inflate(R.layout.check_authcode_layout, null);

            inputCode = (EditText) view.findViewById(R.id.input_code);
            confirmButton = (TextView) view.findViewById(R.id.confirm);
            errorTip = (TextView) view.findViewById(R.id.error_tip);

            inputCode.addTextChangedListener(watcher);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verifyCode(inputCode.getText().toString());
                }
            });

                    // After show, the window is widened to full width, centered and made
                    // transparent so only the layout's own background shows. The keyboard is
                    // forced visible, and the window resizes around it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    dialog = builder.create();
                    dialog.setView(view);
                    // Touching outside closes the dialog without posting anything to the handler.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.gravity = Gravity.CENTER;
                    window.setAttributes(lp);
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        }

    }

    public void verifyCode(String code) {
        String url = "/api/invitecode/verify";
        Map<String, String> params = new HashMap<String, String>();
        // The typed code is the only request parameter.
        params.put("code", code);
        HttpRequestManager.getInstance().add(new ObjectRequest<>(Request.Method.GET, url, String.class,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Guarded because verifyCode is public and can run without showAuthCode having
                // built a dialog.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Saving the flag before posting makes any later showAuthCode call skip the
                // dialog.
                PrefUtils.putInt("is_invited", 1);
                handler.sendEmptyMessage(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Starts empty, so an error without a message, or one that is not a BError, clears
                // the tip instead of leaving old text.
                String errorTip = "";
                if (error != null && error instanceof BError && !TextUtils.isEmpty
                        (((BError) error).getErrorMessage())) {
                    errorTip = ((BError) error).getErrorMessage();
                }
                // Qualified with the outer instance because the local errorTip string hides the
                // field of the same name.
                InviteCodeDialog.this.errorTip.setText(errorTip);
            }
        }));
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Reads the field's current length instead of the callback arguments. At 0, confirm is
            // disabled with the gray background; otherwise it is enabled with the green one.
            int length = inputCode.getText().length();
            if (length <= 0){
                confirmButton.setEnabled(false);
                confirmButton.setBackgroundResource(R.drawable.shape_bg_corner_gray);
            } else {
                confirmButton.setEnabled(true);
                confirmButton.setBackgroundResource(R.drawable.shape_bg_corner_green);
            }

            // Any non-blank error is cleared on the first edit after a failed verification.
            String error = errorTip.getText().toString().trim();
            if (!TextUtils.isEmpty(error)){
                errorTip.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
