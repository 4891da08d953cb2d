package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * SetRingtoneService through its intent, and the screens' row-menu entries that start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetRingtoneTest {
    /**
     * The service's extra keys and broadcast actions all begin with this prefix.
     */
    private static final String SERVICE = "com.telbevik.jordansandhusongs.SetRingtoneService.";

    private Application app;
    private MediaProvider media;

    /** The media store: each inserted row and the bytes written to it (row id = index + 1). */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes made by the caller do not alter the row.
            rows.add(new ContentValues(values));
            files.add(new ByteArrayOutputStream());
            // The id is the row count after the add, so the first row is id 1 and sits at index 0.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // Registers the buffer for this URI, so an output stream opened on the row writes into
            // files at the same index.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(rows.size() - 1));
            return row;
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges the new values into the row named by the URI's id. assertStored expects
            // IS_PENDING to be 0 at the end, so a later update must land here.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under MediaStore.AUTHORITY, so the service's media store calls
        // reach it.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private void runService(AudioItem item, String folder, int type) {
        runService(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    private static void runService(Intent intent) {
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Runs every looper, including the service's worker, so its result is broadcast before the
        // test reads it.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Every result must carry the default category. Only the part after SERVICE is returned,
        // such as RINGTONE_SET or ERROR.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction().substring(SERVICE.length());
    }

    /** The stored sound: its media row must carry the type's flag and folder, its bytes the track's. */
    private void assertStored(int type, String folder, byte[] bytes) throws IOException {
        assertEquals("RINGTONE_SET", lastBroadcast());
        // The id in the default URI for this type locates the row and its bytes. For example, id 1
        // gives index 0.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        int index = (int) ContentUris.parseId(uri) - 1;
        ContentValues row = media.rows.get(index);
        assertEquals(folder + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The row must end with IS_PENDING at 0.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(bytes, media.files.get(index).toByteArray());
    }

    @Test
    public void fileAndUrlTracksAreStoredAndSetAsDefaults() throws Exception {
        byte[] bell = "bell bytes".getBytes("UTF-8");
        File file = new File(app.getFilesDir(), "bell.mp3");
        Files.write(file.toPath(), bell);
        // The folder "x" is passed, yet the row is stored under "Alarms", so the stored folder
        // follows the sound type.
        runService(new AudioItem("Bell", "", file.getAbsolutePath(), ItemType.FILE), "x", RingtoneManager.TYPE_ALARM);
        assertStored(RingtoneManager.TYPE_ALARM, "Alarms", bell);
        // The display name is the file's name.
        assertEquals("bell.mp3", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        StandInServer.start(8765);
        String url = "http://localhost:8765/web_tone.mp3";
        // The expected bytes are fetched from the server directly, before the service downloads
        // the same URL.
        byte[] tone = readAll(new URL(url).openStream());
        runService(new AudioItem("Tone", "", url, ItemType.URL), null, RingtoneManager.TYPE_RINGTONE);
        assertStored(RingtoneManager.TYPE_RINGTONE, "Ringtones", tone);
    }

    @Test
    public void missingAssetAndBadTypeBroadcastErrorAndSetNothing() throws Exception {
        // An asset missing from its folder gives ERROR. Type 3 below is the bad type and also
        // gives ERROR.
        runService(new AudioItem("Gone", "", "missing.mp3", ItemType.ASSET), "Audio307701", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("ERROR", lastBroadcast());
        File file = new File(app.getFilesDir(), "chime.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        runService(new AudioItem("Chime", "", file.getAbsolutePath(), ItemType.FILE), null, 3);
        assertEquals("ERROR", lastBroadcast());
        // Neither failure set a default or inserted a media row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    // The screens, run by AppHost with the stand-in server up (Audio307701's list expands from it).

    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio307701.class, Audio307704.class};
    private AppHost host;

    /**
     * Storage is marked mounted and a fresh AppHost is kept in host, because pick and clickOk run
     * it after each step.
     */
    private Activity startScreen(Class<? extends Activity> type) throws Exception {
        StandInServer.start(8765);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    /**
     * Returns the first row of this type. The test assumes such a row exists.
     */
    private static int row(Activity screen, ItemType type) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int row = 0;
        while (adapter.getItem(row).trackType != type) row++;
        return row;
    }

    /** The menu of the first row of that type, as the screen builds it. */
    private static ContextMenu rowMenu(Activity screen, ItemType type) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list.findViewHolderForAdapterPosition(row(screen, type)).itemView.createContextMenu(menu);
        return menu;
    }

    /** The user picks the row menu's entry of that group: 1 ringtone, 2 notification, 3 alarm. */
    private void pick(Activity screen, ItemType type, int group) throws Exception {
        ContextMenu menu = rowMenu(screen, type);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) entry = menu.getItem(i);
        screen.onContextItemSelected(entry);
        host.run();
    }

    private byte[] firstAssetBytes(Activity screen) throws IOException {
        // The asset path is built from the screen's class name. For Audio307701, substring(5)
        // gives 307701, so the path is Audio307701/playlist_790707_702461_307701/ followed by the
        // item's uri.
        String name = screen.getClass().getSimpleName();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
                .getItem(row(screen, ItemType.ASSET));
        return readAll(app.getAssets().open(name + "/playlist_790707_702461_" + name.substring(5) + "/" + item.uri));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private void clickOk() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void setCanWriteSettings(boolean granted) {
        // Allows or blocks the write-settings app-op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachRowMenuEntrySetsThatDefaultSoundWithPermissionsGranted() throws Exception {
        // With storage already granted, no prompt appears. Each of the three entries stores the
        // first asset under its own type and folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = startScreen(type);
            byte[] tone = firstAssetBytes(screen);
            pick(screen, ItemType.ASSET, 1);
            assertStored(RingtoneManager.TYPE_RINGTONE, "Ringtones", tone);
            pick(screen, ItemType.ASSET, 2);
            assertStored(RingtoneManager.TYPE_NOTIFICATION, "Notifications", tone);
            pick(screen, ItemType.ASSET, 3);
            assertStored(RingtoneManager.TYPE_ALARM, "Alarms", tone);
        }
    }

    @Test
    public void writeSettingsScreenAndStorageRationaleLeadOnToTheSound() throws Exception {
        // With the rationale flag set, the order is: entry, dialog OK, write-settings screen,
        // result OK, a second dialog OK, storage request, grant. Only then is the sound stored.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        for (Class<? extends Activity> type : SCREENS) {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            setCanWriteSettings(false);
            Activity screen = startScreen(type);
            pick(screen, ItemType.ASSET, 2);
            clickOk();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The grant is set before the result arrives, so the screen moves on to the storage
            // step.
            setCanWriteSettings(true);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            clickOk();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            host.run();
            assertStored(RingtoneManager.TYPE_NOTIFICATION, "Notifications", firstAssetBytes(screen));
        }
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            setCanWriteSettings(true);
            Activity screen = startScreen(type);
            // Storage refused in the system prompt.
            pick(screen, ItemType.ASSET, 3);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            host.run();
            // Back from the write-settings screen without the grant.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            setCanWriteSettings(false);
            pick(screen, ItemType.ASSET, 3);
            clickOk();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
            host.run();
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void liveStreamRingtoneWithoutPhoneAndMissingStorageAreRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            // A GSM phone is set so the ringtone entry exists. A live stream chosen as a
            // notification sound is refused with a toast.
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            Activity screen = startScreen(type);
            pick(screen, ItemType.LIVE_STREAM, 2);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Without a phone the row menu offers no ringtone entry.
            shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            ContextMenu menu = rowMenu(screen, ItemType.ASSET);
            for (int i = 0; i < menu.size(); i++)
                assertNotEquals(1, menu.getItem(i).getGroupId());
            // With storage removed, the alarm entry is refused with a toast, and no row is ever
            // inserted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            pick(screen, ItemType.ASSET, 3);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
        assertTrue(media.rows.isEmpty());
    }
}
