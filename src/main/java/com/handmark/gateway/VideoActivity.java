/*
 * Plays video in a VideoView: the preroll first when one is given, then the content. The prepare
 * listener hides the progress view and starts playback, and the completion listener uses the
 * preroll flag to choose between playing the content and finishing. The button pauses and resumes
 * playback and swaps its icon to match.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.handmark.mmlib.R;

/**
 * Plays a story's video: the preroll first when one is given, then the content, with a pause/play
 * button and a progress view while the video prepares.
 */
public class VideoActivity extends Activity {
	private VideoView mVideoView;
	private View mProgress;
	private ImageView mPauseButton;
	private String mContentUrl;
	/**
	 * True while the preroll plays; the completion listener reads it to decide what comes next.
	 */
	private boolean mPlayingPreroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);
		mVideoView = (VideoView) findViewById(R.id.videoview);
		mProgress = findViewById(R.id.progressbar);
		mPauseButton = (ImageView) findViewById(R.id.pausebtn);
		mContentUrl = getIntent().getStringExtra("content-url");
		String preroll = getIntent().getStringExtra("preroll-url");

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mProgress.setVisibility(View.GONE);
				mVideoView.start();
				mPauseButton.setImageResource(R.drawable.av_pause_dk);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// After the preroll the content follows; after the content the activity finishes.
				if (mPlayingPreroll)
					play(mContentUrl, false);
				else
					finish();
			}
		});
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The icon always shows the action the next tap will take.
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					mPauseButton.setImageResource(R.drawable.av_play_dk);
				} else {
					mVideoView.start();
					mPauseButton.setImageResource(R.drawable.av_pause_dk);
				}
			}
		});

		// A null or empty preroll goes straight to the content.
		if (preroll != null && preroll.length() > 0)
			play(preroll, true);
		else
			play(mContentUrl, false);
	}

	private void play(String url, boolean preroll) {
		// The flag is set before the new URI, so this video's completion sees the right mode. The
		// progress view stays up until onPrepared hides it and starts playback.
		mPlayingPreroll = preroll;
		mProgress.setVisibility(View.VISIBLE);
		mVideoView.setVideoURI(Uri.parse(url));
	}
}
