/*
 * A video control bar that ties backward, play/pause and forward buttons and a progress bar to a
 * MediaPlayer and a VideoWidget passed to setMediaPlayer. That call must come after the child
 * views exist, because initController finds them by id and then fades the bar in. show and hide
 * share isHide and each fade the alpha over 300 ms. Each finished fade-in schedules hide 8 seconds
 * later, and a finished fade-out sets the bar GONE. start and stop own a Timer that polls the
 * player every 500 ms and moves the progress bar.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.hp.eos.android.R;
import com.hp.eos.android.widget.VideoWidget;
import com.hp.eos.animtion.Animator;
import com.hp.eos.animtion.ObjectAnimator;
import com.hp.eos.animtion.ValueAnimator;

import java.util.Timer;
import java.util.TimerTask;

public class CustomLinearLayout extends LinearLayout {

    ImageView video_backward;
    ImageView video_play;
    ImageView video_forward;
    SeekBar mSeekBar;
    /**
     * True while the bar is hidden or fading out; show() fades in only from this state.
     */
    boolean isHide = true;
    MediaPlayer mPlayer;
    VideoWidget widget;
    Timer seekTimer;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMediaPlayer(MediaPlayer mp, VideoWidget wg) {
        mPlayer = mp;
        this.widget = wg;
        initController();
    }

    /**
     * Each id must match a child of this layout; findViewById returns null for a missing one, and
     * the listener call after it then throws NullPointerException.
     */
    public void initController() {

        mSeekBar = (SeekBar) this.findViewById(R.id.progress);
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        video_backward = (ImageView) findViewById(R.id.video_backward);
        video_play = (ImageView) findViewById(R.id.video_play);
        video_forward = (ImageView) findViewById(R.id.video_forward);

        video_backward.setOnClickListener(clickListener);
        video_play.setOnClickListener(clickListener);
        video_forward.setOnClickListener(clickListener);
        show();
    }

    /**
     * True shows the pause icon because playback is running; false shows the play icon.
     */
    public void setPlayBtn(boolean play) {
        if (play) {
            video_play.setImageResource(R.drawable.vc_pause_normal);
        } else {
            video_play.setImageResource(R.drawable.vc_play_normal);
        }
    }

    /**
     * Holds only the latest fade-in. hide() uses its own local animator, so the running check in
     * show() does not see a fade-out.
     */
    ValueAnimator animator;

    public void show() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        // A bar that is already shown is left as it is, so calling show() again does not push back
        // the pending hide.
        if (isHide) {
            isHide = false;
            animator = ObjectAnimator.ofFloat(CustomLinearLayout.this, "alpha", 0.2f, 1.0f);
            animator.setDuration(300);
            animator.start();
            setVisibility(View.VISIBLE);
            animator.addListener(animatorListener);
        }
    }

    public void hide() {
        // Set before the fade starts, so a show() call during the fade-out starts a new fade-in.
        isHide = true;
        ObjectAnimator animator = ObjectAnimator.ofFloat(CustomLinearLayout.this, "alpha", 1.0f, 0.0f);
        animator.setDuration(300);
        animator.addListener(endanimatorListener);
        animator.start();
    }

    /**
     * Calling this again while a timer exists does nothing. The task runs immediately and then
     * every 500 ms on the Timer's own background thread. A cancelled TimerTask can't be scheduled
     * again, so each new Timer gets a new task that runs seekTask.
     */
    public void start() {
        if (seekTimer == null) {
            seekTimer = new Timer();
            seekTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    seekTask.run();
                }
            }, 0, 500);
        }

    }

    /**
     * Does nothing when there is no timer; clearing the field lets the next start() build a new
     * Timer.
     */
    public void stop() {
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }
    }


    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.video_backward) {
                widget.seekingBackward();

            } else if (id == R.id.video_forward) {
                widget.seekingForward();

            } else if (id == R.id.video_play) {
                // isPause is read again after play() or pause(), so the icon reflects the new
                // state: pause while playing, play while paused.
                if (widget.isPause) {
                    widget.play();
                } else {
                    widget.pause();
                }
                setPlayBtn(!widget.isPause);
            }
        }
    };

    /**
     * Each completed fade-in posts one hide() on this view's message queue, to run 8000 ms later.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, 8000);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    /**
     * GONE takes the faded bar out of layout and out of touch handling.
     */
    Animator.AnimatorListener endanimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setVisibility(View.GONE);

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    /**
     * All callbacks are empty, so the progress shown comes only from seekTask.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    /**
     * Runs on the Timer thread, not the UI thread, and skips a tick when no player is set or the
     * player is not playing.
     */
    TimerTask seekTask = new TimerTask() {

        @Override
        public void run() {

            if (mPlayer == null || !mPlayer.isPlaying()) {
                return;
            } else {
                int total = mPlayer.getDuration();
                int current = mPlayer.getCurrentPosition();
                // Multiplying before dividing keeps the percentage: 45000 ms of 180000 gives
                // 4500000 / 180000 = 25, while current / total * 100 would give 0. The product
                // stays within int only while current is below 21,474,837 ms.
                int progress = current * 100 / total;
                mSeekBar.setProgress(progress);
            }
        }
    };
}
