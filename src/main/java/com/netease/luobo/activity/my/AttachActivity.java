/*
 * Lists followed accounts in a RecyclerView and asks for the next page when scrolling stops at the
 * end of the list. initViews sets up the list and its adapter. AttachModule does the paged
 * requests and holds this activity so it can report errors. updateList is the one entry point for
 * showing changed data: it creates the adapter the first time and after that only notifies it.
 */
package com.netease.luobo.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.adapter.AttachAdapter;

public class AttachActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private LinearLayout noDataLayout;
    private RecyclerView recyclerView;

    private AttachModule module;
    private AttachAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guanzhu);
        initViews();
        // The module is created after initViews, but the scroll listener only reaches it once the
        // user scrolls, which happens after onCreate returns.
        module = new AttachModule(this);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        noDataLayout = (LinearLayout) findViewById(R.id.no_data_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The first call creates the adapter and attaches it, because adapter is still null at
        // this point.
        updateList();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager manager = (LinearLayoutManager)AttachActivity.this.recyclerView.getLayoutManager();
                // 停止滚动且最后一项完全可见时加载下一页
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = manager.getItemCount();
                    // With 10 items, load only when item 9 is fully visible. On an empty list both
                    // sides are -1, since NO_POSITION is -1 and the count is 0, so any settled
                    // scroll asks for a page.
                    if(lastVisibleItem == (totalItemCount - 1)){
                        module.loadNextPage();
                    }
                }
            }
        });
        backButton.setOnClickListener(this);

    }

    /**
     * Public so that other code can refresh the list after data changes. Calls after the first one
     * reuse the same adapter.
     */
    public void updateList(){
        if(adapter == null){
            adapter = new AttachAdapter(this);
            recyclerView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }
}
