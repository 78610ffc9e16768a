/*
 * Shows system and follow messages as two tabs, with launch extras saying whether each kind had
 * unread items. Each tab's MyMessageFragment reports when its messages have loaded. Once every
 * kind flagged as unread has loaded, a false Boolean is posted on EventBus so the profile screen
 * drops its red dot and clears its notice flags. Tab headers use a custom layout with a red dot.
 * The dot shows on the follow tab when it has unread items and is hidden whenever a tab is
 * selected.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyMessageActivity extends BaseActivity implements View.OnClickListener {


    private ViewPager viewPager;

	/**
	 * Which kinds were unread on entry, read from the launch extras; both default to false.
	 */
	private boolean hasSystemMsg = false;
	private boolean hasFollowMsg = false;
    /**
     * Set when the matching fragment reports its messages loaded, and never reset.
     */
    private boolean systemMsgRead = false;
    private boolean followMsgRead = false;


    private TabLayout tabLayout;

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        hasSystemMsg = getIntent().getBooleanExtra("hasSystemMsg", false);
        hasFollowMsg = getIntent().getBooleanExtra("hasFollowMsg", false);

        initViews();
    }

    private void initViews() {

        backButton = (ImageView) findViewById(R.id.activity_my_message_back);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        // Must run before setupTabs, because the tabs are built from the adapter's pages and
        // titles.
        setupViewPager();
        setupTabs();

        backButton.setOnClickListener(this);
    }

    private void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.layout_message_tab);
                if (tab.getCustomView() != null) {
                    // Tab 0 is the system tab and starts selected, so its dot stays hidden. Tab 1
                    // is the follow tab and shows its dot only if follow messages were unread.
                    if (i == 0) {
                        tab.getCustomView().setSelected(true);
                        setTabRedDot(i, View.GONE);
                    } else {
                        setTabRedDot(i, hasFollowMsg ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Selecting a tab hides its dot, and nothing shows it again while this screen is
                // open.
                setTabRedDot(tab.getPosition(), View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setTabRedDot(int tabIndex, int visibility) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab != null) {
            View customView = tab.getCustomView();
            if (customView != null) {
                customView.findViewById(R.id.red_dot_iv).setVisibility(visibility);
            }
        }
    }

    private void setupViewPager() {
        // With two pages, a limit of 1 keeps the page next to the current one created as well.
        viewPager.setOffscreenPageLimit(1);
        MessageTabAdapter adapter = new MessageTabAdapter(getSupportFragmentManager());

        MyMessageFragment systemMessageFragment = MyMessageFragment.newInstance(MyMessageFragment.MessageType.SYSTEM);
        systemMessageFragment.setListener(new MyMessageFragment.MessageTypeListener() {

            @Override
            public void onMessagesLoaded(MyMessageFragment.MessageType type) {
                systemMsgRead = true;
                checkNotifyRedDotGone();
            }

        });
        MyMessageFragment followMessageFragment = MyMessageFragment.newInstance(MyMessageFragment.MessageType.FOLLOW);
        followMessageFragment.setListener(new MyMessageFragment.MessageTypeListener() {

            @Override
            public void onMessagesLoaded(MyMessageFragment.MessageType type) {
                followMsgRead = true;
                checkNotifyRedDotGone();
            }

        });

        // The add order fixes the tab order, system at 0 and follow at 1, which setupTabs relies
        // on.
        adapter.addFragment(systemMessageFragment, getString(R.string.system_message));
        adapter.addFragment(followMessageFragment, getString(R.string.follow_message));
        viewPager.setAdapter(adapter);
    }

    /**
     * Posts false only when each kind flagged as unread has loaded. For example, if only system
     * was unread, the system load alone is enough. If both were unread, both loads are needed. If
     * neither was unread, it never posts.
     */
    public void checkNotifyRedDotGone() {
        LogUtils.logDebug("checkNotifyRedDotGone", systemMsgRead + "," + followMsgRead);
        boolean shouldRemoveRedDot = false;
        if (hasSystemMsg && systemMsgRead && hasFollowMsg && followMsgRead) {
            shouldRemoveRedDot = true;
        } else if (!hasFollowMsg && hasSystemMsg && systemMsgRead) {
            shouldRemoveRedDot = true;
        } else if (!hasSystemMsg && hasFollowMsg && followMsgRead) {
            shouldRemoveRedDot = true;
        }
        if (shouldRemoveRedDot) {
            EventBus.getDefault().post(false);
        }
    }

	/**
	 * @param hasSystemMsg 是否有系统消息
	 * @param hasFollowMsg 是否有互动消息
	 */
	public static void start(Activity myActivity, boolean hasSystemMsg, boolean hasFollowMsg) {
		// The extra keys must match the ones read in onCreate.
		Intent intent = new Intent(myActivity, MyMessageActivity.class);
		intent.putExtra("hasSystemMsg", hasSystemMsg);
		intent.putExtra("hasFollowMsg", hasFollowMsg);
		myActivity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.activity_my_message_back:
			finish();
			break;
		default:
			break;
		}
		
	}

    static class MessageTabAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: the title at each index belongs to the fragment at the same index.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public MessageTabAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
