/*
 * Vertically displaces its first child to give overscroll bounce and pull-to-refresh, with a
 * header above and a footer margin below the content. dispatchTouchEvent turns finger deltas into
 * offset, while the child's touch listener (onTouch) decides whether pulling down or up is
 * allowed. Releases, RecyclerView flings that hit an edge, and refresh changes start a BounceTask
 * on a Timer, which posts to one of three Handlers every 16 ms. Each Handler steps offset and
 * calls requestLayout, and onLayout places the child from offset, headerOffset and
 * footerHeightLimit.
 */
package common.bounce;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 支持下拉刷新的回弹布局
 */
public class PPBounceLayout extends FrameLayout implements View.OnTouchListener
{
	/**
	 * Captured from getChildAt(0) in the first onLayout and not reassigned afterwards; all layout
	 * and refresh code positions this view.
	 */
	private View contentView; // content view of pulled out

	/**
	 * One timer thread serves all animations; every start method cancels the current bounceTask
	 * before scheduling another, so only the newest task posts ticks.
	 */
	private Timer timer;
	private BounceTask bounceTask;

	/**
	 * Displacement of the child from rest: positive after pulling down at the top, negative after
	 * pulling up at the end; the Handlers animate it back to 0.
	 */
	private float offset = 0; // px

	/**
	 * Spring-back budget taken from a fling's last dy; each tick spends a third of |offset|, and
	 * decay takes over once the budget reaches 0 or changes sign.
	 */
	private float remainingDistance = 0; // px

	/**
	 * Last recorded Y per pointer id, rebuilt after down, pointer changes and each move, so every
	 * ACTION_MOVE delta spans one event and follows ids rather than indices.
	 */
	HashMap<Integer, Integer> pointerYs = new HashMap<>();

	private int footerViewHeight = 0;

	/**
	 * Extra px the child extends below this layout; it also widens the bottom-edge tests for
	 * spring-back and pull-up.
	 */
	private int footerHeightLimit = 0;

	private int headerViewHeight = 0;

	/**
	 * How far the child is shifted up to hide the header: headerViewHeight at rest, and 0 while
	 * refreshing so the header stays visible at offset 0.
	 */
	private int headerOffset = 0; // px

	private boolean refreshing = false;

	private boolean pullRefreshEnabled = true; // whether releasing past the header triggers a refresh

	/**
	 * Per-tick step in px; each start method resets it to 0, and the decay handler accumulates it
	 * as acceleration.
	 */
	private float speed = 8.0f;

	private boolean layoutInitialized = false;

	/**
	 * Set by onTouch for each event (or on ACTION_DOWN for other content) and cleared on
	 * ACTION_UP; it gates dragging offset downward.
	 */
	private boolean canPullDown = false;

	private boolean canPullUp = false;

	private boolean touchHandled = false;

	private PPBounceLayout.RefreshListener refreshListener;

	/**
	 * Divisor applied to finger movement; it is reset to 2 on each down and up and recomputed from
	 * |offset| while dragging, so resistance grows with distance.
	 */
	private float damping = 2.0f;

	/**
	 * Fling overshoot: pushes offset the way the content was moving until remainingDistance is
	 * spent, then starts decay to bring it back.
	 */
	Handler springBackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (remainingDistance == 0)
			{
				bounceTask.cancel();
				startDecay(false);
			}
			else if (remainingDistance > 0)
			{
				// The step is a fifth of what remains, at least 5 px: remainingDistance 30 gives
				// speed 6, offset -6 and remainingDistance 30 - 2 = 28; the next tick moves 5.6
				// more.
				speed = remainingDistance / 5;
				speed = speed < 5 ? 5 : speed;
				offset -= speed;

				remainingDistance -= Math.abs(offset) / 3;

				if (remainingDistance <= 0)
				{
					bounceTask.cancel();
					startDecay(false);
				}
			}
			else if (remainingDistance < 0)
			{
				speed = remainingDistance / 5;
				// Mirror case for a fling toward the top (negative dy): speed is at most -5, so
				// offset grows positive.
				speed = Math.abs(speed) < 5 ? -5 : speed;
				offset -= speed;

				remainingDistance += Math.abs(offset) / 3;

				if (remainingDistance >= 0)
				{
					bounceTask.cancel();
					startDecay(false);
				}
			}

			// Reports offset plus the header's shown part: it equals offset at rest and offset +
			// headerViewHeight while refreshing (headerOffset 0).
			if (refreshListener != null)
			{
				refreshListener.onOffsetChanged(PPBounceLayout.this, offset + headerViewHeight - headerOffset);
			}

			requestLayout();
		}
	};

	/**
	 * Returns offset to 0 with growing speed and stops there; it is the common end step of
	 * releases, spring-back and completeRefresh.
	 */
	Handler inertiaHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (offset == 0)
			{
				bounceTask.cancel();
			}
			else if (offset > 0)
			{
				// tan of offset as a fraction of a quarter turn per view height: with height 1000
				// and offset 100, speed grows by tan(0.157) × 5 ≈ 0.79, so the return accelerates,
				// faster the farther out it starts.
				speed += (float) (Math.tan((Math.PI / 2 / getMeasuredHeight()) * offset) * 5);
				offset -= speed;

				if (offset <= 0)
				{
					offset = 0;
					bounceTask.cancel();
				}
				Log.d("handleMsg1:", "" + offset);
			}
			else
			{
				// For negative offset tan is negative, so speed goes negative and subtracting it
				// raises offset toward 0.
				speed += (float) (Math.tan((Math.PI / 2 / getMeasuredHeight()) * offset) * 5);
				
				offset -= speed;

				if (offset >= 0)
				{
					offset = 0;
					bounceTask.cancel();
				}

				Log.d("handleMsg2:", "" + offset);
			}

			if (refreshListener != null)
			{
				refreshListener.onOffsetChanged(PPBounceLayout.this, offset + headerViewHeight - headerOffset);
			}

			requestLayout();
		}
	};

	/**
	 * Animated entry into refreshing: grows offset until the header is fully out, then switches to
	 * the refresh layout and calls onRefresh.
	 */
	Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Base step of 5 dp in px (10 px at density 2), divided by damping each tick.
			float unit = 5 * getContext().getResources().getDisplayMetrics().density;
			if (offset >= headerViewHeight) {
				// offset 0 with headerOffset 0 puts the child's top at 0, where offset =
				// headerViewHeight with the header hidden also put it, so the swap moves nothing
				// on screen.
				offset = 0;
				headerOffset = 0;
				refreshing = true;
				requestLayout();
				if (refreshListener != null) {
					refreshListener.onRefresh(PPBounceLayout.this);
				}

				bounceTask.cancel();
			}
			else
			{
				offset += unit / damping;

				// Resistance rises with |offset| as in dragging: at half the view height, tan(π/4)
				// = 1 makes damping 3.3.
				damping = (float) (1.3 + 2 * Math.tan((Math.PI / 2 / getMeasuredHeight()) * (Math.abs(offset))));

				if (offset >= headerViewHeight)
				{
					offset = 0;
					headerOffset = 0;
					refreshing = true;
					requestLayout();
					if (refreshListener != null)
					{
						refreshListener.onRefresh(PPBounceLayout.this);
					}

					bounceTask.cancel();

				}
				else
				{
					requestLayout();
					if (refreshListener != null)
					{
						refreshListener.onOffsetChanged(PPBounceLayout.this, offset + headerViewHeight - headerOffset);
					}
				}
			
			}
		}
	};

	public PPBounceLayout(Context context)
	{
		super(context);
		init();
	}

	public PPBounceLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PPBounceLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * True while a pull is allowed or the child is displaced, so callers can tell that a gesture
	 * or bounce is in progress.
	 */
	public boolean isBouncing() {
	    return canPullDown || canPullUp || offset != 0;
	}
	
	/**
	 * Also resets headerOffset to the full height, which hides the header above the top edge on
	 * the next layout.
	 */
	public void setHeaderViewHeight(int aHeaderViewHeight)
	{
		headerViewHeight = aHeaderViewHeight;
		headerOffset = headerViewHeight;
	}

	/**
	 * footerHeightLimit sets how far the child extends below this layout and widens the
	 * bottom-edge tests.
	 */
	public void setFooterViewHeight(int aFooterViewHeight)
	{
		footerViewHeight = aFooterViewHeight;
		footerHeightLimit = footerViewHeight;
	}

	public void setOnRefreshListener(PPBounceLayout.RefreshListener listener)
	{
		refreshListener = listener;
	}

	private void init()
	{
		timer = new Timer();
	}

	/**
	 * A dy of 0 is ignored; otherwise any running animation is replaced by spring-back ticks every
	 * 16 ms, with remainingDistance = dy.
	 */
	private void startSpringBack(int dy)
	{
		if (dy != 0)
		{
			remainingDistance = dy;

			if (bounceTask != null)
			{
				bounceTask.cancel();
				bounceTask = null;
			}

			speed = 0;
			bounceTask = new BounceTask(springBackHandler);
			timer.schedule(bounceTask, 0, 16);
		}
	}

	/**
	 * Replaces any running animation with inertiaHandler ticks, starting from speed 0.
	 */
	private void startDecay(boolean temp)
	{
		if (bounceTask != null)
		{
			bounceTask.cancel();
			bounceTask = null;
		}

		speed = 0;
		bounceTask = new BounceTask(inertiaHandler);
		timer.schedule(bounceTask, 0, 16);
	}

	/**
	 * Same replacement, driving refreshHandler; setRefreshing(true) uses it.
	 */
	private void startRefreshRelease(boolean temp)
	{
	    if (bounceTask != null) {
	        bounceTask.cancel();
	        bounceTask = null;
	    }
	    
	    speed = 0;
	    bounceTask = new BounceTask(refreshHandler);
	    timer.schedule(bounceTask, 0, 16);
	}

	/**
	 * Hides the header after a refresh without a visible jump; the casts require a RecyclerView
	 * with a LinearLayoutManager and throw otherwise, which completeRefresh catches.
	 */
	private void scrollToRefreshPosition()
	{
		RecyclerView rcv = (RecyclerView) contentView;
		LinearLayoutManager layoutManager = (LinearLayoutManager) rcv.getLayoutManager();
		int firstPosition = layoutManager.findFirstVisibleItemPosition();

		if (firstPosition == 0)
		{
			// Restoring headerOffset would lift the child by headerViewHeight. Scrolling the list
			// by the first child's top and setting offset = headerViewHeight + top keeps the rows
			// in place; top 0 gives offset = headerViewHeight, and decay then slides the header
			// away.
			headerOffset = headerViewHeight;

			View topView = rcv.getChildAt(0);

			int top = topView.getTop();

			rcv.scrollBy(0, top);

			offset = headerViewHeight + top;
			Log.d("layoutmmm", "" + offset);
			if (refreshListener != null)
			{
				refreshListener.onOffsetChanged(PPBounceLayout.this, offset + headerViewHeight - headerOffset);
			}

			requestLayout();

			// Starts decay from a new message on this thread's queue after the current call
			// returns, not inline.
			new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					startDecay(true);
				}
			}.sendEmptyMessageDelayed(0, 0);
		}
		else
		{
			// The header is already scrolled out of view: lifting the child by headerViewHeight is
			// matched by scrolling the list back the same amount, so visible rows stay put.
			int displayCount = rcv.getChildCount();

			headerOffset = headerViewHeight;
			offset = 0;
			Log.d("layoutmmm2", "" + offset);
			if (refreshListener != null)
			{
				refreshListener.onOffsetChanged(PPBounceLayout.this, offset + headerViewHeight - headerOffset);
			}
			if (displayCount > 0)
			{
				rcv.scrollBy(0, -headerViewHeight);
			}

			requestLayout();
		}
	}

	/**
	 * Hands a displacement to the list: a negative offset (pulled up) scrolls it forward by the
	 * same px, so the content stays where the finger left it.
	 */
	private void scrollRecyclerBy(float dy)
	{
		if (contentView instanceof RecyclerView)
		{
			RecyclerView rcv = (RecyclerView) contentView;
			rcv.scrollBy(0, -(int) dy);
		}
	}

	public boolean isRefreshing()
	{
		return refreshing;
	}

	/**
	 * Acts only while refreshing; content that isn't a RecyclerView with a LinearLayoutManager
	 * makes the casts throw and takes the catch path.
	 */
	public void completeRefresh() {
		if (refreshing)
		{
			refreshing = false;
			
			try
			{
			    scrollToRefreshPosition();
			}
			catch (Exception e)
			{
			    Log.d("PullToRefreshLayout", e.getMessage());
			     
			    // Restoring headerOffset while adding headerViewHeight to offset keeps the child's
			    // top unchanged; decay then hides the header after 500 ms.
			    headerOffset = headerViewHeight;
			    offset += headerViewHeight;
			    if (refreshListener != null) {
			        refreshListener.onOffsetChanged(this, offset + headerViewHeight - headerOffset);
			    }
			        
			    new Handler(){
			        @Override
			        public void handleMessage(Message msg){
			            startDecay(true);
			        }
			    }.sendEmptyMessageDelayed(0, 500);
			}
		}
	}

	/**
	 * true animates the pull-out through refreshHandler, which calls onRefresh; false jumps
	 * straight to the refreshing layout without notifying.
	 */
	public void setRefreshing(boolean notifyListener) {
		if (notifyListener)
		{
			startRefreshRelease(true);
		}
		else {
            offset = 0;
            headerOffset = 0;
            refreshing = true;

            requestLayout();

		}
	}

	/**
	 * Runs before the child sees the event: updates offset from finger deltas, then passes the
	 * event on unless a downward drag has moved past 8 px. The child's onTouch runs inside the
	 * super call, so the pull flags read here come from the previous event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{

		boolean ret;
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running animation and leaves offset where it is, so the finger
			// picks it up.
			if (bounceTask != null)
			{
				bounceTask.cancel();
			}
			damping = 2.0f;

			// RecyclerView and ScrollView content get their flags from onTouch; other content may
			// be pulled both ways.
			if (!(contentView instanceof RecyclerView) && !(contentView instanceof ScrollView))
			{
				canPullDown = true;
				canPullUp = true;
			}

			// falls through to record the pointer positions
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			pointerYs.clear();
			int pointerCount = ev.getPointerCount();
			for (int i = 0; i < pointerCount; i++)
			{
				int id = ev.getPointerId(i);
				int y = (int) ev.getY(i);
				pointerYs.put(new Integer(id), new Integer(y));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchHandled)
			{
				touchHandled = false;
			}

			// Only a release past the top with pulling allowed can start a refresh; either
			// direction then decays back.
			if (offset > 0 && canPullDown)
			{
				if (pullRefreshEnabled && !refreshing && headerViewHeight > 0 && offset > headerOffset && headerOffset > 0)
				{
					// Moving headerOffset into offset leaves the child's top unchanged: header 100
					// pulled to 150 gives offset 50 and headerOffset 0, and decay then settles at
					// 0 with the header fully shown.
					offset -= headerOffset;
					headerOffset = 0;
					refreshing = true;

					if (refreshListener != null)
					{
						refreshListener.onRefresh(this);
					}
				}

				startDecay(false);
			}
			else if (offset < 0 && canPullUp)
			{
				startDecay(false);
			}

			pointerYs.clear();
			damping = 2.0f;

			canPullDown = false;
			canPullUp = false;

			break;
		case MotionEvent.ACTION_MOVE:
			// Only pointer index 0 drives the drag; its delta is measured from the Y recorded for
			// its id.
			int pointId = ev.getPointerId(0);
			int lastY = pointerYs.get(new Integer(pointId));

			// Picks the branch by the sign offset would have after this move: 0 or more counts as
			// a pull from the top.
			if (offset + (int) ev.getY() - lastY >= 0)
			{

				if (canPullDown)
				{
					float dy = (int) ev.getY() - lastY;
					
					// Downward movement is divided by damping twice and upward movement once: with
					// damping 2, moving 20 px down adds 5 and moving 20 px up subtracts 10.
					if (dy > 0)
					{
						dy = dy / damping;					
					}

					offset += dy / damping;

					if (refreshListener != null)
					{
						refreshListener.onOffsetChanged(this, offset + headerViewHeight - headerOffset);
					}

					requestLayout();

					// Starts at 1.3 at rest and grows without bound as |offset| nears the view
					// height.
					damping = (float) (1.3 + 2 * Math.tan((Math.PI / 2 / getMeasuredHeight()) * (Math.abs(offset))));

					// Beyond 8 px the event is consumed here, so the child neither scrolls nor
					// runs onTouch, and the flags stay fixed while the drag stays out.
					if (Math.abs(offset) > 8)
					{
						int pointerCount1 = ev.getPointerCount();
						pointerYs.clear();
						for (int i = 0; i < pointerCount1; i++)
						{
							int id = ev.getPointerId(i);
							int y = (int) ev.getY(i);
							pointerYs.put(new Integer(id), new Integer(y));
						}
						
						onRelease();
						return true;				
					}
				}
				else
				{
					// Pulling down is not allowed, so the child snaps back to rest.
					if (offset != 0) {
						offset = 0;

						if (refreshListener != null)
						{
							refreshListener.onOffsetChanged(this, offset + headerViewHeight - headerOffset);
						}

						requestLayout();
					}
				}

			}
			else if (canPullUp)
			{
				// Upward pull at the end: only upward movement is damped, and only once, so
				// pulling up feels lighter than pulling down; the event still reaches the child.
				float dy = (int) ev.getY() - lastY;
				if (dy < 0)
				{
					dy = dy / damping;
				}

				offset += dy;

				if (refreshListener != null)
				{
					refreshListener.onOffsetChanged(this, offset + headerViewHeight - headerOffset);
				}

				requestLayout();

				damping = (float) (2 + 2 * Math.tan((Math.PI / 2 / getMeasuredHeight()) * (Math.abs(offset))));

			}
			else
			{
				if (offset != 0)
				{
					// Neither pull is allowed: any displacement moves into the list's scroll and
					// offset resets.
					scrollRecyclerBy(offset);
					offset = 0;

					if (refreshListener != null)
					{
						refreshListener.onOffsetChanged(this, offset + headerViewHeight - headerOffset);
					}

					requestLayout();
				}
			}

			int pointerCount1 = ev.getPointerCount();
			pointerYs.clear();
			for (int i = 0; i < pointerCount1; i++)
			{
				int id = ev.getPointerId(i);
				int y = (int) ev.getY(i);
				pointerYs.put(new Integer(id), new Integer(y));
			}
			break;

		default:
			Log.d("dispatch", "default");
		}

		ret = super.dispatchTouchEvent(ev);
		Log.d("dispatch : ", ret ? "true" : "false");
		return ret;
	}

	private void onRelease()
	{
	    // no-op hook
	}
	
	/**
	 * The first pass captures and hooks the child. Every pass places it with top offset -
	 * headerOffset and bottom offset + own height + footerHeightLimit; at height 800, header 100,
	 * footer 60 and rest, it spans -100 to 860, keeping the header above view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!layoutInitialized)
		{
			contentView = getChildAt(0);

			if (contentView instanceof RecyclerView)
			{
				// The touch listener is onTouch, which updates canPullDown and canPullUp for each
				// event the child receives.
				contentView.setOnTouchListener(this);

				RecyclerView rv = (RecyclerView) contentView;
				// Detects flings that run into an edge and turns their last dy into a spring-back
				// overshoot.
				rv.addOnScrollListener(new RecyclerView.OnScrollListener()
				{

					private int lastState = RecyclerView.SCROLL_STATE_IDLE;

					private int lastDy = 0;

					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState)
					{
						super.onScrollStateChanged(recyclerView, newState);

						// A scroll that stops with a last-frame dy over 3 px at an edge bounces:
						// an empty list, the first item within 10 px of the top, or the last item
						// near the bottom. lastDy then resets, so a stale value is not reused.
						if (newState == RecyclerView.SCROLL_STATE_IDLE && Math.abs(lastDy) > 3)
						{
							boolean canbounce = false;
							LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
							int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
							int lastItemPosition = layoutManager.findLastVisibleItemPosition();

							if (layoutManager.getItemCount() == 0)
							{
								canbounce = true;
							}
							else if (firstItemPosition == 0 && recyclerView.getChildAt(0).getTop() > -10)
							{
								canbounce = true;
							}
							else if (lastItemPosition == layoutManager.getItemCount() - 1
									&& recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom() <= headerOffset + 10 + getMeasuredHeight() + footerHeightLimit)
							{
								canbounce = true;
							}

							if (canbounce)
							{
								startSpringBack(lastDy);
							}
						}

						Log.d("scrolled state changed", "old:" + lastState + ", new:" + newState);
						lastState = newState;

						lastDy = 0;
					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy)
					{
						super.onScrolled(recyclerView, dx, dy);

						boolean canbounce = false;

						// During a fling, a frame whose |dy| drops more than 4 px below the
						// previous one counts as the fling being cut short, e.g. lastDy -40 then
						// dy -10. At an edge it springs back with the previous frame's dy.
						if ((RecyclerView.SCROLL_STATE_SETTLING == lastState) && (Math.abs(dy) < Math.abs(lastDy) - 4))
						{
							LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
							int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
							int lastItemPosition = layoutManager.findLastVisibleItemPosition();
							
							if (layoutManager.getItemCount() == 0) {
								canbounce = true;
							} else if (firstItemPosition == 0 && recyclerView.getChildAt(0).getTop() > -10) {
								canbounce = true;
							} else if (lastItemPosition == layoutManager.getItemCount() - 1
									&& recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom() <= headerOffset + 10 + getMeasuredHeight() + footerHeightLimit) {
								canbounce = true;
							}
						}

						if (canbounce) {
							startSpringBack(lastDy);
						}

						lastDy = dy;

						Log.d("scrolled", "state:(" + lastState + ")dx:" + dx + "dy:" + dy);
					}
				});

			}
			else if (contentView instanceof ScrollView) {
				contentView.setOnTouchListener(this);
			}
			else if (contentView instanceof WebView) {
				contentView.setOnTouchListener(this);
			}

			layoutInitialized = true;
			contentView.layout(0, ((int) offset - headerOffset), contentView.getMeasuredWidth(), (int) offset + b - t + footerHeightLimit);
		}

		if (canPullDown || canPullUp)
		{
			contentView.layout(0, ((int) offset - headerOffset), contentView.getMeasuredWidth(), (int) offset + b - t + footerHeightLimit);
		}
		else
		{
			contentView.layout(0, ((int) offset - headerOffset), contentView.getMeasuredWidth(), (int) offset + b - t + footerHeightLimit);
		}
	}

	/**
	 * Always consuming keeps this layout the touch target even when the child ignores ACTION_DOWN,
	 * so move and up events still reach dispatchTouchEvent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
	    return true;
	}

	/**
	 * Called through the child's listener before the child handles the event; returning false lets
	 * the child still handle it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		try
		{
			RecyclerView rcv = (RecyclerView) v;
			LinearLayoutManager layoutManager = (LinearLayoutManager) rcv.getLayoutManager();
			int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
			int lastItemPosition = layoutManager.findLastVisibleItemPosition();

			if (layoutManager.getItemCount() == 0)
			{
				canPullDown = true;
				canPullUp = true;
			}
			else
			{
				// Pull down only when item 0 is at or below the top padding, meaning the list
				// cannot scroll further up.
				if ((firstItemPosition == 0 && rcv.getChildAt(0).getTop() >= rcv.getPaddingTop()))
				{
					canPullDown = true;
				}
				else
				{
					canPullDown = false;
				}

				// Pull up when the last item's bottom is within the lower bound; the next branch
				// clears the flag only if offset > 0 or the last item isn't visible, otherwise the
				// flag keeps its previous value.
				if (lastItemPosition == layoutManager.getItemCount() - 1 && rcv.getChildAt(rcv.getChildCount() - 1).getBottom() <= headerOffset + rcv.getPaddingTop() + rcv.getMeasuredHeight() + footerHeightLimit - rcv.getPaddingBottom())
				{
					canPullUp = true;
				}
				else if (offset > 0 || lastItemPosition != layoutManager.getItemCount() - 1)
				{
					canPullUp = false;
				}
			}

		}
		catch (Exception e)
		{
			// ScrollView and WebView content land here through the failed cast, as does any other
			// exception, and may then be pulled both ways.
			Log.d("PullToRefreshLayout", e.getMessage());

			canPullDown = true;
			canPullUp = true;
		}

		return false;
	}

	/**
	 * Runs on the Timer thread and only posts a message, so every state change happens on the
	 * thread that constructed the layout and its Handlers.
	 */
	public static class BounceTask extends TimerTask
	{
		Handler handler;

		public BounceTask(Handler handler)
		{
			this.handler = handler;
		}
		@Override
		public void run()
		{
			handler.sendMessage(handler.obtainMessage());
		}

	}

	public interface RefreshListener
	{
		/**
		 * Called when a release past the header or setRefreshing(true) enters the refreshing
		 * state; setRefreshing(false) does not call it.
		 */
		void onRefresh(PPBounceLayout layout);

		/**
		 * offset is the visible header height in px.
		 */
		void onOffsetChanged(PPBounceLayout layout, float offset);
	}

}
