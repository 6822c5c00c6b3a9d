package com.bravatro.thanks.touch.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {
	private static String LOG_TAG = AudioPlayer.class.getSimpleName();

	private File mFile = null;
	private MediaPlayer mPlayer = null;
	private boolean mIsPaused;

	public AudioPlayer(File audioFile){
		mFile = audioFile;
	}

    /**
     * Creates a new MediaPlayer on every call, releasing the previous one. If preparing fails, the
     * error is only logged and the player is left unstarted.
     */
    public void startPlaying() {
    	if (mPlayer != null) {
    		mPlayer.release();
    	}
    	mPlayer = new MediaPlayer();
    	try {
    		mPlayer.setDataSource(mFile.getPath());
    		mPlayer.prepare();
    		mPlayer.start();
    	} catch (IOException e) { Log.e(LOG_TAG, "prepare() failed"); }
    }

	public void stopPlaying() {
		mIsPaused = false;
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
	}

	public void pause(){
		mPlayer.pause();
		mIsPaused = true;
	}

	public void resume(){
		if(! mPlayer.isPlaying()){
			mPlayer.start();
			mIsPaused = false;
		}
	}

	/**
     * 재생이 일시정지 중인지 여부를 조사한다.
     *
     * @return	재생이 일시정지 중이면 {@code true},
     * 아니면 {@code false}.
     */
	public boolean isPaused(){
		return mIsPaused;
	}

	public boolean isPlaying(){
		// Reports false before the first start and after stopPlaying has released the player.
		return (mPlayer == null) ? false : mPlayer.isPlaying();
	}

}
