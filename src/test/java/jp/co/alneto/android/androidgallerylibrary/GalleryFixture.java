/*
 * Builds a small media folder on disk and makes it visible to the bridge. The constructor first
 * writes every file and registers frame and rotation data for the video with Robolectric's
 * metadata retriever. It then sets UnityPlayer.currentActivity, registers MediaProvider and scans
 * the folder last, so each file already exists when its row is made. Tests build one fixture per
 * test in a fresh temporary folder before calling the bridge. They use id to get a file's media
 * store id straight from the provider.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A folder of media files, scanned into the media store stand-in, with the game's activity set.
 * root/Pictures: a.png 40x30; root/DCIM: b.jpg 64x48, c.jpg 64x48 with EXIF orientation 6, d.mp4
 * (frame 320x240 and rotation 90 registered); root/Bob's Music: e.mp3, list.m3u; root: doc.pdf,
 * notes.txt.
 */
class GalleryFixture {
    final File root;
    final File dcim;
    /**
     * Kept so that id can query the provider directly, without going through the bridge and its
     * callbacks.
     */
    private final MediaProvider mediaStore;

    GalleryFixture(File root) throws IOException {
        this.root = root;
        dcim = new File(root, "DCIM");
        File pictures = new File(root, "Pictures");
        File music = new File(root, "Bob's Music");
        dcim.mkdirs();
        pictures.mkdirs();
        music.mkdirs();
        image(new File(pictures, "a.png"), 40, 30, Bitmap.CompressFormat.PNG);
        image(new File(dcim, "b.jpg"), 64, 48, Bitmap.CompressFormat.JPEG);
        jpegWithExif(new File(dcim, "c.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
        // The video file holds only text. Its frame and rotation come from
        // ShadowMediaMetadataRetriever, keyed by this absolute path. That path is also the _data
        // value that scan stores, so the provider's frame lookup finds them.
        String video = new File(dcim, "d.mp4").getAbsolutePath();
        text(new File(video));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame(video, 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // These files only carry their own name; scan gives them a media type from the extension
        // alone.
        text(new File(music, "e.mp3"));
        text(new File(music, "list.m3u"));
        text(new File(root, "doc.pdf"));
        text(new File(root, "notes.txt"));

        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        mediaStore.scan(root);
    }

    /** The media store's _id of the file of that name. */
    int id(String name) {
        // There is no sort order, and the fixture's names are unique, so exactly one row matches.
        // For a name with no row, moveToFirst fails and getInt throws.
        try (Cursor cursor = mediaStore.query(MediaStore.Files.getContentUri("external"), new String[]{"_id"},
                "_display_name=?", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    static File jpegWithExif(File file, int orientation) throws IOException {
        // The image is written first, then the orientation tag is set and saved into it. The file
        // is returned so calls can chain.
        image(file, 64, 48, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static void image(File file, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour at quality 90; PNG ignores the quality.
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    private static void text(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes(StandardCharsets.UTF_8));
        }
    }
}
