/*
 * Runs SetRingtoneService on one asset track and checks both its broadcast and its effect. A local
 * receiver collects the actions of the service's two possible broadcasts. Afterwards, the default
 * ringtone URI must open to the same bytes as the asset file read from the source tree.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Setting an asset track as the ringtone. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        // A station's own asset track.
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Radio192389/radio_playlist_34/tagged.mp3"));
        // The builder gets only a context here; the single track is identified by the file name
        // tagged.mp3 together with the AUDIO_FOLDER extra below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.addTracks(new String[]{"tagged.mp3"}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"});
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", builder.build().getItem(0));
        // The folder and the item's file name together name the same asset that was read into tone
        // above.
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", "Radio192389/radio_playlist_34");
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calls onHandleIntent directly, so the service's work has finished when this call
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the local broadcast that the service sent to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast arrives, RINGTONE_SET, and no ERROR.
        assertEquals(List.of("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET"), results);
        Application application = RuntimeEnvironment.getApplication();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE);
        // Reads the ringtone back through the content resolver, the way any app would resolve the
        // default ringtone URI.
        try (InputStream in = application.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(tone, in.readAllBytes());
        }
    }
}
