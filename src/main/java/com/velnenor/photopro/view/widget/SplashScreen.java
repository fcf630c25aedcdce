/*
 * Plays a one-shot splash video in a TextureView from the inflated layout. start() shows the view
 * and waits for its surface; once the surface exists, a MediaPlayer is built on it and playback
 * starts. finish() runs on completion, on a player error, when the surface is destroyed, or when
 * called directly. It releases the player and the surface, calls the finish listener and hides the
 * view. start() must run before finish(), because finish() uses the view that start() looks up.
 */
package com.velnenor.photopro.view.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.photopro.R;

public class SplashScreen extends FrameLayout {
    private TextureView mSplashScreenVideoView;
    private SurfaceTexture mSurfaceTexture;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private OnFinishListener mListener;

    public interface OnFinishListener {
        void onFinish();
    }

    public SplashScreen(Context context) {
        // Delegates so that both constructors inflate the same layout into this frame.
        this(context, null);
    }

    public SplashScreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.splash_screen_layout, this);
    }

    /**
     * Get showing status.
     *
     * @return true if splash is showing
     */
    public boolean isShowing() {
        // False before start() has looked up the view, and false again after finish() has hidden
        // it.
        return (mSplashScreenVideoView != null) &&
                (mSplashScreenVideoView.getVisibility() == View.VISIBLE);
    }

    /**
     * Start showing the splash.
     */
    public void start() {
        mSplashScreenVideoView = (TextureView) findViewById(R.id.splash_screen_video);
        mSplashScreenVideoView.setVisibility(View.VISIBLE);
        // Playback cannot begin until the SurfaceTexture exists, so creating the player is
        // deferred to this callback.
        mSplashScreenVideoView.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(
                            SurfaceTexture surfaceTexture, int width, int height) {
                        mSurfaceTexture = surfaceTexture;
                        createMediaPlayer();
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(
                            SurfaceTexture surfaceTexture, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        finish();
                        // True tells the TextureView to release the SurfaceTexture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    }
                });
    }

    /**
     * Force stop showing the splash.
     */
    public void finish() {

        // Each resource is set to null after release, so a later call to finish() skips these
        // steps.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        // The listener is cleared after it is called, so each registration is notified at most
        // once.
        if (mListener != null) {
            mListener.onFinish();
            mListener = null;
        }

        // Uses the view found in start(); calling finish() before start() fails here.
        mSplashScreenVideoView.setVisibility(View.GONE);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mListener = listener;
    }

    private void createMediaPlayer() {
        mMediaPlayer = MediaPlayer
                .create(getContext(), R.raw.photopro_splash);
        mMediaPlayer.setLooping(false);
        // The Surface wraps the view's SurfaceTexture, so decoded frames are drawn into the
        // TextureView.
        mSurface = new Surface(mSurfaceTexture);
        mMediaPlayer.setSurface(mSurface);

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // A playback error ends the splash the same way completion does.
                finish();
                return false;
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Turns the video a quarter turn to fit the view. The TextureView stretches frames
                // to its own size, so the axes are first swapped by scaling around the center and
                // then rotated by 90 degrees. Example: on a 1080x1920 view, x is scaled by
                // 1920/1080 and y by 1080/1920, giving content 1920 wide and 1080 tall, which the
                // rotation turns back into 1080 by 1920.
                float videoWidth = mSplashScreenVideoView.getWidth();
                float videoHeight = mSplashScreenVideoView.getHeight();
                float px = videoWidth / 2f;
                float py = videoHeight / 2f;
                Matrix matrix = new Matrix();
                matrix.postScale(
                        videoHeight / videoWidth, videoWidth / videoHeight, px, py);
                matrix.postRotate(90, px, py);
                mSplashScreenVideoView.setTransform(matrix);
                mediaPlayer.start();
            }
        };
        // create() has already prepared the player, so the callback is run here.
        preparedListener.onPrepared(mMediaPlayer);
    }
}
