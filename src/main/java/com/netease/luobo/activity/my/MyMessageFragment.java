/*
 * Shows a paged list of notice messages of one MessageType, merging fresh items from the server
 * with a local store. loadFirstPage requests the newest items over HTTP, and showMessages, on a
 * worker thread, reads page 1 from the store, puts the server items in front, saves them and hands
 * the combined list to the adapter on the UI thread. Scrolling near the end calls loadMore, which
 * reads further pages only from the store until a short page marks the end. The page, loading and
 * reachedEnd fields are shared between these paths, and tapping an item opens a user dialog for
 * its sender.
 */
package com.netease.luobo.activity.my;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.R;
import com.netease.luobo.db.NoticeMessageDao;
import com.netease.luobo.entity.NoticeMessage;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.view.NetworkErrorView;
import com.netease.luobo.widget.FollowListDialog;

import common.bounce.PPBounceLayout;
import common.http.ErrorMessages;
import common.http.HttpManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMessageFragment extends Fragment implements NetworkErrorView.OnRetryClickListener {


    /**
     * Page index into the local store; loadFirstPage resets it to 1 and each loadMore increments
     * it before querying.
     */
    private int page = 1;
    private MessageAdapter adapter;
    /**
     * Set once the store returns a short page; stops scroll-triggered loadMore calls until
     * loadFirstPage clears it.
     */
    private boolean reachedEnd = false;
    private MessageType messageType;
    private NoticeMessageDao model;
    /**
     * True while a scroll-triggered loadMore is running, so repeated scroll events do not start
     * overlapping queries.
     */
    private boolean loading = false;

    /**
     * The numeric value is sent as the server's type parameter and used as the key when reading
     * from and saving to the local store.
     */
    public enum MessageType {
        SYSTEM(0),
        FOLLOW(1),
        ;
        private int value;

        MessageType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    private NetworkErrorView errorView;
    private PPBounceLayout refreshLayout;
    private FollowListDialog dialog;
    private MessageTypeListener listener;

    /**
     * Stores the type under the systemType argument key, which onCreateView reads back; the
     * fragment must be created here, since getArguments() is null otherwise.
     */
    public static MyMessageFragment newInstance(MessageType type) {
        MyMessageFragment fragment = new MyMessageFragment();
        Bundle b = new Bundle();
        b.putSerializable("systemType", type);
        fragment.setArguments(b);
        return fragment;
    }

    public MyMessageFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_my_message, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        errorView = (NetworkErrorView) v.findViewById(R.id.network_error_layout);
        refreshLayout = (PPBounceLayout) v.findViewById(R.id.ptr_refresh_layout);
        errorView.setOnRetryClickListener(this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        messageType = (MessageType) getArguments().getSerializable("systemType");
        adapter = new MessageAdapter(messageType, this);
        adapter.setItemClickListener(new MessageAdapter.MessageClickListener() {
            @Override
            public void onItemClick(NoticeMessage.Item item) {
                showUserDialog(item.getSenderId());
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItem = linearLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = linearLayoutManager.getItemCount();
                // Loads more when scrolling downward with the last visible position within two of
                // the end; with 22 items, position 20 passes because 20 >= 22 - 2. The loading and
                // reachedEnd checks keep one query at a time and stop after the last page.
                if (visibleItem >= totalItemCount - 2 && dy > 0
                        && !loading && !reachedEnd) {
                    loading = true;
                    loadMore();
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The store is created before the first load because both showMessages and loadMore read
        // from it.
        model = new NoticeMessageDao();
        loadFirstPage();
    }

    public void loadMore() {
        // Advances the page before the background query, so the query reads the page after the
        // ones already shown.
        page++;
        LogUtils.logDebug("onLoadMore", "..");
        new AsyncTask<Void, Void, List<NoticeMessage.Item>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                adapter.setDisplayState(2);
            }

            @Override
            protected List<NoticeMessage.Item> doInBackground(Void... params) {

                // Runs off the UI thread and reads only from the local store, never the server.
                return model.loadPage(page, messageType.getValue());
            }

            @Override
            protected void onPostExecute(List<NoticeMessage.Item> noticeItems) {
                super.onPostExecute(noticeItems);
                // Items are appended before the end check, so a final short page is still
                // displayed.
                adapter.appendItems(noticeItems);
                // 不足一页时说明已没有更多历史记录
                if (noticeItems == null || noticeItems.size() < 20) {
                    adapter.setDisplayState(0);
                    reachedEnd = true;
                }

                // Cleared last so the scroll listener can request the next page only after this
                // one is in the adapter.
                loading = false;

            }
        }.execute();
    }

    @Override
    public void onRetryClick() {
        loadFirstPage();
    }

    public void loadFirstPage() {
        // Resets paging so a retry or reload starts over from page 1; the error view shows its
        // loading state until showMessages stops it.
        page = 1;
        reachedEnd = false;
        errorView.startLoading();
        Map<String, String> param = new HashMap<>();
        param.put("type", messageType.getValue() + "");

        new HttpManager().enqueueTimed(HttpManager.URL.GET_SYSTEM_AT_NOTICE, param, NoticeMessage.class, new Response.Listener<NoticeMessage>() {
            @Override
            public void onResponse(NoticeMessage response) {
                // The listener is told only on success, before the list is rebuilt.
                if (listener != null) {
                    listener.onMessagesLoaded(messageType);
                }
                showMessages(response.getList(), null);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the stored messages are still shown; the error text is used only if
                // that leaves the list empty.
                showMessages(null, ErrorMessages.fromError(error));

            }
        });
    }

    public void setListener(MessageTypeListener listener) {
        this.listener = listener;
    }

    public void showMessages(final List<NoticeMessage.Item> newList, final String errorMsg) {
        // Runs on its own thread because it reads and writes the local store.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Page 1 is read from the store before newList is saved, and the server items then
                // go at the front of the combined list.
                final List<NoticeMessage.Item> list = model.loadPage(1, messageType.getValue());
                if (newList != null && newList.size() > 0) {
                    list.addAll(0, newList);
                    model.saveItems(newList, MyMessageFragment.this.messageType.getValue());
                }
                // The fragment may have been detached while the thread ran; without this check
                // getActivity() would be null below.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        errorView.stopLoading();
                        adapter.setItems(list);
                        if (adapter.getItemCount() > 1) {//至少有一个item
                            errorView.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                        } else {

                            // With nothing to show, an empty error message means the list is
                            // simply empty, so the no-message tip is shown instead of an error.
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorView.setDefaultNoDataText(getString(R.string.no_message_tip));
                                errorView.setVisibility(View.VISIBLE);
                           } else {
                                errorView.setErrorText(errorMsg);
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * A click on a user inside the dialog dismisses it and opens a new one for that user,
     * replacing the dialog field, so only the latest dialog is tracked and dismissed in onDestroy.
     */
    public void showUserDialog(int senderId) {
        dialog = new FollowListDialog(getActivity())
                .setUserId(senderId);
        dialog.setUserClickListener(new FollowListDialog.OnUserClickListener() {
            @Override
            public void onUserClick(User user) {
                dismissDialog();
                showUserDialog(user.getId());

            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface MessageTypeListener {
        public void onMessagesLoaded(MessageType type);
    }
}
