/*
 * Plays audio files through a single MediaPlayer, either one at a time or as a queue of cached
 * files that play in order and are then deleted. In the TTS constructor, the completion listener
 * advances currentIndex through cacheFiles. addFile appends files and starts playback when nothing
 * is pending, and the TTSPlayer's isLast decides when the queue is finished. setPlayerListener
 * installs its own completion, error and prepared callbacks. MediaPlayer holds only one completion
 * listener, so calling setPlayerListener replaces the one that advances the queue. stop and
 * release both delete the cached files.
 */
package com.quavador.audio;

import android.media.MediaPlayer;

import com.quavador.tts.TTSPlayer;
import com.quavador.tts.TTSPlayerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AIPlayer {

    private TTSPlayerListener ttsListener;
    private MediaPlayer mediaPlayer;

    private AIPlayerListener playerListener;
    private ArrayList<File> cacheFiles;

    /**
     * Index of the file now playing. It equals cacheFiles.size() once every queued file has
     * finished.
     */
    private int currentIndex = 0;

    public AIPlayer() {
        cacheFiles = new ArrayList<>();
        mediaPlayer = new MediaPlayer();
    }

    public AIPlayer(final TTSPlayer player, final TTSPlayerListener listener) {
        cacheFiles = new ArrayList<>();
        mediaPlayer = new MediaPlayer();
        ttsListener = listener;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Once deleteCacheFiles has cleared the queue, a late completion is ignored.
                if (cacheFiles.size() == 0) {
                    return;
                }
                // With three files, completions move the index to 1, then 2, then 3. At 3 the
                // queue is exhausted: only when the TTS player reports the last file are the files
                // deleted and the listener told; otherwise playback waits for addFile to queue
                // more.
                currentIndex++;
                if (currentIndex == cacheFiles.size()) {
                    if (player.isLast()) {
                        deleteCacheFiles();
                        if (listener != null)
                            listener.onCompletion();
                    }
                } else {
                    playback(cacheFiles.get(currentIndex));
                }
            }
        });
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void setPlayerListener(AIPlayerListener listener) {
        playerListener = listener;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playerListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                playerListener.onError();
                // Returning false makes MediaPlayer go on to call the completion listener, so
                // playerListener receives onError followed by onCompletion.
                return false;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playerListener.onReady();
            }
        });
    }

    public void playback(File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            // Returns the player to its idle state, so a new data source can be set whatever the
            // player was doing before.
            mediaPlayer.reset();
            // The stream is closed once setDataSource has taken its descriptor. prepare then runs
            // synchronously and playback starts at once. An IOException is printed and nothing
            // plays.
            try (FileInputStream in = new FileInputStream(file)) {
                mediaPlayer.setDataSource(in.getFD());
            }
            mediaPlayer.prepare();
            resume();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void resume() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
        if (playerListener != null) {
            playerListener.onPaused();
        }
    }

    public void stop() {
        mediaPlayer.stop();
        if (playerListener != null) {
            playerListener.onStopped();
        }
        // Clearing the queue means the next addFile starts a new queue at index 0.
        deleteCacheFiles();
    }

    public void release() {
        deleteCacheFiles();
        // Cached files are deleted before the MediaPlayer is released; after release the player
        // cannot be used again.
        mediaPlayer.release();
    }

    public void addFile(File file) {
        // The first file of a new queue starts playing at once, and so does a file arriving after
        // every queued one has played. Other files are only appended and are played by the
        // completion listener.
        if (cacheFiles.size() == 0) {
            currentIndex = 0;
            if (ttsListener != null) {
                ttsListener.onReady();
            }
            playback(file);
        } else if (currentIndex == cacheFiles.size()) {
            // Playback starts before the file is appended. After an exhausted queue,
            // cacheFiles.get(currentIndex) therefore becomes this file, and the next completion
            // moves past it.
            playback(file);
        }
        cacheFiles.add(file);
    }

    public void deleteCacheFiles() {
        if (cacheFiles.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < cacheFiles.size(); i++) {
                File file = cacheFiles.get(i);
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The list is cleared in finally, so even if a delete throws, the queue ends up empty
            // and later completions are ignored.
            cacheFiles.clear();
        }
    }

}
