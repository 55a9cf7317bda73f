/*
 * Tracks whether the activity window has a half-opened fold, is in multi-window mode, or has been
 * rotated or resized, and from that picks a pane rectangle and content rotation for
 * UnityFoldableSurface to apply to the Unity player. start and stop post to the UI thread. Setup
 * registers display, layout and attach listeners, and observing adds the WindowInfoTracker
 * callback and a pre-draw listener. accept records the fold and calls updateFoldPane, which tries
 * the pane beside a physical fold, then the whole multi-window area, and otherwise restores the
 * player. Rotation, layout and multi-window changes re-register the tracker to obtain fresh layout
 * info, and onPreDraw holds frames until the applied pane matches the current rotation and layout.
 * Each outcome is reported to Listener only when it differs from the last report.
 */
package com.zenrevia.mansion.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public final class UnityFoldableViewport
		implements Consumer<WindowLayoutInfo>, View.OnLayoutChangeListener,
				           View.OnAttachStateChangeListener, DisplayManager.DisplayListener,
				           ViewTreeObserver.OnPreDrawListener {

	private static final String TAG = "UnityFoldableViewport";

	/**
	 * Window-space bounds of the half-opened fold; meaningful only while _isHalfOpened is true.
	 */
	private final Rect _foldBounds;
	/**
	 * Host content rectangle in window coordinates, with the top moved below any caption bar.
	 */
	private final Rect _availableBounds;
	/**
	 * Built in window coordinates, then offset into host coordinates before being handed to the
	 * surface.
	 */
	private final Rect _paneBounds;
	private final int[] _hostLocation;
	private final Activity _activity;
	/**
	 * A single Runnable instance lets removeCallbacks cancel a pending post, so refreshes
	 * coalesce.
	 */
	private final Runnable _refreshWindowLayout;
	private final UnityPlayer _player;
	private final Listener _listener;
	private DisplayManager _displayManager;
	private FrameLayout _host;
	private UnityFoldableSurface _surface;
	private WindowInfoTrackerCallbackAdapter _tracker;
	private ViewTreeObserver _viewTreeObserver;
	/**
	 * Volatile because stop() sets it on the caller's thread and callbacks already queued on the
	 * UI thread must see it.
	 */
	private volatile boolean _isStopped;
	private boolean _isObserving;
	private boolean _isHalfOpened;
	private boolean _isHorizontalFold;
	/**
	 * Last values sent to the listener, compared in publishLayout to suppress duplicate reports.
	 */
	private boolean _isPublishedHalfOpened;
	private boolean _isPublishedPaneActive;
	private boolean _isPublishedMultiWindow;
	private int _displayRotation;
	/**
	 * Rotation and host size at the last successful apply; onPreDraw compares them against current
	 * values. -1 forces a mismatch before any apply.
	 */
	private int _appliedDisplayRotation;
	private int _appliedHostWidth;
	private int _appliedHostHeight;
	/**
	 * Display rotation when the latest WindowLayoutInfo arrived; -1 until one has.
	 */
	private int _layoutInfoRotation;
	private float _publishedWindowAspectRatio;
	/**
	 * A display rotation (0 to 3) recorded by the pane selectors so a later vertical fold picks a
	 * consistent side; -1 means none recorded.
	 */
	private int _lastHorizontalRotation;
	/**
	 * Rotation in degrees, 0, 90 or -90, that updateFoldPane passes to surface.apply.
	 */
	private int _contentRotation;

	public interface Listener {

		/**
		 * Called on the UI thread only when the half-opened state, pane presence, aspect ratio or
		 * multi-window flag changes from the last call.
		 */
		void OnFoldLayoutChanged(boolean isHalfOpened, boolean hasValidPane, float windowAspectRatio,
				boolean isMultiWindow);
	}

	public UnityFoldableViewport(Activity activity, View player, Listener listener) {

		_foldBounds = new Rect();
		_availableBounds = new Rect();
		_paneBounds = new Rect();
		_hostLocation = new int[2];
		_refreshWindowLayout = this::refreshWindowLayoutInfo;
		_appliedDisplayRotation = -1;
		_layoutInfoRotation = -1;
		_lastHorizontalRotation = -1;
		_activity = activity;
		_player = (UnityPlayer) player;
		_listener = listener;
	}

	private boolean isWindowLayoutReady() {

		// Without window metrics before Android R the window is taken as ready.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return true;
		}

		Rect bounds = _activity.getWindowManager().getCurrentWindowMetrics().getBounds();
		View decorView = _activity.getWindow().getDecorView();
		// The decor view must already have the window's current size, which filters out callbacks
		// arriving midway through a resize.
		return decorView.getWidth() == bounds.width() && decorView.getHeight() == bounds.height();
	}

	private void refreshWindowLayoutInfo() {

		if (_isStopped || !_isObserving || !_host.isAttachedToWindow())
			return;

		// Removing and re-adding the callback makes the tracker deliver layout info again through
		// accept; if that fails, stopObserving restores the player.
		try {
			_tracker.removeWindowLayoutInfoListener(this);
			_isObserving = false;
			startObserving();
		}
		catch (RuntimeException | LinkageError ex) {
			Log.e(TAG, "刷新折叠监听失败", ex);
			stopObserving();
		}
	}

	private void scheduleWindowRefresh() {

		if (_isStopped || !_isObserving)
			return;

		_host.removeCallbacks(_refreshWindowLayout);
		_host.post(_refreshWindowLayout);
	}

	/**
	 * top and bottom are the space above and below the fold, and only multi-window mode can choose
	 * the bottom pane, when it is larger or on a tie when the recorded rotation is opposite the
	 * current one. With available 0..2000 and fold 1000..1040, top is 1000 and bottom 960, so the
	 * top pane ends at 1000. The recorded rotation is displayRotation, plus 2 mod 4 when the
	 * bottom pane is chosen.
	 */
	private void selectHorizontalPane(int displayRotation, boolean isMultiWindowMode) {

		int top = _foldBounds.top - _availableBounds.top;
		int bottom = _availableBounds.bottom - _foldBounds.bottom;
		int rotation = displayRotation;

		boolean selectBottom =
				isMultiWindowMode && (bottom > top || (bottom == top && _lastHorizontalRotation == (displayRotation + 2) % 4));
		if (selectBottom) {
			rotation = (rotation + 2) % 4;
		}

		_lastHorizontalRotation = rotation;
		if (selectBottom) {
			_paneBounds.top = _foldBounds.bottom;
		}
		else {
			_paneBounds.bottom = _foldBounds.top;
		}

		// 分屏下窗格呈竖向比例时，内容旋转90度以保持横向渲染。
		_contentRotation = isMultiWindowMode && _paneBounds.height() > _paneBounds.width() ? 90 : 0;
	}

	private void selectVerticalPane(int displayRotation, boolean isMultiWindowMode) {

		// The default displayRotation+3 makes the difference below equal 1, so the left pane is
		// chosen.
		if (_lastHorizontalRotation < 0) {
			_lastHorizontalRotation = (displayRotation + 3) % 4;
		}

		if (isMultiWindowMode) {
			int left = _foldBounds.left - _availableBounds.left;
			int right = _availableBounds.right - _foldBounds.right;
			if (left != right) {
				// The larger side wins: left > right adds 3, giving difference 1 and the left
				// pane; right > left adds 1, giving difference 3 and the right pane.
				_lastHorizontalRotation = (displayRotation + (left > right ? 3 : 1)) % 4;
			}
		}

		if ((displayRotation - _lastHorizontalRotation + 4) % 4 == 1) {
			_paneBounds.right = _foldBounds.left;
			_contentRotation = -90;
		}
		else {
			_paneBounds.left = _foldBounds.right;
			_contentRotation = 90;
		}

		// A multi-window pane at least as wide as tall is drawn unrotated.
		if (isMultiWindowMode && _paneBounds.width() >= _paneBounds.height()) {
			_contentRotation = 0;
		}
	}

	private void startObserving() {

		if (_isStopped || _isObserving) {
			return;
		}

		_isObserving = true;

		// The pre-draw listener is added once and kept across the remove/add cycle of
		// refreshWindowLayoutInfo; stopObserving clears it.
		if (_viewTreeObserver == null) {
			_viewTreeObserver = _host.getViewTreeObserver();
			_viewTreeObserver.addOnPreDrawListener(this);
		}

		_tracker.addWindowLayoutInfoListener(_activity, ContextCompat.getMainExecutor(_activity),
				this);
	}

	private void startOnUiThread() {

		// A non-null tracker marks setup as done, so repeated start calls do nothing.
		if (_isStopped || _tracker != null) {
			return;
		}

		try {
			_host = (FrameLayout) _player.getParent();
			_surface = new UnityFoldableSurface(_player, _host);
			_tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(_activity));
			((MTGoogleUnityPlayerActivity) _activity).setMultiWindowChangedListener(
					this::scheduleWindowRefresh);
			_displayManager = (DisplayManager) _activity.getSystemService(Context.DISPLAY_SERVICE);
			_displayManager.registerDisplayListener(this, null);
			_host.addOnLayoutChangeListener(this);
			_host.addOnAttachStateChangeListener(this);

			// When not yet attached, onViewAttachedToWindow starts observing later.
			if (_host.isAttachedToWindow()) {
				_displayRotation = _host.getDisplay().getRotation();
				startObserving();
			}
		}
		catch (RuntimeException | LinkageError ex) {
			Log.e(TAG, "启动折叠监听失败", ex);
			stopOnUiThread();
		}
	}

	private void stopObserving() {

		if (_viewTreeObserver != null) {
			// After detachment the saved observer may be dead, and removing from it would throw.
			if (_viewTreeObserver.isAlive()) {
				_viewTreeObserver.removeOnPreDrawListener(this);
			}
			_viewTreeObserver = null;
		}

		if (_host != null) {
			_host.removeCallbacks(_refreshWindowLayout);
		}

		if (_isObserving) {
			_tracker.removeWindowLayoutInfoListener(this);
			_isObserving = false;
		}

		// Used on detach, refresh failure and shutdown: it clears fold state, puts the player back
		// and reports no pane, which publishLayout drops once stopped.
		_isHalfOpened = false;
		_lastHorizontalRotation = -1;

		if (_surface != null) {
			_surface.restore();
		}

		((MTGoogleUnityPlayerActivity) _activity).setHalfOpened(false);
		publishLayout(false);
	}

	private void stopOnUiThread() {

		((MTGoogleUnityPlayerActivity) _activity).setMultiWindowChangedListener(null);
		stopObserving();

		if (_host != null) {
			_host.removeOnLayoutChangeListener(this);
			_host.removeOnAttachStateChangeListener(this);
		}

		if (_displayManager != null) {
			_displayManager.unregisterDisplayListener(this);
		}

		// Cleared last because stopObserving still needs the tracker to remove its callback.
		_tracker = null;
	}

	private boolean tryGetMultiWindowPane() {

		if (!_host.isAttachedToWindow()) {
			return false;
		}

		updateAvailableBounds();
		if (_availableBounds.width() <= 0 || _availableBounds.height() <= 0) {
			return false;
		}

		// The whole content area becomes the pane; a host at window (0,0) sized 1000x1600 gives
		// pane (0,0,1000,1600) with content rotation 90.
		_paneBounds.set(_availableBounds);
		_paneBounds.offset(-_hostLocation[0], -_hostLocation[1]);
		_contentRotation = _paneBounds.height() > _paneBounds.width() ? 90 : 0;
		return true;
	}

	private boolean tryGetPhysicalPane(boolean isMultiWindowMode) {

		if (!_host.isAttachedToWindow() || _host.getWidth() <= 0 || _host.getHeight() <= 0)
			return false;

		updateAvailableBounds();
		_paneBounds.set(_availableBounds);
		int displayRotation = _host.getDisplay().getRotation();

		// The fold must span the available area along its length and lie strictly inside it
		// across; a fold outside this window, as in split screen, gives no physical pane.
		if (_isHorizontalFold) {
			if (_foldBounds.left > _availableBounds.left ||
					_foldBounds.right < _availableBounds.right ||
					_foldBounds.top <= _availableBounds.top ||
					_foldBounds.bottom >= _availableBounds.bottom) {
				return false;
			}

			selectHorizontalPane(displayRotation, isMultiWindowMode);
		}
		else {
			if (_foldBounds.top > _availableBounds.top ||
					_foldBounds.bottom < _availableBounds.bottom ||
					_foldBounds.left <= _availableBounds.left ||
					_foldBounds.right >= _availableBounds.right) {
				return false;
			}

			selectVerticalPane(displayRotation, isMultiWindowMode);
		}

		_paneBounds.offset(-_hostLocation[0], -_hostLocation[1]);
		return true;
	}

	private void updateAvailableBounds() {

		_host.getLocationInWindow(_hostLocation);
		_availableBounds.set(
				_hostLocation[0] + _host.getPaddingLeft(),
				_hostLocation[1] + _host.getPaddingTop(),
				_hostLocation[0] + _host.getWidth() - _host.getPaddingRight(),
				_hostLocation[1] + _host.getHeight() - _host.getPaddingBottom());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && _host.getRootWindowInsets() != null) {
			// The top is pushed down to at least the caption bar's inset height.
			_availableBounds.top = Math.max(_availableBounds.top,
					_host.getRootWindowInsets().getInsets(WindowInsets.Type.captionBar()).top);
		}
	}

	private void publishLayout(boolean hasValidPane) {

		boolean isMultiWindowMode = _activity.isInMultiWindowMode();
		float windowAspectRatio = 0.0f;

		if (_host != null && _host.getHeight() > 0) {
			updateAvailableBounds();
			// The ratio stays 0 when the host has no height, and Math.max guards a zero available
			// height.
			windowAspectRatio = (float) _availableBounds.width() /
					Math.max(1, _availableBounds.height());
		}

		if (_isStopped ||
				(_isPublishedHalfOpened == _isHalfOpened &&
						_isPublishedPaneActive == hasValidPane &&
						_isPublishedMultiWindow == isMultiWindowMode &&
						Float.compare(_publishedWindowAspectRatio, windowAspectRatio) == 0)) {
			return;
		}

		_isPublishedHalfOpened = _isHalfOpened;
		_isPublishedPaneActive = hasValidPane;
		_isPublishedMultiWindow = isMultiWindowMode;
		_publishedWindowAspectRatio = windowAspectRatio;
		_listener.OnFoldLayoutChanged(_isPublishedHalfOpened, _isPublishedPaneActive, _publishedWindowAspectRatio,
				_isPublishedMultiWindow);
	}

	private void updateFoldPane() {

		((MTGoogleUnityPlayerActivity) _activity).setHalfOpened(_isHalfOpened);
		boolean isMultiWindowMode = _activity.isInMultiWindowMode();

		// When flat, the recorded rotation is dropped; outside multi-window the player is restored
		// at once.
		if (!_isHalfOpened) {
			_lastHorizontalRotation = -1;
			if (!isMultiWindowMode) {
				_surface.restore();
				publishLayout(false);
				return;
			}
		}

		// Leaves the current pane and published state untouched until the decor view matches the
		// window size.
		if (!isWindowLayoutReady()) {
			return;
		}

		// A physical fold pane is preferred; the whole multi-window area is the fallback, and
		// without either the player is restored.
		boolean isPhysicalPane = _isHalfOpened && tryGetPhysicalPane(isMultiWindowMode);
		if (!isPhysicalPane && (!isMultiWindowMode || !tryGetMultiWindowPane())) {
			_surface.restore();
			publishLayout(false);
			return;
		}

		_surface.apply(_paneBounds, _contentRotation);
		// Recorded so onPreDraw can detect a later rotation or resize that makes this pane stale.
		_appliedDisplayRotation = _host.getDisplay().getRotation();
		_appliedHostWidth = _host.getWidth();
		_appliedHostHeight = _host.getHeight();
		Log.i(TAG, (isPhysicalPane ? "物理半屏=" : "分屏窗口=") + _paneBounds + "，内容旋转=" +
				_contentRotation + "，屏幕方向=" + _host.getDisplay().getRotation());
		publishLayout(true);
	}

	@Override
	public void accept(WindowLayoutInfo winInfo) {

		if (_isStopped || !_isObserving)
			return;

		Log.i(TAG, "窗口折叠信息=" + winInfo);
		// Recorded so onPreDraw reapplies only when this info was taken at the current rotation.
		_layoutInfoRotation = _host.getDisplay().getRotation();
		_isHalfOpened = false;

		List<DisplayFeature> displayFeatures = winInfo.getDisplayFeatures();
		for (int i = 0; i < displayFeatures.size(); ++i) {
			DisplayFeature feature = displayFeatures.get(i);
			if (!(feature instanceof FoldingFeature)) {
				continue;
			}

			FoldingFeature foldFeature = (FoldingFeature) feature;
			// Only the first half-opened folding feature is used; flat or absent folds leave
			// _isHalfOpened false.
			if (foldFeature.getState() == FoldingFeature.State.HALF_OPENED) {
				_isHalfOpened = true;
				_isHorizontalFold = foldFeature.getOrientation() == FoldingFeature.Orientation.HORIZONTAL;
				_foldBounds.set(foldFeature.getBounds());
				break;
			}
		}

		updateFoldPane();
	}

	@Override
	public void onDisplayAdded(int displayId)
	{
		// 无操作
	}

	@Override
	public void onDisplayChanged(int displayId) {

		// Only rotation changes on the host's own display schedule a refresh.
		if (_host.getDisplay() == null || _host.getDisplay().getDisplayId() != displayId)
			return;

		int displayRotation = _host.getDisplay().getRotation();
		if (displayRotation != _displayRotation) {
			_displayRotation = displayRotation;
			scheduleWindowRefresh();
		}
	}

	@Override
	public void onDisplayRemoved(int displayId)
	{
		// 无操作
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
			int oldTop, int oldRight, int oldBottom) {

		// Calls with unchanged bounds are ignored.
		if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
			return;
		}

		scheduleWindowRefresh();
	}

	@Override
	public boolean onPreDraw() {

		// Frames are gated only while a pane is published as active; returning true lets drawing
		// proceed.
		if (_isStopped || !_isObserving || !_isPublishedPaneActive || _host.getDisplay() == null) {
			return true;
		}

		// Returning false cancels this frame when the activity reports that it just updated its
		// system bars.
		if (((MTGoogleUnityPlayerActivity) _activity).updateMultiWindowSystemBars()) {
			return false;
		}

		if (_appliedDisplayRotation != _host.getDisplay().getRotation() ||
				_appliedHostWidth != _host.getWidth() ||
				_appliedHostHeight != _host.getHeight()) {
			// A stale pane cancels the frame; it is reapplied now only if the latest fold info
			// matches the current rotation and the window is ready, and otherwise awaits the
			// scheduled refresh.
			if (_layoutInfoRotation == _host.getDisplay().getRotation() && isWindowLayoutReady()) {
				updateFoldPane();
			}
			return false;
		}

		// Frames stay held until the player has been laid out at the applied pane.
		return _surface.isLayoutReady();
	}

	@Override
	public void onViewAttachedToWindow(View v) {

		startObserving();
	}

	@Override
	public void onViewDetachedFromWindow(View v) {

		stopObserving();
	}

	public void start() {

		_activity.runOnUiThread(this::startOnUiThread);
	}

	public void stop() {

		// Set before posting so callbacks already queued return early.
		_isStopped = true;
		_activity.runOnUiThread(this::stopOnUiThread);
	}
}
