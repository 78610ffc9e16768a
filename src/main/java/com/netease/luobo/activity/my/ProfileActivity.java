/*
 * Shows a user's profile and lets each row launch an editor, then applies the edited values to its
 * own labels when results come back. The user arrives as the serializable user extra and is bound
 * once in onCreate. Request codes tie the flow together: 3 and 2 open ProfileEditActivity for
 * nickname and intro, 4 opens the image picker, and that result goes on to AvatarEditActivity
 * under 1, whose result loads the bitmap held in ImageHolder.cachedBitmap.
 */
package com.netease.luobo.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.ImageHolder;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.view.ImagePicker;

/**
 * Current user info, editable
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private RelativeLayout avatarItem;
    private RelativeLayout nickNameItem;
    private RelativeLayout introItem;
    private ImageView avatarView;
    private TextView nickNameView;
    private TextView introView;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Views are looked up before bindUser writes into them, and readUser must run first so
        // bindUser has a user to show.
        initViews();
        readUser();
        bindUser();
    }

    private void readUser() {
        this.user = (User) getIntent().getSerializableExtra("user");

    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        avatarItem = (RelativeLayout) findViewById(R.id.avatar_item);
        nickNameItem = (RelativeLayout) findViewById(R.id.nick_name_item);
        introItem = (RelativeLayout) findViewById(R.id.personal_intro_item);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        introView = (TextView) findViewById(R.id.introduce);

        backButton.setOnClickListener(this);
        avatarItem.setOnClickListener(this);
        nickNameItem.setOnClickListener(this);
        introItem.setOnClickListener(this);
    }

    private void bindUser() {
        // Without a user extra the labels keep their layout defaults.
        if (user == null) {
            return;
        }
        if (user.getAvatar() != null) {
            Glide.with(this)
                    .load(user.getAvatar())
                    .placeholder(R.drawable.home_hot_headholder)
                    .dontAnimate()
                    .into(avatarView);
        }
        nickNameView.setText(user.getNickname());
        introView.setText(user.getIntro());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.avatar_item:
                StatsReporter.report("", "");
                Intent i = ImagePicker.createPickIntent(this);
                startActivityForResult(i, 4);
                break;
            case R.id.nick_name_item:
                StatsReporter.report("", "");
                // The editor starts from the label text, so a value changed earlier on this screen
                // is what gets edited.
                String nickName = nickNameView.getText().toString();
                // Code 3 serves as both the editor type and the request code checked in
                // onActivityResult.
                ProfileEditActivity.start(this, 3, nickName);
                break;
            case R.id.personal_intro_item:
                StatsReporter.report("", "");

                String intro = introView.getText().toString();
                ProfileEditActivity.start(this, 2, intro);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; the editor's cancel returns RESULT_CANCELED, so the labels
        // stay unchanged.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 2) {
                    String intro = data.getStringExtra("EDIT_STRING");
                    introView.setText(intro);
                } else if (requestCode == 3) {
                    String nickName = data.getStringExtra("EDIT_STRING");
                    nickNameView.setText(nickName);
                } else if (requestCode == 1) {
                    // Request 1 comes back from the avatar editor; the new image is read from the
                    // shared static bitmap, not from the result intent.
                    Glide.with(this)
                            .load(ImageLoader.toSource(ImageHolder.cachedBitmap))
                            .placeholder(R.drawable.ic_default_avatar)
                            .dontAnimate()
                            .into(avatarView);
                } else if (requestCode == 4) {
                    // The picker result is handed on unchanged to the avatar editor, whose own
                    // result returns here as request 1.
                    AvatarEditActivity.start(this, 1, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release cached data
        ImageHolder.cachedBitmap = null;

    }
}
