/*
 * Moves the Unity player view into a pane rectangle inside its host FrameLayout, optionally
 * rotated, and sends Unity's rendering into a TextureView added as a child of the player. The
 * first apply saves the player's layout params and transform and inserts a full-size black view
 * beneath it. Later applies only resize and re-rotate, and restore undoes everything. The
 * TextureView callbacks pass its Surface to the player through displayChanged and take it back
 * when the texture is destroyed. isLayoutReady lets a caller hold drawing until the player has
 * really been laid out at the requested pane.
 */
package com.zenrevia.mansion.unity;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * 管理Unity宿主容器中的渲染覆盖层，用于Android折叠屏的半开与分屏模式。
 */
public final class UnityFoldableSurface implements TextureView.SurfaceTextureListener {

	/**
	 * Set by captureOriginalLayout on the first apply and put back by restore, which then clears
	 * it.
	 */
	private FrameLayout.LayoutParams _originalLayout;
	private final UnityPlayer _player;
	private final TextureView _texture;
	private final View _blackBackground;
	/**
	 * One params object reused for every apply while active; the 1x1 size is always overwritten,
	 * and top-left gravity makes the margins position the pane.
	 */
	private final FrameLayout.LayoutParams _paneLayout;
	private final FrameLayout _host;
	/**
	 * True from the first apply until restore; it makes capture, overlay insertion and TextureView
	 * insertion happen once per activation.
	 */
	private boolean _isActive;
	private int _rotation;
	private float _originalRotation;
	private float _originalTranslationX;
	private float _originalTranslationY;
	private float _originalPivotX;
	private float _originalPivotY;
	private final Rect _paneBounds;
	private Surface _surface;

	public UnityFoldableSurface(UnityPlayer player, FrameLayout host) {

		_paneBounds = new Rect();
		_player = player;
		_host = host;
		_texture = new TextureView(player.getContext());
		_texture.setSurfaceTextureListener(this);

		// 补一层黑底覆盖层，填充Unity画面以外的空白区域。
		_blackBackground = new View(player.getContext());
		_blackBackground.setBackgroundColor(Color.BLACK);
		_blackBackground.setClickable(true);
		_paneLayout = new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT);
	}

	private void captureOriginalLayout() {

		_originalLayout = (FrameLayout.LayoutParams) _player.getLayoutParams();
		_originalRotation = _player.getRotation();
		_originalTranslationX = _player.getTranslationX();
		_originalTranslationY = _player.getTranslationY();
		_originalPivotX = _player.getPivotX();
		_originalPivotY = _player.getPivotY();
	}

	private void releaseSurface() {

		if (_surface == null) {
			return;
		}

		// The player is handed a null surface before ours is released; the call is skipped
		// entirely when no surface exists.
		_player.displayChanged(0, null);
		_surface.release();
		_surface = null;
	}

	/**
	 * attach原生视图并更新覆盖层位置
	 *
	 * @param bounds   宿主容器坐标系中的窗格矩形。
	 * @param rotation 内容旋转角度。
	 */
	public void apply(Rect bounds, int rotation) {

		// A repeat call with the same pane and rotation does nothing, so it is cheap to call on
		// every layout pass.
		if (_isActive && _paneBounds.equals(bounds) && _rotation == rotation) {
			return;
		}

		if (!_isActive) {
			captureOriginalLayout();
			// Inserting at the player's current index places the black view beneath the player,
			// covering the host outside the pane.
			_host.addView(_blackBackground, _host.indexOfChild(_player), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		_paneBounds.set(bounds);
		_rotation = rotation;

		// For ±90 the view's own size is swapped so that after rotation it fills the pane; a
		// 800x600 pane at 90 gives a 600x800 view.
		_paneLayout.width = (rotation == 0) ? bounds.width() : bounds.height();
		_paneLayout.height = (rotation == 0) ? bounds.height() : bounds.width();
		// FrameLayout adds its padding to child margins, so subtracting it leaves the child's left
		// and top equal to bounds.left and bounds.top.
		_paneLayout.leftMargin = bounds.left - _host.getPaddingLeft();
		_paneLayout.topMargin = bounds.top - _host.getPaddingTop();

		_player.setLayoutParams(_paneLayout);
		// Rotating about (0,0) moves the view out of the pane, and the translation moves it back:
		// at 90 the 600x800 view spans x from -800 to 0, so it shifts right by bounds.width(); at
		// -90 it spans y from -600 to 0, so it shifts down by bounds.height().
		_player.setPivotX(0);
		_player.setPivotY(0);
		_player.setRotation(rotation);
		_player.setTranslationX(rotation == 90 ? bounds.width() : 0);
		_player.setTranslationY(rotation == -90 ? bounds.height() : 0);

		if (!_isActive) {
			_isActive = true;
			_player.addView(_texture, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public boolean isLayoutReady() {

		// Nothing to wait for when inactive.
		if (!_isActive) {
			return true;
		}

		if (_player.isLayoutRequested()) {
			return false;
		}

		// getLeft and getTop are compared with pane bounds directly because the margins above
		// cancel the host padding.
		return _player.getWidth() == _paneLayout.width &&
		       _player.getHeight() == _paneLayout.height &&
		       _player.getLeft() == _paneBounds.left &&
		       _player.getTop() == _paneBounds.top;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTex, int width, int height) {

		_surface = new Surface(surfaceTex);
		_player.displayChanged(0, null);
		// A null is sent first, then the new surface, so the player sees a fresh change even if a
		// surface was already set.
		_player.displayChanged(0, _surface);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTex) {

		releaseSurface();
		// 返回true，由框架释放SurfaceTexture
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTex, int width, int height) {

		_player.displayChanged(0, _surface);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture)
	{
		// This method intentionally does nothing.
	}

	/**
	 * 移除原生视图并恢复原有的容器视图
	 */
	public void restore() {

		if (!_isActive) {
			return;
		}

		// The flag is cleared first; the Surface is released before its TextureView is removed,
		// and the layout params are restored after the transform.
		_isActive = false;
		releaseSurface();
		_player.removeView(_texture);
		_player.setRotation(_originalRotation);
		_player.setTranslationX(_originalTranslationX);
		_player.setTranslationY(_originalTranslationY);
		_player.setPivotX(_originalPivotX);
		_player.setPivotY(_originalPivotY);
		_player.setLayoutParams(_originalLayout);
		_host.removeView(_blackBackground);
		_originalLayout = null;
	}
}
