/*
 * Tests ShowCustomItemLocation, which maps items passed as string arrays in its intent. A single
 * item becomes a pin that shows its name in an info window, and the call label is shown. Items
 * close together become one cluster marker that combines their pictures, while a far item keeps
 * its own pin at the pin size. The camera bounds cover all items and the call label is hidden.
 * setUp clears the helper that MDApplication caches. open builds the intent and then reads the
 * activity's private map field, so the tests can inspect markers, camera bounds and info windows
 * directly.
 */
package com.sm3.utba.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.font.FontIconCodec;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map of one or more items: pins or a cluster, the info window, the call label. */
@RunWith(RobolectricTestRunner.class)
public class ShowCustomItemLocationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShowCustomItemLocation activity;

    @Before
    public void setUp() throws Exception {
        // MDApplication keeps the first helper it builds; each test has a new app and database.
        Field cached = MDApplication.class.getDeclaredField("database");
        cached.setAccessible(true);
        // Setting the static field to null makes the next activity build a new helper for the
        // current test's application.
        cached.set(null, null);
    }

    /** Opens the map with the items as the detail screens pass them and lets it load. */
    private GoogleMap open(String[]... items) throws Exception {
        // The extras follow the shape the detail screens use: a default icon, an item count, and
        // one array per item under the prefix plus its index.
        Intent intent = new Intent(context, ShowCustomItemLocation.class)
                .putExtra(context.getString(R.string.intentExtraDefaultMapIcon), R.mipmap.ic_default_logo)
                .putExtra(context.getString(R.string.intentExtraItemCount), items.length);
        for (int i = 0; i < items.length; i++) intent.putExtra(context.getString(R.string.intentExtraItemPrefix) + i, items[i]);
        activity = Robolectric.buildActivity(ShowCustomItemLocation.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The map is read by reflection because the activity keeps it in a private field.
        Field map = ShowCustomItemLocation.class.getDeclaredField("map");
        map.setAccessible(true);
        return (GoogleMap) map.get(activity);
    }

    private int callLabel() {
        return activity.findViewById(R.id.ShowMapViewLblPhCall).getVisibility();
    }

    @Test
    public void oneItemIsAPinWhoseTapShowsItsName() throws Exception {
        GoogleMap map = open(new String[]{"1", "Tea shop", "16.84", "96.17", "/no/such/icon.png"});

        assertEquals(1, map.markers.size());
        Marker pin = map.markers.get(0);
        // The icon path does not exist, but the test still expects the pin to have a bitmap.
        assertNotNull(pin.icon.bitmap);
        // With one item, the camera bounds reach that item's latitude.
        assertEquals(16.84, map.camera.bounds.northeast.latitude, 0);
        // The call label is visible for a single item; the cluster test expects it hidden for
        // several.
        assertEquals(View.VISIBLE, callLabel());

        map.click(pin);
        // The expected label is the name passed through FontIconCodec.shiftCharsUp, not the raw
        // name.
        assertEquals(FontIconCodec.shiftCharsUp("Tea shop"), ((TextView) map.infoWindow.findViewById(R.id.CustomMenItemLbl)).getText().toString());
    }

    /** A one-colour picture file, as the detail screens pass an item's icon. */
    private static String picture(int color) throws Exception {
        File file = File.createTempFile("pin", ".png");
        file.deleteOnExit();
        // A 16-by-16 bitmap filled with one colour lets a single pixel identify which item's
        // picture was drawn.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Native graphics mode is needed so that compressed and decoded bitmaps hold real pixels for
     * getPixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoNearItemsAreOneClusterShowingTheirPicturesAFarOneItsOwnPinAtThePinSizeAllFramedWithoutTheCallLabel() throws Exception {
        GoogleMap map = open(new String[]{"1", "Tea shop", "16.8409", "96.1735", picture(Color.RED)},
                new String[]{"2", "Snack bar", "16.8412", "96.1740", picture(Color.BLUE)},
                new String[]{"3", "Mandalay branch", "21.9588", "96.0891", picture(Color.GREEN)});

        // The first two items are within about 0.0005 degrees of each other and merge into one
        // cluster marker. The third is about five degrees away and stays a separate pin.
        assertEquals(2, map.markers.size());
        Bitmap cluster = map.markers.get(0).icon.bitmap;
        // With a pin size of 40 px, quarter is 10, so red is sampled 10 px left of the cluster
        // centre and blue 10 px right.
        int quarter = (int) context.getResources().getDimension(R.dimen.mapPinIconSize) / 4;
        assertEquals(Color.RED, cluster.getPixel(cluster.getWidth() / 2 - quarter, cluster.getHeight() / 2));
        assertEquals(Color.BLUE, cluster.getPixel(cluster.getWidth() / 2 + quarter, cluster.getHeight() / 2));
        assertNull(map.markers.get(0).b());
        // The far pin shows its own picture at the pin size.
        Bitmap pin = map.markers.get(1).icon.bitmap;
        // The far pin is expected to be four quarters wide and high, which is the pin size when
        // that size divides by 4.
        assertEquals(quarter * 4, pin.getWidth());
        assertEquals(quarter * 4, pin.getHeight());
        assertEquals(Color.GREEN, pin.getPixel(quarter * 2, quarter * 2));
        // The bounds take the smallest latitude of all items, 16.8409, and the largest longitude,
        // 96.1740, which belongs to the second item because the far one lies west at 96.0891.
        assertEquals(16.8409, map.camera.bounds.southwest.latitude, 0);
        assertEquals(96.1740, map.camera.bounds.northeast.longitude, 0);
        assertEquals(View.GONE, callLabel());

        map.click(map.markers.get(0));
        // Tapping the cluster opens no info window and leaves the call label hidden. Tapping the
        // far pin then shows its own name.
        assertNull(map.infoWindow);
        assertEquals(View.GONE, callLabel());
        map.click(map.markers.get(1));
        assertEquals(FontIconCodec.shiftCharsUp("Mandalay branch"), ((TextView) map.infoWindow.findViewById(R.id.CustomMenItemLbl)).getText().toString());
    }
}
