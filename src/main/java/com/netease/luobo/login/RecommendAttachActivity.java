/*
 * A standalone screen that loads recommended users, lets the user tick some and follows them.
 * RecommendAttachModule reports back through handler using the same message codes as
 * LoginActivity's uiHandler. The adapter's check callback keeps the follow button enabled only
 * while at least one user is ticked. A successful follow finishes with RESULT_OK.
 */
package com.netease.luobo.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;

import java.util.List;

/**
 * 推荐关注页面
 */
public class RecommendAttachActivity extends BaseActivity implements View.OnClickListener {

    private TextView attachButton;
    private RecommendAttachAdapter adapter;
    private RecommendAttachModule recommendModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        initViews();
        // Views are set up first, so the adapter exists before any load message reaches handler.
        recommendModule = new RecommendAttachModule(handler);
        recommendModule.loadRecommendList();
    }

    private void initViews() {
        attachButton = (TextView) findViewById(R.id.tv_attach);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RecommendAttachAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setCheckListener(new RecommendAttachAdapter.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean isAllChecked, boolean isAllUnchecked) {
                // setEnabled only runs when the state flips. An enabled button with all users
                // unchecked is disabled, and a disabled button with something checked is enabled.
                if (attachButton.isEnabled() == isAllUnchecked) {
                    attachButton.setEnabled(!isAllUnchecked);
                }
            }
        });
        attachButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_attach:
                // Clicks before the list has loaded, or on an empty list, do nothing.
                if (recommendModule.getResult() == null) {
                    return;
                }
                List<RecommendAttachModule.Result.CheckableUser> vipList = recommendModule.getResult().getList();
                if (vipList == null || vipList.size() == 0) {
                    return;
                }
                String userIds = adapter.getCheckedIds();
                if (TextUtils.isEmpty(userIds)) {
                    // With nothing ticked the screen closes without setResult, so the caller gets
                    // the default cancelled result.
                    finish();
                    return;
                }
                // The outcome arrives in handler as message 2 or 3.
                recommendModule.follow(userIds);
                break;
        }
    }
    
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	// Every message, success or error, hides the loading spinner first.
        	findViewById(R.id.progress_bar).setVisibility(View.GONE);
            switch (msg.what) {
                case 0: // render vip list
                    adapter.setUsers(recommendModule.getResult().getList());
                    break;
                case 1: // 推荐接口错误
                    String error = (String) msg.obj;
                    Toast.makeText(RecommendAttachActivity.this, error, Toast.LENGTH_SHORT).show();
                    break;
                case 2: // 关注成功
                    Toast.makeText(RecommendAttachActivity.this, R.string.followed, Toast.LENGTH_SHORT).show();
                	// RESULT_OK tells the caller the follow went through; the no-selection path
                	// finishes without it.
                	setResult(RESULT_OK);
                    finish();
                    break;
                case 3: // 关注失败
                    String postError = (String) msg.obj;
                    // An empty or null error text falls back to the attach_error string.
                    if (TextUtils.isEmpty(postError)) {
                        Toast.makeText(RecommendAttachActivity.this, R.string.attach_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RecommendAttachActivity.this, postError, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Finishes without a result. Being public with a View parameter, it has the form a layout
     * onClick attribute calls.
     */
    public void exit(View view) {
    	finish();
    }

}
