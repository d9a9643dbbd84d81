/*
 * Shows videos from a VideoCatalog, each row with its own TextureVideoView, preview image,
 * spinner, play icon and replay overlay. Tapping a video plays, pauses, resumes or stops it
 * according to its current state. Only one row is kept active: tapping another row stops the
 * previous one. Callbacks from the video view decide which overlay parts are visible and the row
 * height. The full-screen button hands the row's player to VideoActivity through static fields.
 */
package com.renralin.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.activity.VideoActivity;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.net.PlayRecorder;
import com.renralin.music.util.net.VideoCatalog;
import com.renralin.music.view.TextureVideoView;

public class VideoAdapter extends RecyclerView.Adapter {

	Context context;
	VideoCatalog videoData;
	/**
	 * The row most recently tapped; only stopActivePlayer clears it.
	 */
	private VideoHolder activeHolder = null;

	/**
	 * Set on any tap of a video and cleared when a video completes; stopActivePlayer acts only
	 * while it is set.
	 */
	private boolean playing = false;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((VideoHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public VideoAdapter(Context context, VideoCatalog video) {
		this.context = context;
		this.videoData = video;
	}

	@Override
	public int getItemCount() {
		return videoData.videos.size();
	}

	public void bindHolder(final VideoHolder holder, int position) {

		final VideoCatalog.VideoEntry videoEntry = videoData.videos.get(position);
		holder.titleText.setText(videoEntry.title);
		holder.detailText.setText(videoEntry.detail);

		Bitmap bitmap = videoEntry.preview;
		if (null != bitmap) {
			holder.previewImage.setImageBitmap(bitmap);
		}

		holder.fullButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands this row's player and view to VideoActivity through its static fields, and
				// clears ownsPlayer on the row view, before starting the activity.
				VideoActivity.player = holder.videoView.getMediaPlayer();
				holder.videoView.ownsPlayer = false;
				VideoActivity.textureVideoView = holder.videoView;
				context.startActivity(new Intent(context, VideoActivity.class));
			}
		});

		holder.videoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playing = true;
				// Switching rows stops the previously active video and resets its spinner and play
				// icon before this row becomes active; tapping the same row again keeps it active.
				if (activeHolder == null) {
					activeHolder = holder;
				} else if (!holder.equals(activeHolder)) {
					activeHolder.videoView.stop();
					activeHolder.waitingView.setVisibility(View.GONE);
					activeHolder.playIcon.setVisibility(View.VISIBLE);
					activeHolder = holder;
				}

				TextureVideoView textureVideoView = (TextureVideoView) v;
				// INIT or RELEASE starts playback from the entry's URL with the spinner shown and
				// records the play. PAUSE resumes, PLAYING pauses, and PREPARING stops loading.
				// Any other state changes nothing except which row is active.
				if (textureVideoView.getState() == TextureVideoView.VideoState.INIT
						|| textureVideoView.getState() == TextureVideoView.VideoState.RELEASE) {
					textureVideoView.play(videoEntry.url);
					holder.waitingView.setVisibility(View.VISIBLE);
					holder.playIcon.setVisibility(View.GONE);
					PlayRecorder.getInstance().record(videoEntry.id, "normal", false, true);
				} else if (textureVideoView.getState() == TextureVideoView.VideoState.PAUSE) {
					textureVideoView.resume();
					holder.waitingView.setVisibility(View.GONE);
					holder.playIcon.setVisibility(View.GONE);
				} else if (textureVideoView.getState() == TextureVideoView.VideoState.PLAYING) {
					textureVideoView.pause();
					holder.waitingView.setVisibility(View.GONE);
					holder.playIcon.setVisibility(View.VISIBLE);
				} else if (textureVideoView.getState() == TextureVideoView.VideoState.PREPARING) {
					textureVideoView.stop();
					holder.waitingView.setVisibility(View.GONE);
					holder.playIcon.setVisibility(View.VISIBLE);
				}

			}
		});

		holder.videoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {

			@Override
			public void onCompletion() {
				holder.playIcon.setVisibility(View.GONE);
				holder.previewImage.setVisibility(View.VISIBLE);
				holder.overlayLayout.setVisibility(View.VISIBLE);
				holder.replayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.overlayLayout.setVisibility(View.GONE);
						holder.videoView.replay();
					}
				});
				playing = false;
			}

			@Override
			public void onBufferingEnd() {

			}

			@Override
			public void onRelease() {

			}

			@Override
			public void onPause() {
				holder.waitingView.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStop() {
				holder.waitingView.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.VISIBLE);
				holder.previewImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onBuffering() {
				holder.waitingView.setVisibility(View.VISIBLE);
				holder.playIcon.setVisibility(View.GONE);
			}

			@Override
			public void onInfo(int arg1, int arg2) {
				holder.previewImage.setVisibility(View.GONE);

			}

			@Override
			public void onPrepared() {
				holder.waitingView.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.GONE);
				int videoWidth = holder.videoView.getMediaPlayer().getVideoWidth();
				int videoHeight = holder.videoView.getMediaPlayer().getVideoHeight();
				int width = holder.videoLayout.getWidth();
				if (videoWidth != 0 && videoHeight != 0 && width != 0) {
					ViewGroup.LayoutParams layoutParams = holder.videoLayout.getLayoutParams();
					layoutParams.height = width * videoHeight / videoWidth;
					holder.videoLayout.setLayoutParams(layoutParams);
				}
			}

			@Override
			public void onSurfaceAvailable(SurfaceTexture arg0) {
				holder.videoView.stop();
				holder.waitingView.setVisibility(View.GONE);
				holder.overlayLayout.setVisibility(View.GONE);
				holder.playIcon.setVisibility(View.VISIBLE);
				holder.previewImage.setVisibility(View.VISIBLE);
				if (holder.videoLayout.getWidth() != 0) {
					ViewGroup.LayoutParams layoutParams = holder.videoLayout.getLayoutParams();
					layoutParams.height = AppUtil.dpToPx(context, 200);
					holder.videoLayout.setLayoutParams(layoutParams);
				}
			}
		});

	}

	/**
	 * Inflates videoitem2 and looks up every child view once, storing them on the holder so
	 * bindHolder does no lookups. The seek bar, time labels, control layout, progress bar and
	 * full-screen button are stored on the video view itself.
	 */
	public VideoHolder createHolder(ViewGroup parent, int viewType) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.videoitem2, parent, false);
		VideoHolder holder = new VideoHolder(rootView);
		holder.videoLayout = (FrameLayout) rootView.findViewById(R.id.video_layout);// 视频画面
		holder.videoView = (TextureVideoView) rootView.findViewById(R.id.textureview);
		holder.previewImage = (ImageView) rootView.findViewById(R.id.imv_preview);
		holder.playIcon = (ImageView) rootView.findViewById(R.id.imv_video_play);
		holder.waitingView = rootView.findViewById(R.id.pb_waiting);
		holder.titleText = (TextView) rootView.findViewById(R.id.title);
		holder.detailText = (TextView) rootView.findViewById(R.id.detail);
		holder.fullButton = rootView.findViewById(R.id.full);

		// 播放结束布局（提示重播）
		holder.overlayLayout = rootView.findViewById(R.id.layout2);
		holder.replayButton = rootView.findViewById(R.id.replay);

		SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
		holder.videoView.setSeekBar(seekBar);
		holder.videoView.currentTimeText = (TextView) rootView.findViewById(R.id.textView1);
		holder.videoView.durationText = (TextView) rootView.findViewById(R.id.textView2);
		holder.videoView.controlLayout = rootView.findViewById(R.id.layout3);
		holder.videoView.progressBar = (ProgressBar) rootView.findViewById(R.id.progress_progressbar);
		holder.videoView.fullScreenButton = holder.fullButton;
		return holder;
	}

	/**
	 * Does nothing unless a video was tapped since the last completion; otherwise stops the active
	 * row, resets its icons and forgets it.
	 */
	public void stopActivePlayer() {
		if (playing && null != activeHolder) {
			activeHolder.videoView.stop();
			activeHolder.waitingView.setVisibility(View.GONE);
			activeHolder.playIcon.setVisibility(View.VISIBLE);
			activeHolder = null;
		}
	}

	/**
	 * Plain field holder, filled once in createHolder.
	 */
	class VideoHolder extends RecyclerView.ViewHolder {
		FrameLayout videoLayout;
		TextureVideoView videoView;
		ImageView previewImage;
		ImageView playIcon;
		View waitingView;
		TextView titleText;
		TextView detailText;
		View fullButton;
		View overlayLayout;
		View replayButton;

		public VideoHolder(View itemView) {
			super(itemView);
		}
	}
}
