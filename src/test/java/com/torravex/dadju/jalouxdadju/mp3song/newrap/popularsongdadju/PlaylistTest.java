/*
 * Checks a Playlist built from the test track resources. Shuffle with repeat off must visit each
 * of the four tracks once before advance returns false, and previous followed by a MANUAL advance
 * must return to the last track. An AudioItem written to a Parcel and read back through CREATOR
 * must keep its identity, its live type, its artist and its description.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Sets mode and repeat on the expander before build so the built playlist takes them.
     * setResources supplies the four parallel arrays of files, titles, descriptions and types.
     */
    private static Playlist playlist(Playlist.Mode mode, Playlist.Repeat repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = "Audio447711/playlist_873140_679314_447711";
        expander.mode = mode;
        expander.repeat = repeat;
        return expander.setResources(RuntimeEnvironment.getApplication(), R.array.Audio447711_track_files,
                R.array.Audio447711_track_titles, R.array.Audio447711_track_descriptions, R.array.Audio447711_track_types).build();
    }

    @Test
    public void shuffleWalksEveryTrackOnceThenStops() {
        Playlist shuffled = playlist(Playlist.Mode.SHUFFLE, Playlist.Repeat.OFF);
        Set<Integer> seen = new HashSet<>();
        // The first MANUAL advance picks a starting track. Each TRACK_END advance then moves on
        // until shuffle without repeat runs out and returns false.
        assertTrue(shuffled.advance(Playlist.Advance.MANUAL));
        seen.add(shuffled.getCurrentIndex());
        while (shuffled.advance(Playlist.Advance.TRACK_END)) {
            seen.add(shuffled.getCurrentIndex());
        }
        assertEquals(4, seen.size());
        int last = shuffled.getCurrentIndex();
        assertTrue(shuffled.previous());
        assertTrue(shuffled.advance(Playlist.Advance.MANUAL));
        assertEquals(last, shuffled.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Item 3 is the track whose type reports live. The artist is set by hand because the
        // playlist resources supply none.
        AudioItem item = playlist(Playlist.Mode.SEQUENTIAL, Playlist.Repeat.OFF).getItem(3);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte that writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.type.isLive());
        assertEquals("Artist", copy.artist);
        assertEquals(item.description, copy.description);
    }
}
