/*
 * Shows the signed-in user's profile summary, the video, following and follower counts, and a red
 * dot for unread notices, and routes taps to the related screens. All loading goes through the
 * MyCenterModule held here, which calls back into showUser, showNoticeCounts and showRedPoint when
 * responses arrive. The fragment is registered on the default EventBus from onCreate to onDestroy
 * and receives Boolean events that show or clear the red dot. A false event also clears the
 * module's notice flags.
 */
package com.netease.luobo.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.setting.SettingActivity;
import com.netease.luobo.socket.entity.User;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyCenterFragment extends Fragment implements View.OnClickListener {
    private CircleImageView avatarView;
    private ImageView vipIcon;
    private LinearLayout blockLayout;
    private LinearLayout attachLayout;
    private LinearLayout fansLayout;
    private RelativeLayout nameIntroLayout;
    private RelativeLayout messageCenterLayout;
    private RelativeLayout settingLayout;

    private TextView bokeNumText;
    private TextView attachNumText;
    private TextView fansNumText;
    private TextView nickNameText;
    private TextView introText;
    private ImageView redPointerIcon;

    /**
     * Created together with this fragment so its callbacks can reach the views. It also keeps the
     * last loaded user and the notice flags.
     */
    private MyCenterModule module = new MyCenterModule(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so the subscription lasts through view
        // recreation until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_center, container, false);
        initViews(view);
        // Both loads start only once the views exist, because their callbacks write into those
        // views.
        module.loadUserInfo();
        module.loadNoticeState();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only while no user has been loaded yet, so repeated tab switches do not refetch.
        if (isVisibleToUser && module.getUser() == null) {
            module.loadUserInfo();
            module.loadNoticeState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume so the counts and the dot reflect changes made on screens
        // opened from here.
        module.loadNoticeState();
        module.loadUserInfo();
    }

    private void initViews(View view) {
        avatarView = (CircleImageView) view.findViewById(R.id.avatar);
        vipIcon = (ImageView) view.findViewById(R.id.icon_vip);
        blockLayout = (LinearLayout) view.findViewById(R.id.my_block);
        attachLayout = (LinearLayout) view.findViewById(R.id.my_attach);
        fansLayout = (LinearLayout) view.findViewById(R.id.my_fans);
        nameIntroLayout = (RelativeLayout) view.findViewById(R.id.personal_name_intro);
        messageCenterLayout = (RelativeLayout) view.findViewById(R.id.message_center);
        settingLayout = (RelativeLayout) view.findViewById(R.id.my_setting);
        redPointerIcon = (ImageView) view.findViewById(R.id.red_pointer);

        bokeNumText = (TextView) view.findViewById(R.id.my_boke_num);
        attachNumText = (TextView) view.findViewById(R.id.my_attach_num);
        fansNumText = (TextView) view.findViewById(R.id.my_fans_num);
        nickNameText = (TextView) view.findViewById(R.id.nick_name);
        introText = (TextView) view.findViewById(R.id.my_intro);

        avatarView.setOnClickListener(this);
        blockLayout.setOnClickListener(this);
        attachLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        nameIntroLayout.setOnClickListener(this);
        messageCenterLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

    }

    public void showNoticeCounts(MyCenterModule.ResultNotice resultNotice) {
        bokeNumText.setText(String.valueOf(resultNotice.getVideo_num()));
        attachNumText.setText(String.valueOf(resultNotice.getFollow_count()));
        fansNumText.setText(String.valueOf(resultNotice.getFollowed_count()));
    }

    /**
     * A missing nickname or intro is replaced with a default string written back into the User
     * itself. That is the same object the module returns from getUser and hands to the profile
     * screen.
     */
    public void showUser(User user){
		/*
		 * 显示用户信息
		 */
        if (user.getAvatar() != null) {
            Glide.with(this).load(user.getAvatar()).dontAnimate().placeholder(R.drawable.home_hot_headholder).into(avatarView);
        }

        // A confirm value of 1 shows the vip badge; any other value hides it.
        if (user.getConfirm() == 1) {
            vipIcon.setVisibility(View.VISIBLE);
        } else {
            vipIcon.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(user.getNickname())) {
            user.setNickname(getString(R.string.default_name));
        }

        if (TextUtils.isEmpty(user.getIntro())) {
            user.setIntro(getString(R.string.default_introduce));
        }

        nickNameText.setText(user.getNickname());
        introText.setText(user.getIntro());
    }

    /**
     * Only ever makes the dot visible; onEvent hides it when a false event arrives.
     */
    public void showRedPoint(boolean hasNewMessage) {
        if (hasNewMessage) {
            redPointerIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
            case R.id.personal_name_intro:
                Intent editIntent = new Intent(getActivity(), ProfileActivity.class);
                // Carries the module's user, which stays null until the first user load succeeds.
                editIntent.putExtra("user", module.getUser());
                startActivity(editIntent);
                break;
            case R.id.my_block:
                BokeActivity.start(getActivity());
                break;
            case R.id.my_attach:
                // The follow entry passes 0 and the fans entry passes 1 to the same screen.
                FansActivity.start(getActivity(), 0);
                break;
            case R.id.my_fans:
                FansActivity.start(getActivity(), 1);
                break;
            case R.id.message_center:
                StatsReporter.onEvent("", "");
                MyMessageActivity.start(getActivity(),
                        module.hasSysNotice(), module.hasAttNotice());
                break;
            case R.id.my_setting:
                SettingActivity.startSettingActivity(getActivity());
                break;
        }
    }

    /**
     * No thread mode is set, so EventBus delivers on the posting thread. The module's own notice
     * post therefore arrives here synchronously, and so does the false that MyMessageActivity
     * posts once its messages are read.
     */
    @Subscribe
    public void onEvent(Boolean showRedPoint) {
        if (showRedPoint) {
            redPointerIcon.setVisibility(View.VISIBLE);
        } else {
            redPointerIcon.setVisibility(View.GONE);
            module.clearNotice();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
