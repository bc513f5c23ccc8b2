package com.misatro.mitun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;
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

    static void startServer() { StubServer.start(); }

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

    /** Steps of the device: location:LAT,LNG[,CITY] and picture:TEXT. */
    static boolean perform(Activity a, String verb, String arg) {
        switch (verb) {
            case "location": {
                String[] p = arg.split(",");
                setLocation(Double.parseDouble(p[0]), Double.parseDouble(p[1]), p.length > 2 ? p[2] : null);
                return true;
            }
            case "picture": pictureText = arg.isEmpty() ? null : arg; return true;
            default: return false;
        }
    }

    /** Puts the device at a place, as its GPS would, with the city its geocoder names. */
    static void setLocation(double lat, double lng, String city) {
        Context ctx = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (city != null) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            address.setLatitude(lat);
            address.setLongitude(lng);
            shadowOf(new Geocoder(ctx)).setFromLocation(Collections.singletonList(address));
        }
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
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
        if (data != null) shadowOf(from).receiveResult(in, Activity.RESULT_OK, data);
        return true;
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
