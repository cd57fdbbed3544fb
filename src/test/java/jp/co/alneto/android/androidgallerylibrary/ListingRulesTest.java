/*
 * Checks rules that all list and count jobs share, against a GalleryFixture. It covers how type
 * and path select rows, how offset and count pick a page, how records encode values and order
 * columns, what comes back with no provider, and which folders a folder listing keeps. Each answer
 * is read with last right after its call, so every check sees the newest message on that callback.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static jp.co.alneto.android.androidgallerylibrary.MediaJobsTest.column;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.PROJECTION;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.last;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The rules the list and count calls rest on: selection, paging, records and folders. */
@RunWith(RobolectricTestRunner.class)
public class ListingRulesTest {
    /**
     * A new folder per test, so each fixture scans only its own files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void selection() throws Exception {
        GalleryFixture gallery = new GalleryFixture(folder.getRoot());
        // No types: images and videos only.
        AndroidGalleryBridge.getFilesMaxCount("external", "", new int[0]);
        // a.png, b.jpg and c.jpg plus d.mp4 make 4; doc.pdf, e.mp3 and the others are left out.
        assertEquals("4", last("MediaNativeMaxCountCallback"));
        // A quote in the path prefix.
        AndroidGalleryBridge.getAudioFilesMaxCount("external", new File(gallery.root, "Bob's Music").getPath());
        // The folder name carries an apostrophe, and exactly e.mp3 is still counted.
        assertEquals("1", last("MediaNativeMaxCountCallback"));
        // A null or empty path filters nothing.
        AndroidGalleryBridge.getImageFilesMaxCount("external", null);
        assertEquals("3", last("MediaNativeMaxCountCallback"));
        AndroidGalleryBridge.getImageFilesMaxCount("external", "");
        assertEquals("3", last("MediaNativeMaxCountCallback"));
    }

    @Test
    public void pagingPicksTheOffsetAndCountsThePage() throws Exception {
        new GalleryFixture(folder.getRoot());
        // Sorted by name, the four files are a.png, b.jpg, c.jpg and d.mp4; offset 1 with count 2
        // takes the second and third.
        AndroidGalleryBridge.getImageAndVideoFiles("external", "", PROJECTION, "_display_name", 1, 2);
        assertEquals(List.of("b.jpg", "c.jpg"), column("_display_name"));
        // _count is the size of the page, 2, not the total of 4.
        for (Map<String, String> record : records(last("MediaNativeCallback"))) assertEquals("2", record.get("_count"));
    }

    @Test
    public void recordsEncodeNamesAndReportNoOrientation() throws Exception {
        GalleryFixture gallery = new GalleryFixture(folder.getRoot());
        AndroidGalleryBridge.getImageFiles("external", new File(gallery.dcim, "c.jpg").getPath(), PROJECTION, null, 0, 50);
        Map<String, String> record = records(last("MediaNativeCallback")).get(0);
        // Text values are expected Base64-encoded with a trailing line break; title is the file
        // name without its extension.
        assertEquals("Yw==\n", record.get("title"));
        assertEquals("Yy5qcGc=\n", record.get("_display_name"));
        List<String> names = List.copyOf(record.keySet());
        // is_directory is expected right after _data in each record.
        assertEquals(names.indexOf("_data") + 1, names.indexOf("is_directory"));
        assertEquals("false", record.get("is_directory"));
        // The media store holds 90 for c.jpg.
        assertEquals("0", record.get("orientation"));
        // Date taken is in milliseconds, past what an int holds.
        AndroidGalleryBridge.getImageFiles("external", new File(gallery.dcim, "c.jpg").getPath(), new String[]{"datetaken"}, null, 0, 50);
        // scan stores datetaken as file.lastModified(), so the answer must carry the full long
        // value.
        assertEquals(String.valueOf(new File(gallery.dcim, "c.jpg").lastModified()), records(last("MediaNativeCallback")).get(0).get("datetaken"));

        // MediaNativeCallback joins its strings with "&arr.;". null is sent as an empty message,
        // which records reads as no records.
        AndroidGalleryBridge.MediaNativeCallback(new String[]{"a", "b"});
        assertEquals("a&arr.;b", last("MediaNativeCallback"));
        AndroidGalleryBridge.MediaNativeCallback(null);
        assertEquals("", last("MediaNativeCallback"));
    }

    @Test
    public void withNoProviderCountsAreZeroAndListsEmpty() {
        // Only the activity is set, and no provider is registered for the media authority, so the
        // queries find nothing.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        AndroidGalleryBridge.getImageFilesMaxCount("external", "");
        assertEquals("0", last("MediaNativeMaxCountCallback"));
        AndroidGalleryBridge.getImageFiles("external", "", PROJECTION, null, 0, 50);
        assertEquals("", last("MediaNativeCallback"));
    }

    @Test
    public void foldersHoldingNoChosenTypeAreLeftOut() throws Exception {
        GalleryFixture gallery = new GalleryFixture(folder.getRoot());
        // Type 2 is audio. Only Bob's Music holds audio (e.mp3), since list.m3u is scanned as a
        // playlist.
        AndroidGalleryBridge.getAllFoldersMaxCount("external", "", new int[]{2});
        assertEquals("1", last("MediaNativeMaxCountCallback"));
        AndroidGalleryBridge.getAllFolders("external", "", new int[]{2}, new String[]{" DISTINCT parent"}, "_display_name", 0, 50);
        assertEquals(List.of("Bob's Music"), column("_display_name"));
        // The folder record's _data is a path inside the folder, not the folder's own path.
        assertTrue(column("_data").get(0).startsWith(new File(gallery.root, "Bob's Music").getPath() + "/"));
    }
}
