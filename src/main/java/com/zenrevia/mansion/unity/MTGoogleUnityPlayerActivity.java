/*
 * Keeps a Unity player activity's orientation and system bars in step with the window's shape, the
 * fold posture and multi-window mode. Each lifecycle or configuration callback measures the window
 * to decide whether to lock landscape, then re-requests orientation, then reconciles the system
 * bar flags and colors. Entering multi-window saves the current fullscreen flag, hidden UI flags
 * and bar colors, and leaving restores them; the half-opened fold state saves and restores
 * rotation animation and the fullscreen flag in the same way. The overridden
 * setRequestedOrientation ignores its argument, so orientation always follows this class's rules.
 */
package com.zenrevia.mansion.unity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class MTGoogleUnityPlayerActivity extends MTUnityPlayerActivity {
	/**
	 * About 1.778; windows at least this elongated are locked to landscape.
	 */
	private static final float PHONE_SCREEN_ASPECT_RATIO = 16f / 9f;
	/**
	 * Flags cleared while in multi-window; the subset set on entry is put back on exit.
	 */
	private static final int HIDDEN_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private final Point _windowSize = new Point();
	private Runnable _onMultiWindowChanged;
	private boolean _isLandscapeOnly;
	private boolean _isHalfOpened;
	/**
	 * Compared against isInMultiWindowMode() to detect entering or leaving multi-window between
	 * calls.
	 */
	private boolean _isMultiWindowSystemBarsApplied;
	private int _originalRotationAnimation;
	private int _originalFullscreenFlag;
	private int _originalMultiWindowUiFlags;
	private int _originalMultiWindowFullscreenFlag;
	private int _originalStatusBarColor;
	private int _originalNavigationBarColor;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Configuration contexts created from this base keep only the requested locales.
		super.attachBaseContext(new LocaleConfigurationContext(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate runs.
		updateWindowOrientation();
		super.onCreate(savedInstanceState);
		updateMultiWindowSystemBars();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateWindowOrientation();
		super.onConfigurationChanged(newConfig);
		updateMultiWindowSystemBars();
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		// super runs first; in multi-window the orientation then becomes unspecified.
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		updateWindowOrientation();
		updateMultiWindowSystemBars();

		if (_onMultiWindowChanged != null) {
			_onMultiWindowChanged.run();
		}
	}

	public void setMultiWindowChangedListener(Runnable onMultiWindowChanged) {
		_onMultiWindowChanged = onMultiWindowChanged;
	}

	public boolean updateMultiWindowSystemBars() {
		boolean isInMultiWindowMode = isInMultiWindowMode();
		// Outside multi-window with nothing applied, the window is left untouched and false is
		// returned.
		if (!isInMultiWindowMode && !_isMultiWindowSystemBarsApplied) {
			return false;
		}

		Window window = getWindow();
		View decorView = window.getDecorView();
		boolean multiWindowModeChanged = _isMultiWindowSystemBarsApplied != isInMultiWindowMode;

		if (multiWindowModeChanged) {
			setMultiWindowSystemBarsMode(isInMultiWindowMode, window, decorView);
		}

		int requestedUiFlags = decorView.getSystemUiVisibility();
		// Example: if the hidden flags were set on entry, they are stripped while in multi-window,
		// and after exit they are cleared then ORed back from the saved subset.
		int targetUiFlags = (requestedUiFlags & ~HIDDEN_SYSTEM_UI_FLAGS)
				| (isInMultiWindowMode ? 0 : _originalMultiWindowUiFlags);
		int requestedFullscreenFlag = window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int targetFullscreenFlag = isInMultiWindowMode ? 0 : _originalMultiWindowFullscreenFlag;

		boolean systemBarsChanged = requestedUiFlags != targetUiFlags
				|| requestedFullscreenFlag != targetFullscreenFlag;

		if (systemBarsChanged) {
			// The mask limits the change to FLAG_FULLSCREEN.
			window.setFlags(targetFullscreenFlag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decorView.setSystemUiVisibility(targetUiFlags);
		}

		if (isInMultiWindowMode && (systemBarsChanged || multiWindowModeChanged)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// On API 30+ the bars are also shown through the insets controller after any change.
			window.getInsetsController().show(WindowInsets.Type.systemBars());
		}

		return systemBarsChanged || multiWindowModeChanged;
	}

	private void setMultiWindowSystemBarsMode(boolean isInMultiWindowMode, Window window, View decorView) {
		if (isInMultiWindowMode) {
			// Snapshot is taken only on entering, so leaving restores the pre-entry values;
			// leaving without a prior entry restores zeros.
			_originalMultiWindowUiFlags = decorView.getSystemUiVisibility() & HIDDEN_SYSTEM_UI_FLAGS;
			_originalMultiWindowFullscreenFlag = window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
			_originalStatusBarColor = window.getStatusBarColor();
			_originalNavigationBarColor = window.getNavigationBarColor();
		}

		_isMultiWindowSystemBarsApplied = isInMultiWindowMode;
		window.setStatusBarColor(isInMultiWindowMode ? Color.TRANSPARENT : _originalStatusBarColor);
		window.setNavigationBarColor(isInMultiWindowMode ? Color.TRANSPARENT : _originalNavigationBarColor);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Content draws under the now-transparent bars while in multi-window.
			window.setDecorFitsSystemWindows(!isInMultiWindowMode);
		}
	}

	private void updateWindowOrientation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
			_windowSize.set(bounds.width(), bounds.height());
		} else {
			// Before API 30 the default display's size is used instead of window metrics.
			getWindowManager().getDefaultDisplay().getSize(_windowSize);
		}

		int shortSide = Math.min(_windowSize.x, _windowSize.y);
		int longSide = Math.max(_windowSize.x, _windowSize.y);
		// Example: 2400x1080 gives 2.22, so landscape only; 2000x1600 gives 1.25, so not. A zero
		// short side yields false and avoids dividing by zero.
		_isLandscapeOnly = shortSide > 0 && longSide / (float) shortSide >= PHONE_SCREEN_ASPECT_RATIO;
		applyRequestedOrientation();
	}

	public void setHalfOpened(boolean isHalfOpened) {
		// Repeated values return early so the saved originals are not overwritten with the
		// half-opened values.
		if (_isHalfOpened == isHalfOpened) {
			return;
		}

		_isHalfOpened = isHalfOpened;
		applyFoldRotationAnimation();
		applyRequestedOrientation();
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		applyRequestedOrientation();
	}

	private void applyFoldRotationAnimation() {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();

		if (_isHalfOpened) {
			// Originals are saved before the jump-cut rotation and fullscreen are forced.
			_originalRotationAnimation = layoutParams.rotationAnimation;
			_originalFullscreenFlag = layoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
			layoutParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			layoutParams.rotationAnimation = _originalRotationAnimation;
			// Clear FLAG_FULLSCREEN, then OR back the bit saved when half-opening began.
			layoutParams.flags = (layoutParams.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN) | _originalFullscreenFlag;
		}

		window.setAttributes(layoutParams);
	}

	private void applyRequestedOrientation() {
		// Landscape is locked only for elongated windows that are not half-opened; otherwise the
		// user may rotate freely.
		int orientation = _isLandscapeOnly && !_isHalfOpened
				? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_FULL_USER;

		if (isInMultiWindowMode()) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}

		// The request is skipped when it already matches.
		if (getRequestedOrientation() != orientation) {
			// super is used because this class's own override ignores its argument.
			super.setRequestedOrientation(orientation);
		}
	}

	private static final class LocaleConfigurationContext extends ContextWrapper {
		private LocaleConfigurationContext(Context base) {
			super(base);
		}

		@Override
		public Context createConfigurationContext(Configuration configuration) {
			// A fresh Configuration carries only the locales; every other field stays at its
			// default.
			Configuration localeCompatibleConfiguration = new Configuration();
			localeCompatibleConfiguration.setLocales(configuration.getLocales());
			return super.createConfigurationContext(localeCompatibleConfiguration);
		}
	}
}
