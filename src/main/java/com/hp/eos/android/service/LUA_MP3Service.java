/*
 * Lets Lua scripts record the microphone into an MP3 file and play back an audio file through one
 * MediaPlayer. Paths are resolved through the app sandbox of the Lua state given to
 * setCurrentState, so that call must come before startRecord or load. load must succeed before
 * play, getDuration or seeking have any effect. Finishing playback releases the player, so another
 * load is needed to play again.
 */
package com.hp.eos.android.service;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.uraroji.garage.android.lame.RecMicToMp3;

import java.io.File;
import java.io.IOException;

public class LUA_MP3Service implements IService ,LuaTableCompatibleState{

	MediaPlayer mediaPlayer;
	
	private RecMicToMp3 mRecMicToMp3;

	/**
	 * Sample rate passed to the recorder only when it is first created. Later startRecord calls
	 * reuse that recorder, so setSampleRate after the first recording does not change it.
	 */
	private int rate = 8000;
	
	private DefaultSandbox defaultSandbox;
	
	private LuaState state;
	
	@Override
	public boolean singleton() {
		return true;
	}

	public void setSampleRate(int rate){
		this.rate = rate;
	}
	
	/**
	 * Runs only after microphone permission is granted and does nothing otherwise. It creates
	 * missing parent directories, gives any existing recorder the new path, and starts recording
	 * on the UI thread.
	 */
	public void startRecord(final String path) {
        defaultSandbox = OSUtils.getSandbox(state);

        new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int REQUESTCODE) {
                File file = defaultSandbox.getAppSandbox().resolveFile(path);
                String filePath = file.getAbsolutePath();
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                Log.i("mp3service","record path--->"+filePath);
                if(mRecMicToMp3==null) {
                    mRecMicToMp3 = new RecMicToMp3(filePath, rate);
                }else{
                    mRecMicToMp3.setFilePath(filePath);
                }
                RuntimeContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecMicToMp3.start();
                    }
                });
            }

            @Override
            public void getPermissionFail(int REQUESTCODE) {

            }
        },PermissionHelper.MICROPHONE);

	}
	
	/**
	 * Duration in seconds from the player's milliseconds, so 2500 ms gives 2.5. Returns 0 when no
	 * player is loaded or after playback has completed.
	 */
	public float getDuration(){
		if(mediaPlayer != null){
			return  mediaPlayer.getDuration()/1000.0f;
		}
		return 0;
	}
	
	public float getCurrentTime(){
		if(mediaPlayer != null){
			return  mediaPlayer.getCurrentPosition()/1000.0f;
		}
		return 0;
	}
	
	/**
	 * Converts seconds to milliseconds with truncation, so 1.2345 s seeks to 1234 ms. Ignored when
	 * no player exists.
	 */
	public void setCurrentTime(double sec){
		if(mediaPlayer != null){
			mediaPlayer.seekTo((int) (sec*1000));
		}
		
	}
	
	
	public void stopRecord() {
		if(mRecMicToMp3 != null){
			mRecMicToMp3.stop();
		}
	}
	
	public void load(String path) {
		defaultSandbox = OSUtils.getSandbox(state);
		File file = defaultSandbox.getAppSandbox().resolveFile(path);
		String filePath =  file.getAbsolutePath();
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		
		// Releases any previous player. If reset or release throws, the old instance stays in the
		// field and is reused below.
		if(mediaPlayer != null) {
			try {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		// Completion releases the player and clears the field, so getDuration and getCurrentTime
		// then return 0.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		});
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				
			}
		});
		// Prepares synchronously. On an I/O failure the player is released and the error is
		// rethrown unchecked to the caller.
		try {
			Log.i("mp3service", "play path--->"+filePath);
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			throw new RuntimeException(e);
		}
	}

    /**
     * Same as load(path), except onPrepared calls prepareCallBack with no arguments when it is a
     * LuaFunction; any other value, including null, is ignored.
     */
    public void load(String path,final Object prepareCallBack) {
		defaultSandbox = OSUtils.getSandbox(state);
		File file = defaultSandbox.getAppSandbox().resolveFile(path);
		String filePath =  file.getAbsolutePath();
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		
		if(mediaPlayer != null) {
			try {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		});

		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (prepareCallBack!=null && prepareCallBack instanceof LuaFunction) {
					((LuaFunction) prepareCallBack).executeWithoutReturnValue();
				}
			}

		});
		try {
			Log.i("mp3service", "play path--->"+filePath);
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only IllegalStateException is caught, so load must have created the player first.
	 */
	public void play() {
		try {
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}
}
