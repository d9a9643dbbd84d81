/*
 * Shows a RecyclerView list of videos from an ItemList. Each row holds a TextureVideoView with a
 * preview image, play and loading overlays, a seek bar and time labels. Tapping a video moves it
 * through its play states, and playingHolder tracks the one row allowed to play, so tapping
 * another row stops the previous one first. A StateListener installed on each bind keeps the row's
 * overlays in step with playback and resizes the video area to the video's aspect ratio once it is
 * ready. The full-screen button passes the row's player and view to VideoActivity through static
 * fields, and pauseCurrent lets the host stop whatever is playing.
 */
package com.renralin.adapter;

import android.content.Context;
import android.content.Intent;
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

import com.renralin.activity.VideoActivity;
import com.renralin.music.R;
import com.renralin.util.net.ItemList;
import com.renralin.util.net.StatReporter;
import com.renralin.util.CommonUtils;
import com.renralin.view.TextureVideoView;

public class VideoAdapter extends RecyclerView.Adapter {
    Context context;
    ItemList videos;
    /**
     * The row whose video was last tapped. It is null before the first tap and after pauseCurrent.
     */
    private VideoViewHolder playingHolder = null;
    /**
     * Set by any tap on a video and cleared when a video completes. pauseCurrent acts only while
     * it is true.
     */
    private boolean started = false;

    public VideoAdapter(Context context, ItemList videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideoHolder((VideoViewHolder) holder, position);
    }

    /**
     * Runs for new and recycled holders alike, so each call replaces every listener on the holder
     * with ones bound to this position's item.
     */
    public void bindVideoHolder(final VideoViewHolder holder, int position) {
        final ItemList.Item item = videos.items.get(position);
        holder.title.setText(item.name);
        holder.detail.setText(item.url);
        if (item.image != null) {
            holder.preview.setImageBitmap(item.image);
        }
        holder.fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VideoActivity receives the player and view through static fields, so these must
                // be assigned before startActivity.
                VideoActivity.player = holder.textureView.getMediaPlayer();
                holder.textureView.surfaceReady = false;
                VideoActivity.textureVideoView = holder.textureView;
                context.startActivity(new Intent(context, VideoActivity.class));
            }
        });
        holder.textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                started = true;
                // Keeps one row playing at a time. A different previous row is stopped and its
                // overlays reset before this row becomes current; tapping the current row again
                // skips this step.
                if (playingHolder == null) {
                    playingHolder = holder;
                } else if (!holder.equals(playingHolder)) {
                    playingHolder.textureView.stop();
                    playingHolder.loading.setVisibility(View.GONE);
                    playingHolder.playButton.setVisibility(View.VISIBLE);
                    playingHolder = holder;
                }
                TextureVideoView textureView = (TextureVideoView) v;
                // Dispatch on state: INIT or RELEASE starts playback, PAUSE resumes, PLAYING
                // pauses, and PREPARING cancels with stop. Any other state leaves the row
                // unchanged.
                if (textureView.getState() == TextureVideoView.PlayState.INIT ||
                        textureView.getState() == TextureVideoView.PlayState.RELEASE) {
                    textureView.play(item.author);
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.GONE);
                    // The stat is reported only when a fresh play starts, not on resume or pause.
                    StatReporter.getInstance().reportVideoStatAsync(
                            item.count, "normal", false, true);
                } else if (textureView.getState() == TextureVideoView.PlayState.PAUSE) {
                    textureView.resumePlayback();
                    holder.loading.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                } else if (textureView.getState() == TextureVideoView.PlayState.PLAYING) {
                    textureView.pausePlayback();
                    holder.loading.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                } else if (textureView.getState() == TextureVideoView.PlayState.PREPARING) {
                    textureView.stop();
                    holder.loading.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                }
            }
        });
        holder.textureView.setOnStateChangeListener(new TextureVideoView.StateListener() {
            @Override
            public void onPreparing() {
            }

            @Override
            public void onReady() {
                holder.loading.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.GONE);
                int width = holder.textureView.getMediaPlayer().getVideoWidth();
                int height = holder.textureView.getMediaPlayer().getVideoHeight();
                int viewWidth = holder.videoLayout.getWidth();
                // keep the video's aspect ratio at the layout's width
                if (width != 0 && height != 0 && viewWidth != 0) {
                    ViewGroup.LayoutParams p = holder.videoLayout.getLayoutParams();
                    p.height = height * viewWidth / width;
                    holder.videoLayout.setLayoutParams(p);
                }

            }

            @Override
            public void onStop() {
                holder.loading.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
                holder.preview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int duration, int currentPosition) {
                // The preview stays over the video until playback first reports progress.
                holder.preview.setVisibility(View.GONE);
            }

            @Override
            public void onBuffering() {
                holder.loading.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.GONE);
            }

            @Override
            public void onSurfaceAvailable() {

            }

            @Override
            public void onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
                // When the surface is destroyed, such as when the view is detached, playback stops
                // and the row returns to its idle look.
                holder.textureView.stop();
                holder.loading.setVisibility(View.GONE);
                holder.layout2.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
                holder.preview.setVisibility(View.VISIBLE);
                // Resets the video area to 200dp, but only once the layout has a width, which
                // undoes the aspect-ratio height from onReady.
                if (holder.videoLayout.getWidth() != 0) {
                    ViewGroup.LayoutParams p = holder.videoLayout.getLayoutParams();
                    p.height = CommonUtils.dpToPx(context, 200);
                    holder.videoLayout.setLayoutParams(p);
                }
            }

            @Override
            public void onPause() {
                holder.loading.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompletion() {
                // On completion the replay layer and preview show while the play button stays
                // hidden. The replay listener is installed again on each completion and restarts
                // with startPlayback.
                holder.playButton.setVisibility(View.GONE);
                holder.preview.setVisibility(View.VISIBLE);
                holder.layout2.setVisibility(View.VISIBLE);
                holder.replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.layout2.setVisibility(View.GONE);
                        holder.textureView.startPlayback();
                    }
                });
                // Cleared even though playingHolder still points at this row, so pauseCurrent does
                // nothing after a finished video.
                started = false;
            }
        });
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        TextureVideoView textureView;
        FrameLayout videoLayout;
        ImageView preview;
        ImageView playButton;
        TextView title;
        TextView detail;
        View loading;
        View fullButton;
        View replayButton;
        View layout2;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Inflates one row and wires it. The TextureVideoView also gets its seek bar, time labels,
     * loading bar, a play layout and the full-screen button as its pauseButton, all set once per
     * created holder rather than on each bind.
     */
    public VideoViewHolder createVideoHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.videoitem2, parent, false);
        VideoViewHolder holder = new VideoViewHolder(view);
        holder.videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
        holder.textureView = (TextureVideoView) view.findViewById(R.id.textureview);
        holder.preview = (ImageView) view.findViewById(R.id.imv_preview);
        holder.playButton = (ImageView) view.findViewById(R.id.imv_video_play);
        holder.loading = view.findViewById(R.id.pb_waiting);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.detail = (TextView) view.findViewById(R.id.detail);
        holder.fullButton = view.findViewById(R.id.full);
        holder.layout2 = view.findViewById(R.id.layout2);
        holder.replayButton = view.findViewById(R.id.replay);

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        holder.textureView.setSeekBar(seekBar);

        holder.textureView.timeText = (TextView) view.findViewById(R.id.textView1);
        holder.textureView.totalTimeText = (TextView) view.findViewById(R.id.textView2);
        holder.textureView.playButton = view.findViewById(R.id.layout3);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_progressbar);
        holder.textureView.loadingBar = progressBar;
        holder.textureView.pauseButton = holder.fullButton;
        return holder;
    }
    /**
     * Stops the current row, restores its play overlay and forgets it. It does nothing unless a
     * video was tapped since the last completion.
     */
    public void pauseCurrent() {
        if (started&&playingHolder != null) {
            playingHolder.textureView.stop();
            playingHolder.loading.setVisibility(View.GONE);
            playingHolder.playButton.setVisibility(View.VISIBLE);
            playingHolder = null;
        }
    }
}
