package com.velsatia.tube;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

/** Floating video window drawn as a system overlay.
 *
 *  Window geometry updates during a drag or pinch are coalesced to one
 *  WindowManager call per frame (applySoon). While pinching, the size sent to
 *  the window manager is held until it drifts by more than a few pixels.
 *  Committed moves (refit, fold, settle) go through apply()/animateTo().
 *
 *  The window can be folded into a round bubble, stashed partly off the left
 *  or right edge, and closed by dragging it onto the close target.
 */
final class FloatWin {
	static FloatWin I;

	final Context cx;
	final ExoPlayer player;
	static Player nav;  // prev/next 대상; null이면 이전 버튼은 처음으로 이동
	final WindowManager wm;
	final float density;

	FrameLayout root;
	TextureView textureView;
	FrameLayout ctrls, target;
	TextView handle, subText, subBtn, seekTip;
	ImageView ppBtn;  // 재생/정지 토글용 참조
	View targetDot;
	BroadcastReceiver screenReceiver;  // OFF=pause 또는 영상 끄기, ON=영상 켜기
	ComponentCallbacks componentCallbacks;
	Player.Listener playerListener;
	WindowManager.LayoutParams lp, tlp;

	int width, height;  // window size
	int saveX, saveY, saveW;  // full-size geometry kept while folded
	final Rect area = new Rect();
	float ratio = 16f / 9f;
	boolean mini, closed, stashed, stashLeft;

	final Handler ui = new Handler(Looper.getMainLooper());
	ValueAnimator anim;

	// Size last sent to the window manager; held while pinching so small
	// changes do not relayout the window.
	int aw = -1, ah = -1;
	boolean scalingNow;   // pinch in progress: applyNow() keeps the last sent size.
	boolean framePending; // a Choreographer callback is queued.
	final Choreographer.FrameCallback frameCb = frameTimeNanos -> {
		framePending = false;
		applyNow();
	};
	// Polls subtitle availability and shows the current cue.
	final Runnable subWatch = new Runnable() {
		@Override public void run() {
			if (closed) return;
			PlaybackService s = PlaybackService.I;
			if (subBtn != null) {
				// subWatch polls every 350ms; the button is touched only when its visibility
				// actually changes.
				int vis = (s != null && TubeSubs.has(s.current)) ? View.VISIBLE : View.GONE;
				if (subBtn.getVisibility() != vis) subBtn.setVisibility(vis);
			}
			// No cue is drawn while the window is folded or stashed.
			if (!mini && !stashed && s != null && s.current != null
					&& TubeSubs.isEnabled(cx)) {
				String txt = TubeSubs.cueAt(cx, s.current, player.getCurrentPosition());
				if (!txt.isEmpty()) {
					subText.setText(txt);
					subText.setVisibility(View.VISIBLE);
				} else
					subText.setVisibility(View.GONE);
			} else if (subText != null)
				subText.setVisibility(View.GONE);
			ui.postDelayed(this, 350);
		}
	};

	// Re-clamp if the area shrinks underneath us (rotation, focus change).
	final Runnable watch = new Runnable() {
		@Override public void run() {
			if (closed) return;
			if ((anim == null || !anim.isRunning()) && target == null) {
				measureArea();
				// While stashed, x is meant to be off-screen, so only y is checked. Otherwise a
				// 2dp slack keeps rounding from triggering a refit every second.
				boolean off = stashed
					? (lp.y < area.top || lp.y + height > area.bottom)
					: (lp.x < area.left - dp(2) || lp.x + width > area.right + dp(2)
						|| lp.y < area.top - dp(2) || lp.y + height > area.bottom + dp(2));
				// The check is skipped while an animation runs, because intermediate positions may
				// lie outside the area, and while a drag holds the window (the close target shows
				// then), because a full window may be dragged past an edge to stash it.
				if (off) refit();
			}
			ui.postDelayed(this, 1000);
		}
	};

	final Runnable hideCtrls = () -> showCtrls(false);

	static boolean can(Context cx) {
		return Settings.canDrawOverlays(cx);
	}

	static void show(Context cx, ExoPlayer player) {
		if (I != null) return;
		I = new FloatWin(cx.getApplicationContext(), player);
		try {
			I.open();
		} catch (Exception e) {
			try { I.close(false); } catch (Exception ignore) {}
			I = null;
		}
	}

	static boolean hide() {
		if (I == null) return false;
		I.close(false);
		return true;
	}

	FloatWin(Context cx, ExoPlayer player) {
		this.cx = cx;
		this.player = player;
		this.wm = cx.getSystemService(WindowManager.class);
		this.density = cx.getResources().getDisplayMetrics().density;
	}

	int dp(float v) { return Math.round(v * density); }

	/** Touchable area in the CURRENT rotation. */
	void measureArea() {
		DisplayManager dm = (DisplayManager)cx.getSystemService(Context.DISPLAY_SERVICE);
		Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
		DisplayMetrics real = new DisplayMetrics();
		d.getRealMetrics(real);
		Rect bounds = new Rect(0, 0, real.widthPixels, real.heightPixels);

		// Before root is attached it has no insets, so the current window metrics are used
		// instead.
		WindowInsets ins = root != null ? root.getRootWindowInsets() : null;
		if (ins == null) ins = wm.getCurrentWindowMetrics().getWindowInsets();
		Insets sys = ins.getInsetsIgnoringVisibility(
				WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
		Insets gest = Insets.NONE;
		try {
			gest = ins.getInsets(WindowInsets.Type.mandatorySystemGestures());
		} catch (Exception ignore) {}
		// From the gesture insets only the bottom is used, in addition to the bars and cutout.
		Insets safe = Insets.max(sys, Insets.of(0, 0, 0, gest.bottom));

		int m = dp(12);
		area.set(bounds.left + safe.left + m,
				bounds.top + safe.top + m,
				bounds.right - safe.right - m,
				bounds.bottom - safe.bottom - m);
	}

	boolean land() { return area.width() > area.height(); }

	// Sizes are computed against the SHORT edge of the area.
	int smallW() {
		int shortEdge = land() ? area.height() : area.width();
		// Sizes use the short edge: with an 1080px short edge, a landscape video starts at 648px
		// wide and a portrait one at about 389px.
		return Math.round(shortEdge * (ratio >= 1 ? 0.60f : 0.36f));
	}

	int minW() { return dp(ratio >= 1 ? 150 : 100); }

	/**
	 * The width is capped so that the height (width / ratio) also fits the area's height.
	 */
	int maxW() { return Math.min(area.width(), Math.round(area.height() * ratio)); }

	void sizeFor(int w) {
		width = Math.max(minW(), Math.min(maxW(), w));
		// height follows from width, e.g. 640 / (16/9) = 360.
		height = Math.round(width / ratio);
	}

	int bubble() { return dp(60); }

	void open() {
		measureArea();
		VideoSize vs = player.getVideoSize();
		if (vs.width > 0 && vs.height > 0)
			ratio = vs.width * vs.pixelWidthHeightRatio / vs.height;
		sizeFor(smallW());

		Touch touch = new Touch();
		root = new FrameLayout(cx) {
			@Override public boolean dispatchTouchEvent(MotionEvent ev) {
				// Every touch is taken here, before children see it. Buttons receive events only
				// through the forwarding at the end of onTouch().
				return touch.onTouch(this, ev);
			}
		};
		root.setBackgroundColor(Color.BLACK);
		root.setOutlineProvider(new android.view.ViewOutlineProvider() {
			@Override public void getOutline(View v, android.graphics.Outline o) {
				if (mini) o.setOval(0, 0, v.getWidth(), v.getHeight());
				else o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(14));
			}
		});
		root.setClipToOutline(true);

		textureView = new TextureView(cx);
		root.addView(textureView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER));

		subText = glyph("", 12);
		subText.setBackground(pill(0xB0000000));
		subText.setPadding(dp(8), dp(3), dp(8), dp(3));
		subText.setVisibility(View.GONE);
		FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		sl.bottomMargin = dp(8); sl.leftMargin = sl.rightMargin = dp(8);
		root.addView(subText, sl);

		seekTip = glyph("", 15);
		seekTip.setBackground(pill(0x99000000));
		seekTip.setPadding(dp(12), dp(6), dp(12), dp(6));
		seekTip.setAlpha(0f);
		root.addView(seekTip, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		buildCtrls();

		// Edge tab shown while the window is stashed off-screen.
		handle = glyph("\u203A", 30);
		handle.setBackgroundColor(0x99000000);
		handle.setVisibility(View.GONE);
		root.addView(handle, new FrameLayout.LayoutParams(
				dp(36), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));

		lp = new WindowManager.LayoutParams(width, height,
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.START;
		screenCoords(lp);
		// The window starts bottom-right, 64dp above the bottom of the area, then is clamped.
		lp.x = area.right - width;
		lp.y = area.bottom - height - dp(64);
		clampIn();
		lp.windowAnimations = android.R.style.Animation_Toast;
		wm.addView(root, lp);
		player.setVideoTextureView(textureView);

		// 영상 트랙을 다시 켬
		player.setTrackSelectionParameters(player.getTrackSelectionParameters()
			.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build());

		playerListener = new Player.Listener() {
			@Override public void onVideoSizeChanged(VideoSize vs) {
				if (vs.width <= 0 || vs.height <= 0) return;
				float f = vs.width * vs.pixelWidthHeightRatio / vs.height;
				// Aspect changes under 0.01 are ignored to avoid relayouts from rounding noise.
				if (Math.abs(f - ratio) < 0.01f) return;
				ratio = f;
				if (mini) {
					fitTv();
				} else {
					// The centre is kept while the new ratio changes the height.
					int cx = lp.x + width / 2, cy = lp.y + height / 2;
					sizeFor(width);  // keeps the width, takes the ratio
					lp.x = cx - width / 2;
					lp.y = cy - height / 2;
					clampIn();
					apply();
				}
			}
			@Override public void onIsPlayingChanged(boolean p) { updatePP(); }
			@Override public void onPlayWhenReadyChanged(boolean r, int reason) { updatePP(); }
			// 큐가 비고 IDLE이면 창을 닫음.
			@Override public void onPlaybackStateChanged(int s) {
				// The window closes only when the player is IDLE and the queue is empty; an idle
				// player that still has items keeps it.
				if (s == Player.STATE_IDLE && player.getMediaItemCount() == 0)
					close(false);
			}
		};
		player.addListener(playerListener);

		updatePP();

		// Screen off: pause unless background play is allowed, else drop video.
		// Screen on: video back on.
		screenReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				PlaybackService s = PlaybackService.I;
				boolean off = Intent.ACTION_SCREEN_OFF.equals(i.getAction());
				// With no service or no background permission, screen-off pauses playback.
				// Otherwise only the video is switched off and back on through the service.
				if (off && (!MainActivity.bgOk || s == null)) {
					player.pause();
				} else if (s != null) {
					s.videoEnabled(!off);
				}
			}
		};
		IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
		try {
			// If registration throws, the field is nulled so close() will not try to unregister
			// it.
			cx.registerReceiver(screenReceiver, f, Context.RECEIVER_NOT_EXPORTED);
		} catch (Exception e) { screenReceiver = null; }

		componentCallbacks = new ComponentCallbacks() {
			@Override public void onConfigurationChanged(Configuration c) {
				// refit is posted on ui, so close() cancels it along with the other callbacks.
				ui.postDelayed(FloatWin.this::refit, 350);
			}
			@Override public void onLowMemory() {}
		};
		cx.registerComponentCallbacks(componentCallbacks);

		ui.postDelayed(watch, 1000);
		ui.postDelayed(subWatch, 300);
	}

	/** Keep the window inside whatever the CURRENT rotation allows. */
	void refit() {
		if (closed) return;
		measureArea();

		// A bubble always returns to bubble size. A full window is resized only if it no longer
		// fits, so its width is kept otherwise.
		if (mini) width = height = bubble();
		else if (width > maxW() || height > area.height()) sizeFor(width);

		int y = Math.max(area.top, Math.min(area.bottom - height, lp.y));
		int x;
		// A stashed full window keeps only its dp(24) strip visible on the chosen side.
		if (stashed && !mini)
			x = stashLeft ? area.left - width + dp(24) : area.right - dp(24);
		else
			x = Math.max(area.left, Math.min(area.right - width, lp.x));

		// The size is applied at once, and then the position animates toward the clamped target.
		apply();
		animateTo(x, y);
	}

	// region ---------- controls ----------

	GradientDrawable pill(int c) {
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dp(18));
		bg.setColor(c);
		return bg;
	}

	TextView glyph(String s, float sp) {
		TextView t = new TextView(cx);
		t.setText(s);
		t.setTextColor(Color.WHITE);
		t.setTextSize(sp);
		t.setGravity(Gravity.CENTER);
		t.setShadowLayer(6, 0, 0, 0xAA000000);
		return t;
	}

	ImageView icon(int res) {
		ImageView v = new ImageView(cx);
		v.setImageResource(res);
		v.setColorFilter(Color.WHITE);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		v.setPadding(dp(8), dp(8), dp(8), dp(8));
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(0x40000000);
		v.setBackground(bg);
		return v;
	}

	void buildCtrls() {
		ctrls = new FrameLayout(cx);
		ctrls.setBackgroundColor(0x66000000);
		ctrls.setAlpha(0f);
		ctrls.setVisibility(View.GONE);

		// Middle row — 이전/재생/다음
		LinearLayout mid = new LinearLayout(cx);
		mid.setGravity(Gravity.CENTER);
		ImageView prev = icon(androidx.media3.ui.R.drawable.exo_icon_previous);
		ImageView next = icon(androidx.media3.ui.R.drawable.exo_icon_next);
		ppBtn = icon(androidx.media3.ui.R.drawable.exo_icon_pause);
		prev.setOnClickListener(v -> {
			// Without nav, prev restarts the current item and next does nothing.
			if (nav != null) nav.seekToPrevious(); else player.seekTo(0);
			poke();
		});
		next.setOnClickListener(v -> {
			if (nav != null) nav.seekToNext();
			poke();
		});
		ppBtn.setOnClickListener(v -> {
			player.setPlayWhenReady(!player.getPlayWhenReady());
			poke();
		});
		int midSize = dp(46), bigSize = dp(58);
		LinearLayout.LayoutParams ppLp = new LinearLayout.LayoutParams(bigSize, bigSize);
		ppLp.leftMargin = ppLp.rightMargin = dp(10);
		mid.addView(prev, new LinearLayout.LayoutParams(midSize, midSize));
		mid.addView(ppBtn, ppLp);
		mid.addView(next, new LinearLayout.LayoutParams(midSize, midSize));
		ctrls.addView(mid, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		// Top-left: fullscreen → openApp
		LinearLayout left = new LinearLayout(cx);
		left.setGravity(Gravity.CENTER_VERTICAL);
		ImageView full = icon(androidx.media3.ui.R.drawable.exo_icon_fullscreen_enter);
		full.setPadding(dp(10), dp(10), dp(10), dp(10));
		full.setOnClickListener(v -> openApp());
		left.addView(full, new LinearLayout.LayoutParams(dp(42), dp(42)));

		// 자막 토글
		subBtn = glyph(TubeSubs.isEnabled(cx) ? "\uc790\ub9c9\u2713" : "\uc790\ub9c9", 11);
		subBtn.setBackground(pill(TubeSubs.isEnabled(cx) ? 0xCCE53935 : 0x66000000));
		subBtn.setPadding(dp(8), dp(4), dp(8), dp(4));
		subBtn.setOnClickListener(v -> {
			boolean on = TubeSubs.isEnabled(cx);
			TubeSubs.setEnabled(cx, !on);
			subBtn.setText(on ? "\uc790\ub9c9" : "\uc790\ub9c9\u2713");
			subBtn.setBackground(pill(on ? 0x66000000 : 0xCCE53935));
			if (on && subText != null) subText.setVisibility(View.GONE);
			poke();
		});
		LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, dp(28));
		subLp.leftMargin = dp(4);
		left.addView(subBtn, subLp);
		ctrls.addView(left, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.START));

		// Top-right: 접기 + close
		LinearLayout right = new LinearLayout(cx);
		TextView shrink = glyph("\u2212", 22);
		TextView closeX = glyph("\u2715", 17);
		shrink.setOnClickListener(v -> fold(true));
		closeX.setOnClickListener(v -> close(true));
		right.addView(shrink, new LinearLayout.LayoutParams(dp(42), dp(42)));
		right.addView(closeX, new LinearLayout.LayoutParams(dp(42), dp(42)));
		ctrls.addView(right, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.END));

		root.addView(ctrls, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	void updatePP() {
		if (ppBtn != null)
			ppBtn.setImageResource(player.getPlayWhenReady()
				? androidx.media3.ui.R.drawable.exo_icon_pause
				: androidx.media3.ui.R.drawable.exo_icon_play);
	}

	void showCtrls(boolean on) {
		ui.removeCallbacks(hideCtrls);
		if (on && !mini) {
			ctrls.setVisibility(View.VISIBLE);
			ctrls.animate().alpha(1f).setDuration(150).start();
			ui.postDelayed(hideCtrls, 3000);
		} else {
			ctrls.animate().alpha(0f).setDuration(200).withEndAction(() -> {
				// The view is hidden only if it is still transparent. A showCtrls(true) during the
				// fade-out restores alpha and keeps it visible.
				if (ctrls.getAlpha() == 0f) ctrls.setVisibility(View.GONE);
			}).start();
		}
	}

	void poke() {
		ui.removeCallbacks(hideCtrls);
		ui.postDelayed(hideCtrls, 3000);
	}

	boolean ctrlsOn() { return ctrls.getVisibility() == View.VISIBLE && ctrls.getAlpha() > 0.5f; }

	/** Seeks 10s forward or back and flashes a hint on that side. */
	void seekBy(boolean fwd) {
		long p = player.getCurrentPosition() + (fwd ? 10000 : -10000);
		long d = player.getDuration();
		// Seeking forward stops 500ms before a known end. When the duration is unknown
		// (C.TIME_UNSET is negative), the position is only floored at 0.
		p = Math.max(0, d > 0 ? Math.min(d - 500, p) : p);
		player.seekTo(p);

		seekTip.setText(fwd ? "10초 ▶▶" : "◀◀ 10초");
		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)seekTip.getLayoutParams();
		l.gravity = (fwd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
		l.leftMargin = l.rightMargin = dp(14);
		seekTip.setLayoutParams(l);
		seekTip.animate().cancel();
		seekTip.setAlpha(1f);
		seekTip.animate().alpha(0f).setStartDelay(500).setDuration(300).start();
	}

	// endregion

	// region ---------- mini / full ----------

	void fold(boolean toMini) {
		if (toMini == mini) return;
		measureArea();
		FrameLayout.LayoutParams l;
		if (toMini) {
			// The full geometry is saved before width changes so unfolding can restore it.
			saveX = lp.x; saveY = lp.y; saveW = width;
			showCtrls(false);
			ctrls.setVisibility(View.GONE);
			handle.setVisibility(View.GONE);
			stashed = false;
			mini = true;
			int b = bubble();
			int cx = lp.x + width / 2;
			width = height = b;
			fitTv();
			root.invalidateOutline();
			// The bubble snaps to whichever side the window's centre was on.
			lp.x = cx < (area.left + area.right) / 2 ? area.left : area.right - b;
			lp.y = Math.max(area.top, Math.min(area.bottom - b, saveY));
			apply();
		} else {
			mini = false;
			// On unfold the saved width is re-fitted against the current area and ratio, which may
			// have changed while folded.
			sizeFor(saveW);
			l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			textureView.setLayoutParams(l);
			root.invalidateOutline();

			lp.x = saveX;
			lp.y = saveY;
			clampIn();
			apply();
			settle(0);
		}
	}

	void fitTv() {
		int b = bubble();
		// The texture is scaled so its short side equals the bubble and the rest is cropped by the
		// oval outline. For example, with b = 150px and ratio 16/9 the texture is 267×150.
		int tw = ratio >= 1 ? Math.round(b * ratio) : b;
		int th = ratio >= 1 ? b : Math.round(b / ratio);
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(tw, th, Gravity.CENTER);
		textureView.setLayoutParams(l);
	}

	// endregion

	void openApp() {
		Intent i = new Intent(cx, MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try { cx.startActivity(i); } catch (Exception ignore) {}
	}

	void close(boolean pausePlayback) {
		if (closed) return;
		closed = true;
		if (pausePlayback) player.pause();
		// This drops watch, subWatch, hideCtrls and the pending refit. A queued frame callback may
		// still fire, but applyNow() returns once closed is set.
		ui.removeCallbacksAndMessages(null);
		if (anim != null) anim.cancel();
		if (playerListener != null) player.removeListener(playerListener);
		if (screenReceiver != null) {
			try { cx.unregisterReceiver(screenReceiver); } catch (Exception ignore) {}
			screenReceiver = null;
		}
		if (componentCallbacks != null) {
			try { cx.unregisterComponentCallbacks(componentCallbacks); } catch (Exception ignore) {}
			componentCallbacks = null;
		}
		// 플레이어에서 이 창의 TextureView를 떼어냄
		try { player.clearVideoTextureView(textureView); } catch (Exception ignore) {}
		try {
			if (root != null) wm.removeViewImmediate(root);
		} catch (Exception ignore) {}
		hideTarget();
		if (I == this) I = null;
	}

	/** Lays the window out in raw screen coordinates, ignoring insets and the cutout. */
	static void screenCoords(WindowManager.LayoutParams lp) {
		lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		lp.setFitInsetsTypes(0);
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
	}

	// region ---------- gesture ----------

	/** Coalesce per-frame geometry into at most ONE window layout per Choreographer frame.
	 *  The last coordinate always wins. */
	void applySoon() {
		if (framePending || closed) return;
		framePending = true;
		Choreographer.getInstance().postFrameCallback(frameCb);
	}

	/** Apply the current coordinates. While pinching, the last sent size is kept
	 *  unless it drifts by more than 3px, and x/y are shifted so the window stays
	 *  centred on the requested rect. */
	void applyNow() {
		if (closed) return;
		// The held size is replaced when no pinch is running, when nothing has been sent yet (aw <
		// 0), or when either side drifts more than 3px. For example, width 404 against aw 402
		// keeps 402, while 406 sends 406.
		if (!scalingNow || aw < 0 || Math.abs(width - aw) > 3 || Math.abs(height - ah) > 3) {
			aw = width; ah = height;
		}
		// lp.x/lp.y hold the requested rect. They are shifted only for this one call and restored
		// at the end, so later drags and pinches still start from the requested position and not
		// from the centred, held one.
		int reqX = lp.x, reqY = lp.y;
		// The held size is centred on the requested rect. For example, width 404 with aw 400 moves
		// the sent x right by (404-400)/2 = 2.
		lp.x = reqX + (width - aw) / 2;
		lp.y = reqY + (height - ah) / 2;
		lp.width = aw; lp.height = ah;
		try { wm.updateViewLayout(root, lp); } catch (Exception ignore) {}
		lp.x = reqX; lp.y = reqY;
	}

	/** Immediate apply at the real size, dropping any pending frame update. */
	void apply() {
		// Dropping the queued frame callback stops a stale applyNow() from overwriting this
		// committed size on the next frame.
		if (framePending) { Choreographer.getInstance().removeFrameCallback(frameCb); framePending = false; }
		// Resetting aw/ah here means a later pinch compares against the real size and not an older
		// held one.
		aw = width; ah = height;
		applyNow0();
	}
	void applyNow0() {
		if (closed) return;
		lp.width = width; lp.height = height;
		try { wm.updateViewLayout(root, lp); } catch (Exception ignore) {}
	}

	// Keeps y inside the area; x only while not stashed.
	void clampIn() {
		lp.y = Math.max(area.top, Math.min(area.bottom - height, lp.y));
		if (!stashed)
			lp.x = Math.max(area.left, Math.min(area.right - width, lp.x));
	}

	void animateTo(int tx, int ty) {
		if (anim != null) anim.cancel();
		int sx = lp.x, sy = lp.y;
		// When the window is already at the target, no animator is started, and any previous
		// animator stays cancelled.
		if (sx == tx && sy == ty) return;

		anim = ValueAnimator.ofFloat(0f, 1f).setDuration(220);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.addUpdateListener(a -> {
			float t = (float)a.getAnimatedValue();
			lp.x = Math.round(sx + (tx - sx) * t);
			lp.y = Math.round(sy + (ty - sy) * t);
			// apply() on each animation frame also drops any pending applySoon() update.
			apply();
		});
		anim.start();
	}

	void settle(float vx) {
		measureArea();
		int y = Math.max(area.top, Math.min(area.bottom - height, lp.y));
		int cx = lp.x + width / 2;
		boolean left = cx < (area.left + area.right) / 2;

		if (mini) {
			stashed = false;
			int x = left ? area.left : area.right - width;
			animateTo(x, y);
			return;
		}

		// The window stashes when more than 35% of it is past an edge, or on a fling faster than
		// 2500dp/s. vx is in px/s because computeCurrentVelocity(1000) was used. A dp(24) strip
		// stays on screen.
		if (lp.x < area.left - width * 0.35f || vx < -dp(2500)) {
			stash(true);
			animateTo(area.left - width + dp(24), y);
		} else if (lp.x + width > area.right + width * 0.35f || vx > dp(2500)) {
			stash(false);
			animateTo(area.right - dp(24), y);
		} else {
			stashed = false;
			handle.setVisibility(View.GONE);
			int x = Math.max(area.left, Math.min(area.right - width, lp.x));
			animateTo(x, y);
		}
	}

	void stash(boolean left) {
		stashed = true;
		stashLeft = left;
		showCtrls(false);
		handle.setText(left ? "\u203A" : "\u2039");
		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)handle.getLayoutParams();
		l.gravity = (left ? Gravity.END : Gravity.START);
		handle.setVisibility(View.VISIBLE);
		handle.requestLayout();
	}

	void unstash() {
		stashed = false;
		handle.setVisibility(View.GONE);
		measureArea();
		// A stashed window with x left of the area was stashed on the left, so it returns flush to
		// the left edge; otherwise it returns to the right edge.
		int x = lp.x < area.left ? area.left : area.right - width;
		int y = Math.max(area.top, Math.min(area.bottom - height, lp.y));
		animateTo(x, y);
	}

	// endregion

	// region ---------- close target ----------

	void showTarget() {
		if (target != null) return;
		target = new FrameLayout(cx);
		targetDot = glyph("\u2715", 22);
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(0xCC202020);
		d.setStroke(dp(2), Color.WHITE);
		targetDot.setBackground(d);
		target.addView(targetDot, new FrameLayout.LayoutParams(
				dp(60), dp(60), Gravity.CENTER));

		// The target is not touchable, so the ongoing drag keeps delivering events to root.
		tlp = new WindowManager.LayoutParams(dp(96), dp(96),
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			PixelFormat.TRANSLUCENT);
		tlp.gravity = Gravity.TOP | Gravity.START;
		screenCoords(tlp);
		tlp.x = (area.left + area.right) / 2 - dp(48);
		tlp.y = area.bottom - dp(96) - dp(24);
		tlp.windowAnimations = android.R.style.Animation_Toast;
		try { wm.addView(target, tlp); }
		catch (Exception e) { target = null; }
	}

	void hideTarget() {
		if (target == null) return;
		try { wm.removeViewImmediate(target); } catch (Exception ignore) {}
		target = null;
	}

	boolean overTarget(float rawX, float rawY) {
		if (target == null) return false;
		// A finger within 70dp of the 96dp target's centre counts as over it.
		float cx = tlp.x + dp(48), cy = tlp.y + dp(48);
		return Math.hypot(rawX - cx, rawY - cy) < dp(70);
	}

	// endregion

	// region ---------- touch ----------

	final class Touch {
		final int slop = ViewConfiguration.get(cx).getScaledTouchSlop();
		final ScaleGestureDetector sg;
		final GestureDetector gd;

		float downRawX, downRawY;
		int startX, startY;
		boolean drag, scaling, onBtn;
		float focusX0, focusY0;
		int startCenterX, startCenterY, startWidth;
		float scaleAcc;
		VelocityTracker vt;

		// The event currently being handled; read by rawFocus().
		MotionEvent lastEv;

		Touch() {
			sg = new ScaleGestureDetector(cx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override public boolean onScaleBegin(ScaleGestureDetector d) {
					// Returning false ignores the pinch for the bubble, so scaling stays false.
					if (mini) return false;  // mini has no size to pinch
					scaling = true;
					scalingNow = true;        // tell applyNow to keep the sent size
					// A pinch is not a drag.
					drag = false;
					hideTarget();
					startWidth = width;
					scaleAcc = 1f;
					measureArea();
					focusX0 = rawFocus(true);
					focusY0 = rawFocus(false);
					startCenterX = lp.x + width / 2;
					startCenterY = lp.y + height / 2;
					return true;
				}
				@Override public boolean onScale(ScaleGestureDetector d) {
					scaleAcc *= d.getScaleFactor();
					// Follow both the focus drift and the size change.
					int ncx = Math.round(startCenterX + rawFocus(true) - focusX0);
					int ncy = Math.round(startCenterY + rawFocus(false) - focusY0);
					// The 0.55 power damps the pinch response.
					sizeFor(Math.round(startWidth * (float)Math.pow(scaleAcc, 0.55)));
					lp.x = ncx - width / 2;
					lp.y = ncy - height / 2;
					clampIn();
					applySoon();
					return true;
				}
			});
			gd = new GestureDetector(cx, new GestureDetector.SimpleOnGestureListener() {
				@Override public boolean onSingleTapConfirmed(MotionEvent e) {
					if (onBtn) return true;
					if (mini) { fold(false); return true; }
					if (stashed) unstash();
					else showCtrls(!ctrlsOn());
					return true;
				}
				@Override public boolean onDoubleTap(MotionEvent e) {
					if (onBtn || mini) return true;
					if (stashed) { unstash(); return true; }
					// A double tap on the right half seeks forward, and on the left half seeks
					// back.
					seekBy(e.getX() > root.getWidth() * 0.5f);
					return true;
				}
			});
		}

		/** Mean raw screen focus of the pointers still down, skipping the one
		 *  leaving on ACTION_POINTER_UP. */
		float rawFocus(boolean x) {
			MotionEvent ev = lastEv;
			if (ev == null) return 0f;
			float sum = 0f;
			int n = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				// The pointer that is lifting is skipped, so the focus does not jump toward it on
				// its last event.
				if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP
						&& i == ev.getActionIndex()) continue;
				sum += x ? ev.getRawX(i) : ev.getRawY(i);
				n++;
			}
			return n == 0 ? 0f : sum / n;
		}

		/** True if (x, y) — relative to v — lands on any visible clickable descendant
			at any depth. */
		boolean hitBtn(View v, float x, float y) {
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup)v;
				for (int i = 0; i < g.getChildCount(); i++) {
					View c = g.getChildAt(i);
					if (c.getVisibility() != View.VISIBLE) continue;
					// The point is translated into the child's coordinate space before descending.
					if (hitBtn(c, x - c.getLeft(), y - c.getTop())) return true;
				}
				return false;
			}
			// Only leaves are tested. A ViewGroup with its own click listener is never a hit
			// itself; only its visible children are checked.
			return v.hasOnClickListeners()
				&& x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
		}

		boolean onTouch(View v, MotionEvent ev) {
			lastEv = ev;
			sg.onTouchEvent(ev);
			gd.onTouchEvent(ev);

			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A running settle animation is cancelled so the drag starts from where the window
				// actually is.
				if (anim != null) anim.cancel();
				downRawX = ev.getRawX();
				downRawY = ev.getRawY();
				startX = lp.x;
				startY = lp.y;
				drag = scaling = false;
				scalingNow = false;
				// onBtn is decided only at ACTION_DOWN and only while the controls are showing. A
				// touch on faded controls never reaches the buttons.
				onBtn = ctrlsOn() && hitBtn(ctrls, ev.getX(), ev.getY());
				vt = VelocityTracker.obtain();
				vt.addMovement(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				if (vt != null) vt.addMovement(ev);
				// Moves with more than one pointer, or during a pinch, never drag the window.
				if (scaling || ev.getPointerCount() > 1) break;
				float dx = ev.getRawX() - downRawX, dy = ev.getRawY() - downRawY;
				if (!drag && Math.hypot(dx, dy) > slop) {
					drag = true;
					showCtrls(false);
					measureArea();
					showTarget();
				}
				if (drag) {
					lp.x = Math.round(startX + dx);
					lp.y = Math.round(startY + dy);
					// Only the bubble is clamped while dragging. A full window may be dragged past
					// an edge so that settle() can stash it.
					if (mini) {
						lp.x = Math.max(area.left, Math.min(area.right - width, lp.x));
						lp.y = Math.max(area.top, Math.min(area.bottom - height, lp.y));
					}
					applySoon();
					if (targetDot != null) {
						float s = overTarget(ev.getRawX(), ev.getRawY()) ? 1.25f : 1f;
						targetDot.setScaleX(s);
						targetDot.setScaleY(s);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				float vx = 0;
				if (vt != null) {
					vt.addMovement(ev);
					// Velocity is taken before vt is recycled. ACTION_CANCEL also passes through
					// here.
					vt.computeCurrentVelocity(1000);
					vx = vt.getXVelocity();
					vt.recycle();
					vt = null;
				}

				if (drag) {
					boolean dead = overTarget(ev.getRawX(), ev.getRawY());
					hideTarget();
					if (dead) { close(true); }
					else { settle(vx); }
				}
				else if (scaling) {
					// Flush the pinched size, THEN settle.
					scalingNow = false;
					apply();
					settle(0);
				}

				drag = scaling = false;
				scalingNow = false;
				break;
			}

			// Buttons get touches directly; everything else is for us.
			if (onBtn && !drag && !scaling) ctrls.dispatchTouchEvent(ev);
			else if (onBtn) {
				MotionEvent c = MotionEvent.obtain(ev);
				c.setAction(MotionEvent.ACTION_CANCEL);
				ctrls.dispatchTouchEvent(c);
				c.recycle();
				onBtn = false;
			}
			return true;
		}
	}

	// endregion
}
