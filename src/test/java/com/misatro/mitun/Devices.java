package com.misatro.mitun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import stubserver.StubServer;

/**
 * The device around the app in runs and tests: the stand-in server, the location, and the device's own
 * apps (camera, gallery, crop; dialer, SMS and browser only print what they were asked).
 */
public final class Devices {
    /** What the camera or gallery hands over next: a QR code of this text, or a plain picture when null. */
    static String pictureText;

    private Devices() { }

    /** The device app an intent of the app opened last (dialer, contacts, SMS...). */
    public static Intent asked;

    static void startServer() {
        StubServer.start();
        // an accelerometer, and a speaker that plays every sound for half a second
        shadowOf((android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null) {
            Phonebook book = org.robolectric.Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, book);
        }
        org.robolectric.Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static Thread clock;

    /**
     * While on, the clock moves on by itself as on a device: a screen that comes or goes runs the main looper until
     * nothing is due, and a scroll under way (it posts itself again at once) then ends instead of running forever.
     * Returns whether it was on already.
     */
    static boolean clock(boolean on) throws InterruptedException {
        boolean was = clock != null;
        if (on && clock == null) {
            clock = new Thread(() -> {
                try {
                    for (;;) { Thread.sleep(8); ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS); }
                } catch (InterruptedException stop) { }
            });
            clock.setDaemon(true);
            clock.start();
        } else if (!on && clock != null) {
            clock.interrupt();
            clock.join();
            clock = null;
        }
        return was;
    }

    /**
     * Lets time pass in frames of 16 ms: the main looper runs what is due (at most 500 tasks a frame, since some
     * animations post themselves again at once), and the threads that talk to the server get their turn.
     */
    static void waitMs(long ms) throws InterruptedException {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        for (long t = 0; t <= ms; t += 16) {
            for (int n = 0; n < 500 && !looper.isIdle(); n++) looper.runOneTask();
            if (t == ms) break;
            ShadowSystemClock.advanceBy(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
            Thread.sleep(8);
        }
    }

    /** Steps of the device: location:LAT,LNG[,CITY], picture:TEXT, shake and contact:NAME=PHONE. */
    static boolean perform(Activity a, String verb, String arg) {
        switch (verb) {
            case "location": {
                String[] p = arg.split(",");
                setLocation(Double.parseDouble(p[0]), Double.parseDouble(p[1]), p.length > 2 ? p[2] : null);
                return true;
            }
            case "picture": pictureText = arg.isEmpty() ? null : arg; return true;
            case "shake": {   // the accelerometer feels a shake
                android.hardware.SensorManager sm = (android.hardware.SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                        .setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{20f, 3f, 9.8f}).build());
                return true;
            }
            case "contact": {   // in the contacts app: save NAME=PHONE (as the contact it was asked to edit, if so) and go back
                String[] kv = arg.split("=", 2);
                ContentValues v = new ContentValues();
                v.put(Phone.DISPLAY_NAME, kv[0]);
                v.put(Phone.SORT_KEY_PRIMARY, kv[0]);
                v.put(Phone.NUMBER, kv[1]);
                if (asked != null && Intent.ACTION_EDIT.equals(asked.getAction())) {
                    a.getContentResolver().update(Phone.CONTENT_URI, v, Phone.CONTACT_ID + "=?", new String[]{asked.getData().getLastPathSegment()});
                } else {
                    a.getContentResolver().insert(Phone.CONTENT_URI, v);
                }
                try { shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null); } catch (RuntimeException notForResult) { }
                asked = null;
                return true;
            }
            default: return false;
        }
    }

    /** Puts the device at a place, as its GPS would, with the city its geocoder names. */
    static void setLocation(double lat, double lng, String city) {
        Context ctx = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        if (city != null) {   // the city the location service names for this place
            android.os.Bundle extras = new android.os.Bundle();
            extras.putString("city", city);
            l.setExtras(extras);
        }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /**
     * An intent for the device's own apps: the camera, gallery and crop answer with the picture; anything
     * else that no screen of the app takes is printed and left. Returns false for the app's own screens.
     */
    static boolean answer(Activity from, Intent in) throws Exception {
        if (in.getComponent() != null && in.getComponent().getPackageName().equals(from.getPackageName())) return false;
        String action = String.valueOf(in.getAction());
        Intent data = null;
        if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals("com.android.camera.action.CROP")
                || (action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_GET_CONTENT)) && String.valueOf(in.getType()).startsWith("image")) {
            data = new Intent();
            Bitmap picture = picture();
            Uri out = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File file = out != null ? new File(out.getPath()) : new File(from.getCacheDir(), "picture" + System.nanoTime() + ".jpg");
            file.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.JPEG, 95, fos); }
            data.setData(Uri.fromFile(file));
            data.putExtra("data", picture);
        } else if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(in, 0) != null) {
            return false;
        }
        System.out.println("DEVICE " + in);
        asked = in;
        if (data != null) shadowOf(from).receiveResult(in, Activity.RESULT_OK, data);
        return true;
    }

    /** The device's contacts and call log (Robolectric has neither): a table each, answering the app's queries. */
    public static class Phonebook extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data(contact_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT, data1 TEXT)");
            db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER DEFAULT 0, new INTEGER)");
            return true;
        }

        private static String table(Uri uri) { return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "data"; }

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) { return db.query(table(uri), cols, sel, args, null, null, order); }
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v)); }
        @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return db.update(table(uri), v, sel, args); }
        @Override public int delete(Uri uri, String sel, String[] args) { return db.delete(table(uri), sel, args); }
        @Override public String getType(Uri uri) { return null; }
    }

    /** The device's media store, as far as Android asks it when the app hands the camera a file to write to: the file stays the place. */
    public static class Media extends ContentProvider {
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle in) {
            android.os.Bundle out = new android.os.Bundle();   // scan_file: arg is the file's path
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** The camera's picture: a QR code of pictureText on white, or a plain blue picture. */
    static Bitmap picture() throws Exception {
        int size = 300;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (pictureText == null) {
            bmp.eraseColor(Color.rgb(60, 120, 200));
            return bmp;
        }
        BitMatrix m = new MultiFormatWriter().encode(pictureText, BarcodeFormat.QR_CODE, size, size);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return bmp;
    }
}
