/*
 * Checks the bridge's thumbnail and rotation calls over a GalleryFixture. MediaProvider makes a
 * thumbnail on its first request, scaled down to fit the size of the kind asked for. The
 * thumbnail-path calls answer later on ThumbNativeCallback and are read with await. getThumbnail,
 * getFileRotation and getImageRotation return their result directly. Rotations come from EXIF tags
 * for images and from retriever metadata for videos, and they depend on the volume given.
 */
package jp.co.alneto.android.androidgallerylibrary;

import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.await;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.decode;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailAndRotationTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GalleryFixture gallery;

    @Before
    public void setUp() throws Exception {
        gallery = new GalleryFixture(folder.getRoot());
    }

    @Test
    public void thumbnailPixelsOfAnImage() {
        byte[] pixels = AndroidGalleryBridge.getThumbnail(gallery.id("b.jpg"), 1, MediaStore.Images.Thumbnails.MICRO_KIND);
        assertNotNull(pixels);
        // b.jpg is 64x48, which already fits the 96-pixel micro size, so nothing is scaled: 64 *
        // 48 pixels of 4 bytes each make 12288 bytes.
        assertEquals(64 * 48 * 4, pixels.length);
    }

    @Test
    public void thumbnailPathIsMadeOnceMissing() throws Exception {
        // Position 7 is only the caller's index and must come back unchanged.
        AndroidGalleryBridge.getThumbnailPath(7, gallery.id("b.jpg"), 1, MediaStore.Images.Thumbnails.MICRO_KIND);
        Map<String, String> record = records(await("ThumbNativeCallback")).get(0);
        assertEquals("7", record.get("position"));
        assertEquals(String.valueOf(gallery.id("b.jpg")), record.get("_id"));
        assertTrue(new File(decode(record.get("_data"))).isFile());
        // No thumbnail is stored yet, so the provider makes one. Its scale is min(1, 96/64, 96/48)
        // = 1, which keeps 64x48.
        assertEquals("64", record.get("width"));
        assertEquals("48", record.get("height"));
    }

    @Test
    public void batchedThumbnailPathsKeepTheirOrder() throws Exception {
        AndroidGalleryBridge.getThumbnailPath(new int[]{5, 6, 7}, new int[]{gallery.id("d.mp4"), 9999, gallery.id("b.jpg")},
                new int[]{3, 1, 1}, MediaStore.Images.Thumbnails.MICRO_KIND);
        List<Map<String, String>> records = records(await("ThumbNativeCallback"));
        // The video's 320x240 frame scaled down to fit 96x96.
        assertEquals(List.of("position", "_id", "_data", "width", "height", "orientation"), List.copyOf(records.get(0).keySet()));
        // The scale is min(1, 96/320, 96/240) = 0.3, so 320x240 becomes 96x72.
        assertEquals(List.of("5", String.valueOf(gallery.id("d.mp4")), "96", "72"), List.of(records.get(0).get("position"),
                records.get(0).get("_id"), records.get(0).get("width"), records.get(0).get("height")));
        // No file for that id: position and _id alone.
        assertEquals(Map.of("position", "6", "_id", "9999"), records.get(1));
        // The third record stays third although the second found nothing, so positions line up
        // with the request arrays.
        assertEquals("7", records.get(2).get("position"));
        assertEquals(String.valueOf(gallery.id("b.jpg")), records.get(2).get("_id"));
    }

    @Test
    public void exifCodesAndVideoRotationsThatAreNoNumber() throws Exception {
        // Three EXIF codes map to their degrees; a horizontal flip is no rotation and gives 0.
        int[][] exifToDegrees = {{ExifInterface.ORIENTATION_ROTATE_180, 180}, {ExifInterface.ORIENTATION_ROTATE_90, 90},
                {ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
        for (int[] pair : exifToDegrees) {
            File file = GalleryFixture.jpegWithExif(folder.newFile(pair[0] + ".jpg"), pair[0]);
            assertEquals(pair[1], AndroidGalleryBridge.getImageRotation(AndroidGalleryBridge.getApplicationContext(), Uri.fromFile(file)));
        }
        String video = folder.newFile("e.mp4").getPath();
        // The retriever reports a rotation that is not a number. id 0 with type 3 asks for a
        // video, and 0 comes back.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "upright");
        assertEquals(0, AndroidGalleryBridge.getFileRotation("external", 0, video, 3));
    }

    @Test
    public void rotationOfImagesAndVideos() {
        File rotated = new File(gallery.dcim, "c.jpg");
        // c.jpg carries EXIF orientation 90, and d.mp4 has rotation 90 registered, so both report
        // 90 on the external volume.
        assertEquals(90, AndroidGalleryBridge.getFileRotation("external", gallery.id("c.jpg"), rotated.getPath(), 1));
        assertEquals(90, AndroidGalleryBridge.getFileRotation("external", gallery.id("d.mp4"), new File(gallery.dcim, "d.mp4").getPath(), 3));
        assertEquals(90, AndroidGalleryBridge.getImageRotation(AndroidGalleryBridge.getApplicationContext(), Uri.fromFile(rotated)));
        // c.jpg has no row on the internal volume.
        assertEquals(0, AndroidGalleryBridge.getFileRotation("internal", gallery.id("c.jpg"), rotated.getPath(), 1));
    }
}
