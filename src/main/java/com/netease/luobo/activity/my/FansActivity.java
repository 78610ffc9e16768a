/*
 * Shows one paged list of users for a type taken from the "type_status" extra, which start() puts
 * in the intent: type 0 shows the R.string.my_attach title and the recommend button, and type 1
 * shows the R.string.my_fans title and hides that button. onCreate reads the type, wires the
 * views, then hands control to a FansModule, which fetches pages and calls back into showFans,
 * showEmptyState, showNetworkError, showErrorText and setRecyclerState. Load-more and the retry
 * button go back to the module, and an OK result from RecommendAttachActivity reloads from the
 * first page.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.login.RecommendAttachActivity;
import com.netease.luobo.view.NetworkErrorView;
import com.netease.luobo.widget.RefreshRecyclerView;

import common.bounce.PPBounceLayout;

import java.util.List;

public class FansActivity extends BaseActivity implements View.OnClickListener {
    private FansModule module;
    private ImageView backButton;
    private TextView titleView, noDataText;
    private LinearLayout noDataLayout;
    private NetworkErrorView networkErrorView;
    private RefreshRecyclerView recyclerView;
    private FansAdapter adapter;
    private TextView recommendAttachView;
    private PPBounceLayout bounceLayout;
    /**
     * Defaults to 0 when the extra is absent; only 0 and 1 set the title, empty text and recommend
     * button, so any other value keeps whatever the layout defines.
     */
    private int statusType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews and before the module is built, because both branch on it.
        statusType = getIntent().getIntExtra("type_status", 0);
        setContentView(R.layout.activity_guanzhu);
        initViews();
        initRecyclerView();
        // The module is created only after the views and recycler exist, because its callbacks
        // touch them; refresh schedules the first page rather than loading at once.
        module = new FansModule(this, statusType);
        module.refresh();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);
        noDataLayout = (LinearLayout) findViewById(R.id.no_data_layout);
        noDataText = (TextView) findViewById(R.id.no_data_text);
        recommendAttachView = (TextView) findViewById(R.id.recommend_attach);
        bounceLayout = (PPBounceLayout) findViewById(R.id.bounce_layout);
        networkErrorView = (NetworkErrorView) findViewById(R.id.network_error_layout);

        backButton.setOnClickListener(this);
        if (statusType == 0) {
            titleView.setText(R.string.my_attach);
            noDataText.setText(R.string.no_attach_data);
            recommendAttachView.setVisibility(View.VISIBLE);
        } else if (statusType == 1) {
            titleView.setText(R.string.my_fans);
            noDataText.setText(R.string.no_fans_data);
            recommendAttachView.setVisibility(View.GONE);
        }
        recommendAttachView.setOnClickListener(this);
        // Retry goes through refresh, so it resets to page 1 and clears the accumulated list
        // instead of repeating the failed page.
        networkErrorView.setOnRetryClickListener(new NetworkErrorView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                module.refresh();
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each load-more request advances the module's page by one; on failure the module steps it
        // back.
        recyclerView.setLoadMoreListener(new RefreshRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                module.loadNextPage();
            }
        });
    }

    /**
     * The module always passes its own accumulated list, so the first call builds the adapter on
     * that list and later calls only tell the recycler that data arrived and whether more pages
     * remain.
     */
    public void showFans(List<FansModule.ResultBean.FansBean> fansList) {
        if (adapter == null) {
            adapter = new FansAdapter(this, fansList, statusType);
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.onDataLoaded(module.isHasMore());
        }
    }

    public void setRecyclerState(int state) {
        recyclerView.setState(state);
    }

    /**
     * Both branches hide the error view and stop its loading indicator, which retryLoad may have
     * started.
     */
    public void showEmptyState(boolean show) {
        if (show) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
        networkErrorView.setVisibility(View.GONE);
        networkErrorView.stopLoading();
    }

    public void showNetworkError() {
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        networkErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error view with its loading indicator while the reload runs; showEmptyState hides
     * it once page 1 comes back.
     */
    private void retryLoad() {
        showNetworkError();
        networkErrorView.startLoading();
        module.refresh();
    }

    public void showErrorText(String text) {
        networkErrorView.setErrorText(text);
    }

    /**
     * The module decides follow or unfollow from the item's current flag.
     */
    public void toggleFollow(FansModule.ResultBean.FansBean fans) {
        module.toggleFollow(fans);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.recommend_attach:
                Intent intent = new Intent(this, RecommendAttachActivity.class);
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(intent, 0, null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 0 reloads; any other result leaves the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    retryLoad();
                    break;
            }
        }
    }

    public PPBounceLayout getBounceLayout() {
        return bounceLayout;
    }

    /**
     * The extra set here is the one onCreate reads to choose the list type.
     */
    public static void start(Activity activity, int statusType) {
        Intent intent = new Intent(activity, FansActivity.class);
        intent.putExtra("type_status", statusType);
        activity.startActivity(intent);
    }

}
