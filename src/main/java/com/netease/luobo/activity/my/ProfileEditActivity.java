/*
 * Edits a single profile text, a nickname or an intro, chosen by the type extra. The initial text
 * is turned from shortcodes into emoji for editing and back into shortcodes when it leaves, and a
 * text watcher keeps the remaining-character count and the save button's state in step. Saving
 * hands the value to ProfileModule, whose success message on the handler finishes the screen with
 * RESULT_OK and the text under EDIT_STRING; a failed save leaves the editor open.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.utils.EmojiUtils;

public class ProfileEditActivity extends BaseActivity implements View.OnClickListener {

    private TextView cancelButton;
    private TextView titleView;
    private TextView saveButton;
    private EditText editText;
    private TextView countView;
    private int editType;
    private int maxLength;
    /**
     * Text the editor opened with; the save button stays disabled while the text still equals it.
     */
    private String initialText;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            int length = editText.getText().length();
            // Shows characters left as maxLength minus current length; with maxLength 20 and three
            // characters typed it shows 17.
            countView.setText(String.valueOf(maxLength - length));
            // Save is enabled only for a non-empty text that differs from the opening one.
            if (!initialText.equals(editText.getText().toString()) && length > 0) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(getResources().getColor(R.color.green));
            } else {
                saveButton.setEnabled(false);
                saveButton.setTextColor(getResources().getColor(R.color.gray_3));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Receives what 0 from ProfileModule after a successful update.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finishWithResult(RESULT_OK);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        initViews();
        Intent intent = getIntent();
        // Type defaults to 3, the nickname editor, when the extra is missing.
        editType = intent.getIntExtra("type", 3);
        initialText = EmojiUtils.shortcodesToEmoji(intent.getStringExtra("text"));
        // initialText must be set before setupEditor, because its setText calls fire the watcher,
        // which compares against initialText.
        setupEditor();
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.cancel);
        titleView = (TextView) findViewById(R.id.title);
        saveButton = (TextView) findViewById(R.id.save);
        editText = (EditText) findViewById(R.id.edit_text);
        countView = (TextView) findViewById(R.id.edit_count);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        editText.addTextChangedListener(textWatcher);
    }

    private void setupEditor() {
        editText.setText(initialText);
        editText.setSelection(initialText.length());
        if (editType == 3) {
            titleView.setText("");
            // Set directly because the first setText fired the watcher while maxLength was still
            // 0.
            countView.setText("20");
            maxLength = 20;
            // A text equal to the default name string is cleared so the user starts empty, which
            // also leaves save disabled.
            if (initialText.equals(getString(R.string.default_name))) {
                editText.setText("");
            }
            editText.setHint("");
            // Caps typed input at the same 20 characters the counter counts down from.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        } else if (editType == 2) {
            titleView.setText("");
            countView.setText("40");
            maxLength = 40;
            if (initialText.equals(getString(R.string.default_introduce))) {
                editText.setText("");
            }
            editText.setHint("\u4e00\u53e5\u8bdd\u4ecb\u7ecd\u4e00\u4e0b\u81ea\u5df1\u5427");
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        }
    }

    /**
     * requestID doubles as the editor type, so callers must pass 3 or 2 to get a configured
     * editor.
     */
    public static void start(Activity ctx, int requestID, String text) {
        Intent intent = new Intent(ctx, ProfileEditActivity.class);
        intent.putExtra("type", requestID);
        intent.putExtra("text", text);
        ctx.startActivityForResult(intent, requestID);
    }

    private void finishWithResult(int result) {
        Intent data = new Intent();
        // Converted back to shortcodes, the form the caller receives.
        String newText = EmojiUtils.emojiToShortcodes(editText.getText().toString());
        data.putExtra("EDIT_STRING", newText);
        setResult(result, data);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Cancel still returns the current text, but the profile screen ignores it because
                // of RESULT_CANCELED.
                finishWithResult(RESULT_CANCELED);
                break;
            case R.id.save:
                // The module reports success through this activity's handler; only the edited
                // field is passed, and the null ones are left out of the request.
                ProfileModule profileModule = new ProfileModule(this, handler);
                String newText = EmojiUtils.emojiToShortcodes(editText.getText().toString());
                if (editType == 3) {
                    profileModule.updateUserInfo(newText, null, null);
                } else if (editType == 2) {
                    profileModule.updateUserInfo(null, newText, null);
                }

            default:
                break;
        }
    }
}
