/*
 * Exercises each listing job of the bridge over a GalleryFixture. Every test calls a count job,
 * then the matching page job sorted by _display_name, and checks the count and the file names. The
 * answers only go to the log, so assertCountAndNames reads the newest count message and the newest
 * page after both calls. column decodes one Base64 column of that page, and ListingRulesTest uses
 * it too.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.PROJECTION;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.decode;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.last;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.records;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One test a listing job: its count, then a page of its records. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Built fresh before every test, in that test's own temporary folder.
     */
    private GalleryFixture gallery;

    @Before
    public void setUp() throws Exception {
        gallery = new GalleryFixture(folder.getRoot());
    }

    /** The decoded value of one column in each record of the last page. */
    static List<String> column(String name) {
        List<String> values = new ArrayList<>();
        // Values are decoded in page order, so the list compares directly with the expected sorted
        // names.
        for (Map<String, String> record : records(last("MediaNativeCallback"))) values.add(decode(record.get(name)));
        return values;
    }

    private static void assertCountAndNames(String count, String... names) {
        // The count is compared raw, as the decimal string the bridge sends.
        assertEquals(count, last("MediaNativeMaxCountCallback"));
        assertEquals(List.of(names), column("_display_name"));
    }

    @Test
    public void filesOfChosenTypesUnderAPath() {
        // Types 1 and 3 under DCIM give the two JPEGs and the video. a.png sits in Pictures, so
        // the path filters it out.
        AndroidGalleryBridge.getFilesMaxCount("external", gallery.dcim.getPath(), new int[]{1, 3});
        AndroidGalleryBridge.getFiles("external", gallery.dcim.getPath(), new int[]{1, 3}, PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("3", "b.jpg", "c.jpg", "d.mp4");
        String dcim = gallery.dcim.getPath() + "/";
        // _data holds each file's absolute path, as scan stored it.
        assertEquals(List.of(dcim + "b.jpg", dcim + "c.jpg", dcim + "d.mp4"), column("_data"));
    }

    @Test
    public void filesOfChosenMediaAndMimeTypes() {
        AndroidGalleryBridge.getFilesMaxCount("external", "", new int[]{1}, new String[]{"image/jpeg"});
        // Type 1 with image/jpeg keeps b.jpg and c.jpg and drops a.png.
        AndroidGalleryBridge.getFiles("external", "", new int[]{1}, new String[]{"image/jpeg"}, PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("2", "b.jpg", "c.jpg");
        // No MIME type given: PDF files.
        AndroidGalleryBridge.getFilesMaxCount("external", "", new int[]{0}, new String[0]);
        AndroidGalleryBridge.getFiles("external", "", new int[]{0}, new String[0], PROJECTION, "_display_name", 0, 50);
        // notes.txt and the folders also have media type 0, yet they are not expected here.
        assertCountAndNames("1", "doc.pdf");
    }

    @Test
    public void imagesAndVideos() {
        AndroidGalleryBridge.getImageAndVideoFilesMaxCount("external", "");
        AndroidGalleryBridge.getImageAndVideoFiles("external", "", PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("4", "a.png", "b.jpg", "c.jpg", "d.mp4");
    }

    @Test
    public void images() {
        AndroidGalleryBridge.getImageFilesMaxCount("external", "");
        AndroidGalleryBridge.getImageFiles("external", "", PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("3", "a.png", "b.jpg", "c.jpg");
    }

    @Test
    public void videos() {
        AndroidGalleryBridge.getVideoFilesMaxCount("external", "");
        AndroidGalleryBridge.getVideoFiles("external", "", PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("1", "d.mp4");
    }

    @Test
    public void audio() {
        AndroidGalleryBridge.getAudioFilesMaxCount("external", "");
        AndroidGalleryBridge.getAudioFiles("external", "", PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("1", "e.mp3");
    }

    @Test
    public void playlists() {
        AndroidGalleryBridge.getPlaylistFilesMaxCount("external", "");
        AndroidGalleryBridge.getPlaylistFiles("external", "", PROJECTION, "_display_name", 0, 50);
        assertCountAndNames("1", "list.m3u");
    }

    @Test
    public void otherFilesAndFolders() {
        // The root path with a trailing slash. The expected rows are the three folders and the two
        // files of type 0 found under the root; the root folder itself is not among them.
        AndroidGalleryBridge.getOtherFilesMaxCount("external", gallery.root.getPath() + "/");
        AndroidGalleryBridge.getOtherFiles("external", gallery.root.getPath() + "/", PROJECTION, "_display_name", 0, 50);
        // SQLite compares names byte by byte, so capitals sort first: Bob's Music, DCIM, Pictures,
        // then doc.pdf and notes.txt.
        assertCountAndNames("5", "Bob's Music", "DCIM", "Pictures", "doc.pdf", "notes.txt");
        List<Map<String, String>> records = records(last("MediaNativeCallback"));
        // Index 1 is DCIM, a folder; index 4 is notes.txt, a file.
        assertEquals("true", records.get(1).get("is_directory"));
        assertEquals("false", records.get(4).get("is_directory"));
    }

    @Test
    public void mediaFolders() {
        AndroidGalleryBridge.getAllFoldersMaxCount("external", "", new int[]{1, 3});
        AndroidGalleryBridge.getAllFolders("external", "", new int[]{1, 3}, new String[]{" DISTINCT parent"}, "_display_name", 0, 50);
        // Folders come in the order of their first file: a.png, then b.jpg.
        assertCountAndNames("2", "Pictures", "DCIM");
        // Folder records carry media type 0, sent undecoded.
        for (Map<String, String> record : records(last("MediaNativeCallback"))) assertEquals("0", record.get("media_type"));
    }

    @Test
    public void mediaFoldersOfChosenMimeTypes() {
        // Only DCIM holds JPEGs; Pictures has just a.png.
        AndroidGalleryBridge.getAllFoldersMaxCount("external", "", new int[]{1, 3}, new String[]{"image/jpeg"});
        AndroidGalleryBridge.getAllFolders("external", "", new int[]{1, 3}, new String[]{"image/jpeg"},
                new String[]{" DISTINCT parent"}, "_display_name", 0, 50);
        assertCountAndNames("1", "DCIM");
    }
}
