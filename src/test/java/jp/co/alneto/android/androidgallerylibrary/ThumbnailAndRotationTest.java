package jp.co.alneto.android.androidgallerylibrary;

import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.await;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.decode;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.last;
import static jp.co.alneto.android.androidgallerylibrary.example.GalleryExample.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailAndRotationTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GalleryFixture gallery;
    private final Map<String, Integer> ids = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        gallery = new GalleryFixture(folder.getRoot());
        AndroidGalleryBridge.getFiles("external", "", new int[]{1, 3}, new String[]{"_id", "_display_name"}, "_id", 0, 50);
        for (Map<String, String> record : records(last("MediaNativeCallback"))) {
            ids.put(decode(record.get("_display_name")), Integer.valueOf(record.get("_id")));
        }
    }

    @Test
    public void thumbnailPixelsOfAnImage() {
        byte[] pixels = AndroidGalleryBridge.getThumbnail(ids.get("b.jpg"), 1, MediaStore.Images.Thumbnails.MICRO_KIND);
        assertNotNull(pixels);
        assertEquals(64 * 48 * 4, pixels.length);
    }

    @Test
    public void thumbnailPathIsMadeOnceMissing() throws Exception {
        AndroidGalleryBridge.getThumbnailPath(7, ids.get("b.jpg"), 1, MediaStore.Images.Thumbnails.MICRO_KIND);
        Map<String, String> record = records(await("ThumbNativeCallback")).get(0);
        assertEquals("7", record.get("position"));
        assertEquals(String.valueOf(ids.get("b.jpg")), record.get("_id"));
        assertTrue(new File(decode(record.get("_data"))).isFile());
        assertEquals("64", record.get("width"));
        assertEquals("48", record.get("height"));
    }

    @Test
    public void rotationOfImagesAndVideos() {
        File rotated = new File(gallery.dcim, "c.jpg");
        assertEquals(90, AndroidGalleryBridge.getFileRotation("external", ids.get("c.jpg"), rotated.getPath(), 1));
        assertEquals(90, AndroidGalleryBridge.getFileRotation("external", ids.get("d.mp4"), new File(gallery.dcim, "d.mp4").getPath(), 3));
        assertEquals(90, AndroidGalleryBridge.getImageRotation(AndroidGalleryBridge.getApplicationContext(), Uri.fromFile(rotated)));
    }
}
