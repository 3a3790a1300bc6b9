/*
 * Opens a raw resource as a file descriptor and points a new MediaPlayer at its offset and length.
 * It then prepares the player synchronously before returning it.
 */
package co.evmetec.sdk.ui.hoponui;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;

import java.io.IOException;

/**
 * Builds a prepared player for a sound in res/raw.
 */
public class SoundLoader {

    public static MediaPlayer load(Resources resources, @RawRes int sound) throws IOException {
        MediaPlayer player = new MediaPlayer();
        // The descriptor closes when the try block ends, before prepare runs.
        try (AssetFileDescriptor descriptor = resources.openRawResourceFd(sound)) {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        player.prepare();
        return player;
    }
}
