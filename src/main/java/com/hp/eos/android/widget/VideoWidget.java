/*
 * Plays a video with MediaPlayer onto a TextureView centred in a frame layout, and adds a bottom
 * control bar when the control style is "3". The player is created only in
 * onSurfaceTextureAvailable, so a play request made before then sets needAutoLoad, and the source
 * is loaded once the player exists. loadVideo calls prepareAsync, and the prepared callback fits
 * the texture to the video's aspect ratio, starts playback, sets isPlayed, seeks to any stored
 * playback time and calls the Lua prepared callback. isPlayed and isPause decide what the play,
 * seek, time and duration methods exposed to Lua do, and release or onDestroy frees the player and
 * stops the control bar.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.VideoModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.CustomLinearLayout;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the delegate the control bar drives and as the listener for the texture's surface
 * lifecycle.
 */
public class VideoWidget extends AbstractUIWidget<VideoModel>implements VideoWidgetDelegate,
        TextureView.SurfaceTextureListener
{
    /**
     * Null until the surface first becomes available, and set back to null by release and
     * onDestroy.
     */
    MediaPlayer player;

    FrameLayout mContent;

    FrameLayout.LayoutParams surfaceParam;
    int videoHeight;
    int videoWidth;
    CustomLinearLayout mControll;
    TextureView mTextureView;
    /**
     * Orientation captured at creation, which onBackend restores for control style "3".
     */
    int orientation;
    /**
     * True from onPrepared until a reset, an error or a release; the seek and time methods ignore
     * the player while it is false.
     */
    public boolean isPlayed;
    /**
     * Set by pause and cleared by a resuming play or by stop, so play knows whether to resume in
     * place or reload.
     */
    public boolean isPause;
    /**
     * Set when play is called before the player exists; onSurfaceTextureAvailable clears it and
     * loads the source.
     */
    public boolean needAutoLoad;

    public VideoWidget(VideoModel model, PageSandbox pageSandbox)
    {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context)
    {
        super.onCreateView(context);
        // CusFrameLayout refits the texture on every layout pass and shows the controls on each
        // finger lift.
        mContent = new CusFrameLayout(RuntimeContext.getRootActivity());
        orientation = RuntimeContext.getRootActivity().getResources().getConfiguration().orientation;
        mTextureView = new TextureView(RuntimeContext.getCurrentActivity());

        mTextureView.setSurfaceTextureListener(this);
        surfaceParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceParam.gravity = Gravity.CENTER;
        mContent.addView(mTextureView, surfaceParam);
        if ("3".equals(model.controlStyleName))
        {
            // let the screen rotate with the sensor while the video is shown
            RuntimeContext.getRootActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Inflated without a parent; its placement comes from controllParam when it is added
            // below.
            mControll = (CustomLinearLayout) LayoutInflater.from(RuntimeContext.getCurrentActivity()).inflate(R.layout.videocontroll, null);
            FrameLayout.LayoutParams controllParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            controllParam.gravity = Gravity.BOTTOM;

            mContent.addView(mControll, controllParam);
        }
        else if ("2".equals(model.controlStyleName))
        {

        }
        else if ("1".equals(model.controlStyleName))
        {

        }

        // Consuming the touch stream from ACTION_DOWN onward keeps later events, including
        // ACTION_UP, routed to this container, so CusFrameLayout.dispatchTouchEvent can show the
        // controls.
        mContent.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

    }

    /**
     * A MediaPlayer accepts a new data source only in the idle state, so an existing player is
     * paused and reset before it is reloaded.
     */
    private void playVideo()
    {
        if (player != null)
        {
            if (player.isPlaying())
                player.pause();
            player.reset();
        }
        // Cleared so the time and duration queries return 0 until the new source is prepared.
        isPlayed = false;
        if (player != null)
        {
            loadVideo();
        }
        else
        {
            needAutoLoad = true;
        }
    }

    /**
     * Needs a non-null player in the idle state. Source type "0" resolves src as a file in the app
     * sandbox, and any other type passes src to the player unchanged. prepareAsync returns at
     * once, and playback starts in onPrepared. An IOException is only printed, and the control bar
     * is still attached.
     */
    public void loadVideo()
    {
        if ("0".equals(model.sourceTypeName))
        {
            File path = getPageSandbox().getAppSandbox().resolveFile(model.src);
            try
            {
                player.setDataSource("file://"+path.getAbsolutePath());
                player.prepareAsync();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                player.setDataSource(model.src);
                player.prepareAsync();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if("3".equals(model.controlStyleName))
        {
            mControll.setMediaPlayer(player, this);
            mControll.start();
        }
    }


    /**
     * Turns sensor rotation back on each time the page returns to the front.
     */
    @Override
    public void onFront()
    {
        super.onFront();
        if ("3".equals(model.controlStyleName))
        {
            // let the screen rotate with the sensor while the video is shown
            RuntimeContext.getRootActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if ("2".equals(model.controlStyleName))
        {

        }
        else if ("1".equals(model.controlStyleName))
        {

        }
    }

    @Override
    public void onBackend()
    {
        if ("3".equals(model.controlStyleName))
        {
            // restore the orientation the screen had when the view was created
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                RuntimeContext.getRootActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                RuntimeContext.getRootActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else if ("2".equals(model.controlStyleName))
        {

        }
        else if ("1".equals(model.controlStyleName))
        {

        }
        super.onBackend();
    }

    @Override
    public void release()
    {
        // With the player set to null, a later play goes through playVideo and waits for the next
        // surface to create a new one. Exceptions from release are ignored.
        super.release();
        if(player!=null)
        {
            try{
                player.release();
                player = null;
            }catch (Exception e){};
            isPlayed = false;
            if(mControll!=null)
            {
                mControll.stop();
            }
        }
    }

    /**
     * Frees the player and stops the controls before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {

        if(player!=null)
        {
            try{
                player.release();
                player = null;
            }catch (Exception e){};
            isPlayed = false;
            if(mControll!=null)
            {
                mControll.stop();
            }
        }

        super.onDestroy();
    }

    public void _LUA_setSrc(String src)
    {
        // Only stored here. It takes effect on the next play that reloads, not on a play that
        // resumes a paused player.
        model.src = src;
    }

    public String _LUA_getSrc()
    {
        return model.src;
    }

    @Override
    @UIThread
    public void play()
    {
        // A paused player resumes from its position. Any other call reloads model.src, and
        // onPrepared then seeks to the model's stored playback time.
        if (player != null && isPause)
        {
            player.start();
            isPause = false;
        }
        else
        {
            playVideo();
        }
    }

    @Override
    @UIThread
    public void pause()
    {
        // isPause is set only when the player was actually playing.
        if (player != null && player.isPlaying())
        {
            player.pause();
            isPause = true;
        }
    }


    @Override
    public void stop()
    {
        if (player != null)
        {

            // Clearing isPause makes the next play reset and reload the player, because a stopped
            // MediaPlayer must be prepared again before it can start.
            player.stop();
            isPause = false;
        }
    }

    public String _LUA_getSourceType()
    {
        return model.sourceTypeName;
    }

    public void _LUA_setSourceType(String sourceType)
    {
        model.parseSourceType(sourceType);
    }


    @Override
    public View innerView()
    {
        return mContent;
    }

    @Override
    public void seekingForward()
    {
        // Moves 15000 ms ahead, so a position of 40000 ms seeks to 55000 ms.
        if (isPlayed)
        {
            int pos = player.getCurrentPosition();
            pos += 15000;
            player.seekTo(pos);
        }
    }

    @Override
    public void seekingBackward()
    {
        if (isPlayed)
        {
            // Moves 15000 ms back; from 10000 ms the value passed to seekTo is -5000.
            int pos = player.getCurrentPosition();
            pos -= 15000;
            player.seekTo(pos);
        }
    }


    @Override
    public void endSeeking()
    {
    }

    public float _LUA_getCurrentPlaybackTime()
    {
        float currentPos;
        if (!isPlayed)
        {
            return 0;
        }
        // Milliseconds are turned into seconds, so 12500 ms gives 12.5. The value is also written
        // to the model, and a later reload resumes from it.
        currentPos = player.getCurrentPosition() / 1000f;
        model.setCurrentPlaybackTime(currentPos);
        return currentPos;
    }

    public void _LUA_setCurrentPlaybackTime(float currentPlaybackTime)
    {
        // Stored even before the player is prepared, so onPrepared can seek to it after starting;
        // 3.25 s becomes 3250 ms.
        model.setCurrentPlaybackTime(currentPlaybackTime);
        if (isPlayed)
        {
            player.seekTo((int) (currentPlaybackTime * 1000));
        }
    }

    public float _LUA_getDuration()
    {
        // Duration in seconds, or 0 before the player is prepared.
        return player != null && isPlayed ? player.getDuration() / 1000f : 0;
    }

    public float _LUA_getPlayableDuration()
    {
        // The duration is truncated to whole seconds before scaling. For 40 percent of 95500 ms
        // this gives 95 s, and 40 * 95 / 100 = 38.0.
        return player != null && isPlayed ? playablePercent
                * (player.getDuration() / 1000) / 100f : 0;
    }

    /**
     * Buffered percentage from 0 to 100, as reported by the buffering callbacks.
     */
    float playablePercent;
    float playableDuration;

    /**
     * Installed in onPrepared in place of the listener set when the player is created; both store
     * the same value.
     */
    MediaPlayer.OnBufferingUpdateListener bflistener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            playablePercent = percent;
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // If the player already exists, for example when the texture is recreated after the view
        // is attached again, it is only bound to the new surface.
        Surface s = new Surface(surface);
        if (player != null)
        {
            player.setSurface(s);
        }
        else
        {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setSurface(s);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // A repeat mode of "1" makes the player loop instead of completing.
                    if ("1".equals(model.repeatModeName))
                    {
                        mp.setLooping(true);
                    }
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    // Refitting here is needed because earlier layout passes skipped the resize
                    // while the video size was still 0.
                    reSizeTextureSize();
                    mp.setOnBufferingUpdateListener(bflistener);
                    player.start();
                    isPlayed = true;
                    // A stored time of 0 means start from the beginning, so no seek is made.
                    if(model.getCurrentPlaybackTime()!=0)
                    {
                        player.seekTo((int) (model.getCurrentPlaybackTime() * 1000));
                    }
                    if (model.onpreparedtoplay instanceof LuaFunction)
                    {
                        ((LuaFunction) model.onpreparedtoplay).executeWithoutReturnValue(VideoWidget.this, true);
                    }
                }
            });
            // Black fills the bars around a letterboxed texture.
            mContent.setBackgroundColor(Color.parseColor("#000000"));
            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    // Errors report the numeric what code as a string to the same finish callback
                    // used for completion. Returning false makes MediaPlayer also call the
                    // completion listener, which passes "completion".
                    if (model.onplaybackfinish instanceof LuaFunction)
                    {
                        ((LuaFunction) model.onplaybackfinish).executeWithoutReturnValue(VideoWidget.this, "" + what);
                    }
                    isPlayed = false;
                    return false;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (model.onplaybackfinish instanceof LuaFunction)
                    {
                        ((LuaFunction) model.onplaybackfinish).executeWithoutReturnValue(VideoWidget.this, "completion");
                    }
                    // Stops the control bar's updates once playback has ended.
                    if(mControll!=null)
                    {
                        mControll.stop();
                    }
                }
            });

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
            {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent)
                {
                    playablePercent = percent;
                }
            });
            // Runs the load that play deferred because no player existed yet.
            if (needAutoLoad)
            {
                needAutoLoad = false;
                loadVideo();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    // fits the video into the container keeping its aspect ratio
    public void reSizeTextureSize()
    {
        // Skipped until the video size is known, which also keeps the divisions below from
        // dividing by zero.
        if(videoHeight!=0)
        {
            int vheight,vwidth;
            int heigth = mContent.getHeight();
            int width = mContent.getWidth();
            // A container wider in aspect than the video is filled by height, and otherwise by width. For a
            // 1920x1080 container and a 1280x720 video this gives 1920x1080; for a 1080x1920
            // container it gives 1080x607, because multiplying before dividing truncates only the
            // final result.
            if((long) videoWidth * heigth < (long) width * videoHeight)
            {
                vheight = heigth;
                vwidth = videoWidth * heigth/videoHeight;
            }else{
                vheight = videoHeight * width/ videoWidth;
                vwidth = width;
            }
            // setLayoutParams requests another layout, and this method runs from onLayout, so
            // params are reapplied only when the size sum changes. The initial MATCH_PARENT values
            // of -1 each always differ on the first fit.
            if((vheight+vwidth)!=(surfaceParam.height+surfaceParam.width))
            {
                surfaceParam.height = vheight;
                surfaceParam.width = vwidth;
                mTextureView.setLayoutParams(surfaceParam);
            }

        }
    }

    /**
     * Non-static, so it reads the widget's control bar and refits its texture.
     */
    public class CusFrameLayout extends FrameLayout{
        public CusFrameLayout(Context context)
        {
            super(context);
        }

        public CusFrameLayout(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public CusFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
           super.onLayout(changed,left,top,right,bottom);
            // The container's size is final after the super layout, so the texture can be fitted
            // to it.
            reSizeTextureSize();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Shows the controls on each finger lift, and the event is still dispatched normally
            // afterwards.
            if(ev.getAction() == MotionEvent.ACTION_UP && mControll!=null) {
                mControll.show();
            }
           return super.dispatchTouchEvent(ev);
        }
    }
}
