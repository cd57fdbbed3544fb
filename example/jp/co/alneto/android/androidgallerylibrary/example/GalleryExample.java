/*
 * Calls every job of the bridge in the order the game would, against a real folder, and prints
 * what comes back. run reads the folder and the path filter from system properties and sends
 * Robolectric's log to standard output. Before its first bridge call it sets
 * UnityPlayer.currentActivity and registers MediaProvider under MediaStore.AUTHORITY, then scans
 * the folder into the external volume. Answers are read back from the "Unity" log tag: messages
 * and last pick out one callback's messages, await polls for an answer that comes later, records
 * splits a message into column maps, and decode turns a Base64 value into text. The tests import
 * these helpers and PROJECTION.
 */
package jp.co.alneto.android.androidgallerylibrary.example;

import android.app.Activity;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.providers.media.MediaProvider;
import com.unity3d.player.UnityPlayer;

import jp.co.alneto.android.androidgallerylibrary.AndroidGalleryBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's part, under Robolectric: it sets the player's activity, scans -Dgallery.dir into the
 * media store stand-in and calls each job of the bridge as the game does, with -Dgallery.path as
 * the path filter. The bridge's answers to the game are printed from the Unity log.
 *
 *   mvn -B -ntp test -Dtest=GalleryExample -Dgallery.dir=/some/folder [-Dgallery.path=/some/folder/DCIM]
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample {
    /**
     * The volume that scan fills. MediaProvider.scan writes only to MediaStore.VOLUME_EXTERNAL,
     * which has this value, so any other volume answers with an empty database.
     */
    private static final String VOLUME = "external";
    /**
     * Columns asked for on every page. All of them are columns of the provider's files table, and
     * ListingRulesTest and MediaJobsTest reuse this array.
     */
    public static final String[] PROJECTION = {"_id", "_data", "_display_name", "title", "media_type", "mime_type", "date_added", "orientation"};
    /**
     * Newest first. date_added holds seconds, so files scanned within the same second tie, and
     * SQLite picks their order.
     */
    private static final String SORT = "date_added DESC";

    @Test
    public void run() throws Exception {
        String dir = System.getProperty("gallery.dir");
        // A missing property, or a path that is not a directory, prints the usage and returns, so
        // the test passes without calling the bridge.
        if (dir == null || !new File(dir).isDirectory()) {
            System.out.println("Run it on a folder of pictures, videos and music:\n"
                    + "  mvn -B -ntp test -Dtest=GalleryExample -Dgallery.dir=/some/folder [-Dgallery.path=/some/folder/DCIM]");
            return;
        }
        // An empty filter matches every path; ListingRulesTest checks that null and an empty
        // string both count every file.
        String path = System.getProperty("gallery.path", "");
        // Every log line is also printed, the bridge's Unity messages included, and that is how
        // its answers reach the console.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // Registering returns the provider instance, so scan is called on it directly. scan adds a
        // row for the folder itself and for everything under it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).scan(new File(dir));

        // info[0] joins the model, brand and device with "&sep.;", as DeviceInfoTest shows; only
        // that first entry is printed.
        String[] info = AndroidGalleryBridge.getDeciceInfo();
        System.out.println("device: " + info[0] + ", version " + AndroidGalleryBridge.getVersion()
                + ", code " + AndroidGalleryBridge.getVersionCode(AndroidGalleryBridge.getApplicationContext()));

        // Media types 1 and 3 of MediaStore.Files.FileColumns: images and videos.
        int[] types = {MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO};
        String[] mimetypes = {"image/jpeg"};
        // Each job is called as a pair: the count first, then the page at offset 0 with at most 50
        // records. These answers are only logged, not read here.
        AndroidGalleryBridge.getFilesMaxCount(VOLUME, path, types);
        AndroidGalleryBridge.getFiles(VOLUME, path, types, PROJECTION, SORT, 0, 50);
        AndroidGalleryBridge.getFilesMaxCount(VOLUME, path, types, mimetypes);
        AndroidGalleryBridge.getFiles(VOLUME, path, types, mimetypes, PROJECTION, SORT, 0, 50);

        AndroidGalleryBridge.getImageAndVideoFilesMaxCount(VOLUME, path);
        AndroidGalleryBridge.getImageAndVideoFiles(VOLUME, path, PROJECTION, SORT, 0, 50);
        // Read right after its call. last returns the newest MediaNativeCallback message, and the
        // image, video, audio, playlist, other and folder pages that follow replace it. This page
        // of images and videos drives the loop below.
        List<Map<String, String>> media = records(last("MediaNativeCallback"));
        AndroidGalleryBridge.getImageFilesMaxCount(VOLUME, path);
        AndroidGalleryBridge.getImageFiles(VOLUME, path, PROJECTION, SORT, 0, 50);
        AndroidGalleryBridge.getVideoFilesMaxCount(VOLUME, path);
        AndroidGalleryBridge.getVideoFiles(VOLUME, path, PROJECTION, SORT, 0, 50);
        AndroidGalleryBridge.getAudioFilesMaxCount(VOLUME, path);
        AndroidGalleryBridge.getAudioFiles(VOLUME, path, PROJECTION, SORT, 0, 50);
        AndroidGalleryBridge.getPlaylistFilesMaxCount(VOLUME, path);
        AndroidGalleryBridge.getPlaylistFiles(VOLUME, path, PROJECTION, SORT, 0, 50);
        AndroidGalleryBridge.getOtherFilesMaxCount(VOLUME, path);
        AndroidGalleryBridge.getOtherFiles(VOLUME, path, PROJECTION, SORT, 0, 50);

        AndroidGalleryBridge.getAllFoldersMaxCount(VOLUME, path);
        // The folder query passes " DISTINCT parent" as its only projection column, as the tests
        // do too.
        AndroidGalleryBridge.getAllFolders(VOLUME, path, new String[]{" DISTINCT parent"}, SORT, 0, 50);

        // Three parallel arrays for the batched thumbnail call. Position i is the record's index
        // on the page, so each answer can be matched to its record.
        int count = media.size();
        int[] positions = new int[count];
        int[] ids = new int[count];
        int[] mediaTypes = new int[count];
        for (int i = 0; i < count; i++) {
            Map<String, String> record = media.get(i);
            positions[i] = i;
            // _id and media_type arrive as plain numbers. _data, like the other text columns,
            // arrives Base64-encoded and has to go through decode.
            ids[i] = Integer.parseInt(record.get("_id"));
            mediaTypes[i] = Integer.parseInt(record.get("media_type"));
            String file = decode(record.get("_data"));
            int rotation = AndroidGalleryBridge.getFileRotation(VOLUME, ids[i], file, mediaTypes[i]);
            // The thumbnail's pixels at four bytes each; ThumbnailAndRotationTest expects 64 * 48
            // * 4 = 12288 bytes for a 64x48 image. null is printed as none.
            byte[] pixels = AndroidGalleryBridge.getThumbnail(ids[i], mediaTypes[i], MediaStore.Images.Thumbnails.MINI_KIND);
            System.out.println(file + ": rotation " + rotation + ", thumbnail " + (pixels == null ? "none" : pixels.length + " bytes"));
        }
        // The batched call answers on ThumbNativeCallback off this thread, so its result is
        // awaited rather than read at once.
        AndroidGalleryBridge.getThumbnailPath(positions, ids, mediaTypes, MediaStore.Images.Thumbnails.MINI_KIND);
        for (Map<String, String> record : records(await("ThumbNativeCallback"))) {
            // A record without _data means no thumbnail file was found for that id. Such records
            // hold only position and _id.
            System.out.println("thumbnail of " + record.get("_id") + ": "
                    + (record.containsKey("_data") ? decode(record.get("_data")) + " " + record.get("width") + "x" + record.get("height") : "none"));
        }
    }

    /** The messages the bridge sent to the game through the named callback, oldest first. */
    public static List<String> messages(String method) {
        List<String> messages = new ArrayList<>();
        // The bridge's messages show up as log lines under the tag "Unity", in the form
        // "AndroidGalleryManager.<callback>: <payload>"; only the payload is kept.
        String prefix = "AndroidGalleryManager." + method + ": ";
        // ShadowLog keeps every line logged during the test, so the messages of earlier calls stay
        // in this list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
        }
        return messages;
    }

    public static String last(String method) {
        List<String> messages = messages(method);
        // null when the callback never answered. Callers pass that on to records, which then
        // throws.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Waits up to ten seconds for a message through the named callback, and returns the last. */
    public static String await(String method) throws InterruptedException {
        // 200 polls of 50 ms make the ten seconds. Any message on that callback ends the wait, so
        // an answer left by an earlier call to the same callback is returned at once.
        for (int i = 0; i < 200 && last(method) == null; i++) Thread.sleep(50);
        return last(method);
    }

    /** Splits a message into records of name and value: records by "&arr.;", pairs by "&sep.;". */
    public static List<Map<String, String>> records(String message) {
        List<Map<String, String>> records = new ArrayList<>();
        // An empty message, which the bridge sends for an empty page, gives no records. A null
        // message throws NullPointerException here.
        if (message.isEmpty()) return records;
        // split takes a regular expression, so the dots are escaped. Trailing empty pieces are
        // dropped.
        for (String record : message.split("&arr\\.;")) {
            // LinkedHashMap keeps the columns in message order, and the tests compare that order.
            Map<String, String> pairs = new LinkedHashMap<>();
            for (String pair : record.split("&sep\\.;")) {
                // The limit of 2 keeps whole a value that itself contains "&div.;". A pair without
                // the separator gives a one-element array, and the next line throws
                // ArrayIndexOutOfBoundsException. For example, "_id&div.;5&sep.;media_type&div.;1"
                // gives {_id=5, media_type=1}.
                String[] nameAndValue = pair.split("&div\\.;", 2);
                pairs.put(nameAndValue[0], nameAndValue[1]);
            }
            records.add(pairs);
        }
        return records;
    }

    public static String decode(String base64) {
        // Decoding with Base64.DEFAULT skips the line break that ends each encoded value, and the
        // bytes are then read as UTF-8.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
