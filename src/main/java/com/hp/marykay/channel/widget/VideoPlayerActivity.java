/*
 * Plays one video full screen with a top toolbar, a bottom play and seek bar, and an optional star
 * rating panel. onCreate builds the views and reads a parameter string from the launching intent
 * or from NativeActivityServiceImpl.params. It parses that string into a VideoInfo and points the
 * VideoView at either a local file or a URL. Once the player is prepared, a background thread
 * refreshes the seek bar and time labels, coordinating with the play button and finish through the
 * shared lock. A rating is stored in a local SQLite scores table keyed by video id and the
 * sandbox's $sn value, then reported to Lua through the static pageSandbox, which finish clears.
 */
package com.hp.marykay.channel.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.marykay.R;
import com.hp.marykay.channel.model.VideoInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class VideoPlayerActivity extends Activity {
	private static final String TAG = VideoPlayerActivity.class.getName();
	private VideoView videoView;
	// 进度刷新线程与播放控制共用的锁
	private byte[] lock = new byte[0];
	private RelativeLayout container;
	private ToolBarView toolbar;
	/**
	 * Stays null when the parameter string is empty, since parsing is skipped in that case.
	 */
	private VideoInfo videoInfo;
	/**
	 * Created only when a parameter string is present, after the touch and player listeners that
	 * refer to it are registered.
	 */
	private CtrlView ctrlView;
	private RatingBarView scoreview;
	private CancellableBusyDialog cancellableBusyDialog;
	/**
	 * Static, so it is assigned from outside this class; updateRate runs a Lua buffer through it
	 * and finish sets it back to null.
	 */
	public static PageSandbox pageSandbox;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			toolbar.getLayoutParams().height = (int) (DeviceService.deviceService
					.getPhoneWindowSize().height / 7f);
			scoreview.getLayoutParams().width = (int) (DeviceService.deviceService
					.getPhoneWindowSize().width * 0.6);
		} else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			toolbar.getLayoutParams().height = (int) (DeviceService.deviceService
					.getPhoneWindowSize().width / 7f);
			scoreview.getLayoutParams().width = (int) (DeviceService.deviceService
					.getPhoneWindowSize().width * 0.6);
		}
		// Requesting layout makes the changed layout params take effect on the next layout pass.
		videoView.requestLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these two calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		container = new RelativeLayout(this);
		container.setFadingEdgeLength(0);
		container.setPadding(0, 0, 0, 0);
		setContentView(container);

		// Stays on screen until the player is prepared or reports an error.
		cancellableBusyDialog = new CancellableBusyDialog(
				VideoPlayerActivity.this, "视频加载中...");
		cancellableBusyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) { // 监听返回键
					// 监听到返回就关闭Dialog
					cancellableBusyDialog.dismiss();
					VideoPlayerActivity.this.finish();
				}
				// Returning true for every key means the dialog swallows all keys; back is the
				// only one that acts, closing both the dialog and the activity.
				return true;
			}
		});
		cancellableBusyDialog.show();

		toolbar = new ToolBarView(this);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				getResources().getConfiguration().orientation ==
						Configuration.ORIENTATION_LANDSCAPE ?
						 (int) (DeviceService.deviceService
								.getPhoneWindowSize().height / 7f)
					: (int) (DeviceService.deviceService
							.getPhoneWindowSize().width / 7f)
				);
		
		// Id 1001 is the anchor that both the video area and the rating panel are placed BELOW.
		toolbar.setId(1001);
		container.addView(toolbar, lp);

		videoView = new VideoView(this) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.BELOW, 1001);
		// The video is centred in its own container, which fills the space under the toolbar.
		RelativeLayout videocontainer = new RelativeLayout(this);
		container.addView(videocontainer, lp);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		videocontainer.addView(videoView, lp);

		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// When playback ends the activity finishes, and the control bar is reset
						// to an empty bar with the play icon.
						VideoPlayerActivity.this.finish();
						ctrlView.progressBar.setMax(0);
						ctrlView.progressBar.setProgress(0);
						ctrlView.ctrl
								.setBackgroundResource(android.R.drawable.ic_media_play);
					}
				});
		// 监听视频播放引起的错误，如IOException等
		videoView
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false below leaves the VideoView's own error handling to run
						// after the dialog is closed.
						cancellableBusyDialog.dismiss();
						return false;
					}
				});
		// 视频准备好后开始播放，并启动进度刷新线程
		videoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mp) {
						cancellableBusyDialog.cancel();
						mp.start();
						toolbar.setVisibility(View.VISIBLE);
						ctrlView.setVisibility(View.VISIBLE);
						// The seek bar's scale is milliseconds, the same unit as
						// getCurrentPosition and seekTo, so the position can be set as progress
						// directly.
						ctrlView.progressBar.setMax(mp.getDuration());
						// 以下四行代码负责将MediaPlayer.getDuration()转换成String
						Date date = new Date(videoView.getDuration());
						// Only minutes and seconds are printed, so the hour part of a longer
						// duration is not shown.
						SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
						String str = sdf.format(date);
						ctrlView.time.setText(str);

						// Started from onPrepared; it runs until isFinishing is true or an
						// exception ends it.
						new Thread() {
							public void run() {
								videoView.start();
								while (!isFinishing()) {
									// The refresh thread and the play button share this lock.
									// While playing, the thread updates the bar and waits up to
									// one second. While paused, it waits with no timeout until the
									// play button or finish calls notifyAll. Any exception inside
									// the loop, or the finished activity, ends the thread.
									synchronized (lock) {
										try {
											if (videoView.isPlaying()) {
												// The max is re-read from the MediaPlayer on each
												// tick, not only once.
												ctrlView.progressBar.setMax(mp
														.getDuration());
												ctrlView.progressBar
														.setProgress(videoView
																.getCurrentPosition());
												// Label text must change on the UI thread, so the
												// update is posted to ctrlView instead of being set
												// from this thread.
												ctrlView.post(new Runnable() {
													@Override
													public void run() {
														Date date = new Date(
																videoView.getCurrentPosition());
														SimpleDateFormat sdf = new SimpleDateFormat(
																"mm:ss");// 格式化为分钟+秒钟，小写ss理论上是秒
														String str = sdf
																.format(date);
														ctrlView.current
																.setText(str);
													}
												});

												try {
													lock.wait(1000);
												} catch (InterruptedException e) {
													// An interrupt wakes the other waiters, and the loop
													// then re-checks its state.
													lock.notifyAll();
												}
											} else if (!isFinishing()) {
												try {
													lock.wait();
												} catch (InterruptedException e) {
													lock.notifyAll();
												}
											}
										} catch (Exception e) {
											lock.notifyAll();
											return;
										}
									}
								}
							}
						}.start();
					}
				});
		// Taps on the bare container toggle both bars. The bars and the rating panel return true
		// from onTouchEvent, so taps on them never reach this listener.
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (toolbar.getVisibility() == View.VISIBLE) {
					// An open rating panel is closed by clicking the score button, which flips its
					// text from 取消 back to 评分 and hides the panel.
					if (scoreview.getVisibility() == View.VISIBLE)
						toolbar.score.performClick();
					toolbar.setVisibility(View.GONE);
					ctrlView.setVisibility(View.GONE);
				} else {
					toolbar.setVisibility(View.VISIBLE);
					ctrlView.setVisibility(View.VISIBLE);
				}
				// Returning false leaves the down event unconsumed, so later events of the same
				// gesture do not come back here, and one tap toggles the bars once.
				return false;
			}
		});
		videoView.requestFocus();
		scoreview = new RatingBarView(this);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, 1001);
		container.addView(scoreview, lp);
		scoreview.setVisibility(View.GONE);
		HashMap<String, Object> str = null;
		String pString = null;
		// The intent extra named param is read as a HashMap whose own param entry holds the
		// string. When it is absent, NativeActivityServiceImpl.params is used: its param entry if
		// it is a map, its toString otherwise.
		str = (HashMap<String,Object>)getIntent().getSerializableExtra("param");
		if (str == null) {
			if (NativeActivityServiceImpl.params != null && NativeActivityServiceImpl.params instanceof HashMap) {
				pString = (String)((HashMap)NativeActivityServiceImpl.params).get("param");
			} else if (NativeActivityServiceImpl.params != null) {
				pString = NativeActivityServiceImpl.params.toString();
			}
		} else {
			pString = str.get("param").toString();
		}
		// An empty or null string shows an alert and a placeholder title and skips all player
		// setup, so the VideoView gets no path and ctrlView is never created.
		if (StringUtils.isEmpty(pString)) {
			DialogService.dialogService.alertAsync("", "对不起，没有可以播放的视频", "ok");
			toolbar.getTitle().setText("无视频");
		} else {
			videoInfo = VideoInfo.parse(pString);
			toolbar.getTitle().setText(videoInfo.getTitle());
			// A downloaded video plays from its file path, any other from its URL.
			videoView.setVideoPath(videoInfo.isDown() ? videoInfo
					.getFilePath() : videoInfo.getUrl());
			// The lookup runs only for ratable videos not already marked as rated. Any scores row
			// for this video id and sn means the user rated it before.
			if (!videoInfo.isSimple() && !videoInfo.isGrading()) {// 需要评分的话
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						videoInfo.getDbPath(), null);
				if (db != null) {
					Cursor cursor = null;
					try {
						cursor = db
								.rawQuery(
										"select value from scores where vid=? and sn=?",
										new String[] {
												videoInfo.getId(),
												GlobalSandbox.sandbox()
														.get("$sn").toString() });
						if (cursor.moveToFirst()) {
							videoInfo.setGrading(true);
						}
					} catch (Exception se) {
						// Query failures are only logged, and the video is then treated as not yet
						// rated.
						Log.e(TAG, "error database :" + se.getMessage());
					} finally {
						if (cursor != null)
							cursor.close();
						if (db != null)
							db.close();
					}
				} else {
					videoInfo.setGrading(false);
				}
			}
			// A rated video gets a grey, disabled score button showing 已评分.
			if (videoInfo.isGrading()) {
				toolbar.score
						.setText("已评分");
				toolbar.score.setTextColor(Color.GRAY);
				toolbar.score.setEnabled(false);
			}
			ctrlView = new CtrlView(this);
			// The control bar's height is always one seventh of the window height, whatever the
			// orientation, and the bar is pinned to the bottom.
			lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					(int) (DeviceService.deviceService
							.getPhoneWindowSize().height / 7f));
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			container.addView(ctrlView, lp);
			if (videoInfo.isSimple()) {
				// Simple videos keep the score button in the layout but make it fully transparent.
				toolbar.score.setAlpha(0);
			}
		}
	}

	/**
	 * Converts density-independent pixels to pixels, adding 0.5 before truncating to round: 8 dp
	 * at density 1.5 gives 8 * 1.5 + 0.5 = 12.5, so 12.
	 */
	public static int dipToPx(Context context, float dipValue) {
		// 获取当前手机的像素密度
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Deletes any earlier score for this video id and sn before inserting, so the table holds one
	 * row per pair, then notifies Lua and locks the rating controls.
	 */
	private void updateRate(String vid, String userSN, float score) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				videoInfo.getDbPath(), null);
		try {
			db.delete("scores", "vid = ? and sn = ?", new String[] { vid,
					userSN });
			ContentValues values = new ContentValues();
			values.put("vid", vid);
			values.put("sn", userSN);
			values.put("value", score);
			db.insert("scores", null, values);
		} catch (SQLException e) {
			// A failed delete or insert is only logged; the Lua call and the button changes below
			// still run.
			Log.w(TAG, "Unable to update the score for video: " + vid, e);
		} finally {
			if (db != null)
				db.close();
		}
		// The id is quoted for Lua and passed through tonumber, so a numeric id reaches goScore as
		// a number and any other as a string. For id 42 and score 4.5 the buffer is
		// goScore((tonumber("42") or "42"),4.5).
		String luaVid = toLuaString(vid);
		pageSandbox.runLuaBufferDirect("goScore((tonumber(" + luaVid + ") or " + luaVid + ")," + score + ")", "video player");
		toolbar.score.setText("已评分");
		toolbar.score.setTextColor(Color.GRAY);
		toolbar.score.setEnabled(false);
		scoreview.ratingBar.setEnabled(false);
	}

	/**
	 * Builds a double-quoted Lua string literal, or nil for null. Backslash, quote, newline and
	 * carriage return get their short escapes. Other control characters and DEL get a three-digit
	 * decimal escape, so character 1 becomes \001 and DEL becomes \127.
	 */
	private static String toLuaString(String value) {
		if (value == null)
			return "nil";
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\%03d", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Bottom bar with the play and pause button on the left, the current time beside it, the total
	 * time on the right and the seek bar stretched between them.
	 */
	private class CtrlView extends RelativeLayout {
		private Button ctrl;
		private SeekBar progressBar;
		private TextView current;
		private TextView time;

		/**
		 * Consuming every touch keeps taps on the bar from reaching the container's toggle
		 * listener.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		public CtrlView(Context context) {
			super(context);

			setBackgroundColor(Color.argb(100, 5, 5, 5));
			ctrl = new Button(context);
			// Ids 90001 to 90003 are the anchors for the RIGHT_OF and LEFT_OF rules that place the
			// labels and the seek bar.
			ctrl.setId(90001);
			// Starts with the pause icon because playback begins as soon as the player is
			// prepared.
			ctrl.setBackgroundResource(android.R.drawable.ic_media_pause);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(ctrl, lp);

			ctrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pausing sends the refresh thread into its untimed wait on its next pass.
					// Resuming calls notifyAll before start, but the woken thread cannot take the
					// lock until this block exits, so by then the player is started and its
					// isPlaying check passes.
					synchronized (lock) {
						try {
							if (videoView.isPlaying()) {
								videoView.pause();
								ctrl.setBackgroundResource(android.R.drawable.ic_media_play);
							} else {
								lock.notifyAll();
								videoView.start();
								ctrl.setBackgroundResource(android.R.drawable.ic_media_pause);
							}
						} catch (Exception e) {
							lock.notifyAll();
							return;
						}
					}

				}
			});

			current = new TextView(context);
			current.setId(90002);
			current.setTextColor(Color.WHITE);
			current.setText("00:00");

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, 90001);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(current, lp);

			time = new TextView(context);
			time.setId(90003);
			time.setTextColor(Color.WHITE);
			time.setText("00:00");

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(time, lp);

			progressBar = new SeekBar(
					context,
					null,
					android.R.attr.progressBarStyleHorizontal);
			progressBar.setScrollBarStyle(android.R.style.Widget_ProgressBar_Horizontal);

			lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, 90002);
			lp.addRule(RelativeLayout.LEFT_OF, 90003);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(progressBar, lp);
			progressBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Converts the thumb to a percentage and back to milliseconds:
							// progress 30000 of max 120000 gives 25.0, so seekTo receives a
							// quarter of the duration. The seek runs under the lock so it never
							// falls in the middle of a refresh tick.
							double ctrl = seekBar.getProgress() * 100.0
									/ seekBar.getMax();
							synchronized (lock) {
								videoView.seekTo((int) ((ctrl / 100.0) * videoView
										.getDuration()));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

						}
					});

		}
	}

	/**
	 * Top bar with a back button on the left, a score button on the right and the video title
	 * centred between them.
	 */
	private class ToolBarView extends RelativeLayout {

		private StateButton back;
		private StateButton score;
		private TextView title;

		/**
		 * Consuming every touch keeps taps on the toolbar from toggling the bars.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		@SuppressWarnings("deprecation")
		public ToolBarView(final VideoPlayerActivity activity) {
			super(activity);

			// The background image is loaded from the class resources next to ToolBarWidget, not
			// from the app's drawables.
			setBackgroundDrawable(new BitmapDrawable(ToolBarWidget.class
					.getResourceAsStream("toolbar_bg.png")));
			back = new StateButton(activity);
			back.setId(20001);
			back.setText("返回");
			back.setTextColor(Color.WHITE);
			back.setTextSize(15);

			back.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.top_icon_bg), getResources().getDrawable(
					R.drawable.top_icon_bg), new ColorDrawable(Color.argb(100,
					5, 5, 5)));

			// Pauses under the lock so the pause does not interleave with a refresh tick, ignores
			// any player exception and then always finishes the activity.
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (lock) {
						try {
							if (videoView.isPlaying())
								videoView.pause();
						} catch (Exception e) {
							
						}
					}
					activity.finish();
				}
			});

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					OSUtils.dip2pix(70), LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.setMargins(OSUtils.dip2pix(5), OSUtils.dip2pix(5), 0, 0);
			addView(back, lp);

			score = new StateButton(activity);
			score.setId(20002);
			score.setText("评分");
			score.setTextColor(Color.WHITE);
			score.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.top_icon_bg));

			score.setTextSize(15);
			// The button text holds its state: 评分 opens the rating panel and becomes 取消, and 取消
			// closes the panel and turns back into 评分.
			score.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (score.getText().equals("评分")) {
						score.setText("取消");
						score.setTextColor(Color.WHITE);
						scoreview.setVisibility(View.VISIBLE);
					} else if (score.getText().equals("取消")) {
						score.setText("评分");
						score.setTextColor(Color.WHITE);
						scoreview.setVisibility(View.GONE);
					} else {
						// Any other text, such as the 已评分 set after rating, leaves the button grey
						// and disabled.
						score.setText("已评分");
						score.setEnabled(false);
						score.setTextColor(Color.GRAY);
					}
				}
			});
			lp = new RelativeLayout.LayoutParams(OSUtils.dip2pix(70),
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.setMargins(0, OSUtils.dip2pix(5), OSUtils.dip2pix(5), 0);
			addView(score, lp);
			title = new TextView(activity);
			title.setSingleLine();
			title.setGravity(Gravity.CENTER);
			title.setEllipsize(TextUtils.TruncateAt.END);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// The title is bounded by the back button (20001) and the score button (20002) and cut
			// with an ellipsis when too long.
			lp.addRule(RelativeLayout.RIGHT_OF, 20001);
			lp.addRule(RelativeLayout.LEFT_OF, 20002);
			lp.addRule(CENTER_IN_PARENT);
			addView(title, lp);
		}

		public TextView getTitle() {
			return title;
		}

	}

	/**
	 * Panel under the toolbar that holds a prompt and a rating bar inflated from
	 * channel_video_ratingbar.
	 */
	private class RatingBarView extends RelativeLayout {
		public RatingBar ratingBar;

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		public RatingBarView(Context context) {
			super(context);

			setBackgroundColor(Color.argb(100, 5, 5, 5));
			RelativeLayout content = new RelativeLayout(context);
			LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			TextView title = new TextView(context);
			title.setText("请点击星星来评分");
			title.setTextColor(Color.WHITE);
			title.setId(2001);
			content.addView(title, lp);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, 2001);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			RelativeLayout rbc = (RelativeLayout) View.inflate(context,
					R.layout.channel_video_ratingbar, null);
			ratingBar = (RatingBar) rbc.findViewById(R.id.rb);
			content.addView(rbc, lp);
			int padding = dipToPx(context, 8);
			setPadding(0, padding, padding, padding);
			ratingBar.setMax(5);
			ratingBar.setProgress(0);
			// The rating changes in half-star steps and starts empty.
			ratingBar.setStepSize((float) 0.5);
			ratingBar
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							// Any rating change marks the video rated, stores the value, writes it
							// through updateRate, which also disables the bar, and hides the
							// panel.
							videoInfo.setGrading(true);
							videoInfo.setGradeValue(rating);
							updateRate(
									videoInfo.getId(), GlobalSandbox.sandbox()
											.get("$sn").toString(), rating);
							RatingBarView.this.setVisibility(View.GONE);
						}
					});
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(content, lp);
		}
	}

	@Override
	public void finish() {
		// super.finish runs first, so isFinishing is already true when the woken refresh thread
		// re-checks its loop condition.
		super.finish();
		pageSandbox = null;
		// Wakes the refresh thread so it sees the finish and ends.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed and ignored. The activity is left through the toolbar's
		// back button, the busy dialog's back handling or the end of playback.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
