package com.sm3.utba.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.drawable.MultiDrawable;
import app.font.FontIconCodec;
import app.helper.AppHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sm3.utba.MDApplication;
import com.sm3.utba.anycall.R;

import java.util.ArrayList;
import java.util.List;

public class ShowCustomItemLocation extends FragmentActivity
        implements OnMapReadyCallback
{
    /**
     * Rows copied from the intent extras, one per item. It is null when the intent had no extras,
     * and a single row is null when its extra key is missing.
     */
    private String[][] itemData;
    /**
     * Collects every coordinate that loadItems adds. It stays null until loadItems runs with at
     * least one row, and the camera callback in setupMap builds its bounds from it.
     */
    private LatLngBounds.Builder boundsBuilder;

    private int defaultIconRes;
    /**
     * Base padding in pixels from Padding_10; setupMap's camera callback multiplies it to get the
     * real camera padding.
     */
    private int padding;
    /**
     * Width and height in pixels of every pin image. It is used to scale loaded bitmaps and to
     * size the drawables and the single-pin ImageView.
     */
    private int pinIconSize;

    private AppHelper fileController;
    /**
     * True when more than one row was passed. Only then do the map listeners toggle
     * phoneCallLabel, and initViews starts the label hidden.
     */
    private boolean hasMultipleItems;

    private b.b.c.a.f.c_2<MapItem> clusterManager;
    private GoogleMap map;

    private TextView phoneCallLabel;

    /**
     * These start with the values from the intent. loadItems replaces them with the first row's
     * coordinates only when both are still exactly 0.
     */
    private double centerLat, centerLng;

    /**
     * Parses each row's coordinates, adds them to a fresh boundsBuilder and hands a MapItem for
     * the row to clusterManager.f. clusterManager must already exist, which setupMap ensures by
     * creating it before calling this.
     */
    private void loadItems()
    {
        int itemCount = itemData != null ? itemData.length : 0;
        // With no extras or zero rows it returns before boundsBuilder is created.
        if (itemCount < 1)
            return;

        String[] item;
        String lat, lng;
        double latDouble, lngDouble;
        MapItem mapItem;

        boundsBuilder = new LatLngBounds.Builder();
        LatLng bounds;

        for (String[] rawData : itemData)
        {
            item = rawData;
            // Rows shorter than five entries are skipped, since indexes 2 to 4 are read below and
            // by MapItem.
            if (item != null && item.length < 5) continue;

            lat = item[2];
            lng = item[3];
            // A null or blank coordinate becomes 0, while other non-numeric text makes parseDouble
            // throw NumberFormatException; for example "3.15" gives 3.15 and "" gives 0.
            latDouble = lat != null && lat.trim().length() > 0 ? Double.parseDouble(lat) : 0;
            lngDouble = lng != null && lng.trim().length() > 0 ? Double.parseDouble(lng) : 0;

            // Example: the intent gives 0,0 and the first row is 3.1,101.7, so the center becomes
            // 3.1,101.7 and later rows leave it alone.
            if (centerLat == 0 && centerLng == 0)
            {
                centerLat = latDouble;
                centerLng = lngDouble;
            }

            mapItem = new MapItem(item);

            bounds = new LatLng(latDouble, lngDouble);
            boundsBuilder.include(bounds);

            clusterManager.f(mapItem);
        }
    }

    /**
     * Must run after setContentView, because it looks up the map fragment and the label in
     * show_map_view. It must also run after readIntentExtras, because it uses itemData to set
     * hasMultipleItems.
     */
    private void initViews()
    {
        fileController = MDApplication.getDatabaseFor(this);

        SupportMapFragment mapFragment =(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ShowMapViewMapFrag);
        // The map arrives later in onMapReady, so nothing here touches the map itself.
        mapFragment.getMapAsync(this);

        Resources res = getResources();
        padding = (int)res.getDimension(R.dimen.Padding_10);
        pinIconSize = (int)res.getDimension(R.dimen.mapPinIconSize);

        phoneCallLabel = (TextView)findViewById(R.id.ShowMapViewLblPhCall);
        phoneCallLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A single row keeps the label visible. Two or more rows hide it until the listeners in
        // setupMap show it again.
        if (itemData != null && itemData.length > 1)
        {
            hasMultipleItems = true;
            phoneCallLabel.setVisibility(View.GONE);
        }

        fileController.isNetworkConnected();
    }

    /**
     * Fills centerLat, centerLng, defaultIconRes and itemData from the extras, taking each key
     * from string resources. Without extras every field keeps its default and itemData stays null.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null)
        {
            String intentExtraPrefix;

            Resources res = getResources();

            bundle.getBoolean(res.getString(R.string.intentExtraIsUseSingleIcon));

            centerLat = bundle.getDouble(res.getString(R.string.intentExtraCurLat));
            centerLng = bundle.getDouble(res.getString(R.string.intentExtraCurLng));

            defaultIconRes = bundle.getInt(res.getString(R.string.intentExtraDefaultMapIcon));

            int itemCount = bundle.getInt(res.getString(R.string.intentExtraItemCount));
            itemData = new String[itemCount][];

            intentExtraPrefix = res.getString(R.string.intentExtraItemPrefix);

            // Rows are stored under the prefix followed by their index, so a count of 3 reads
            // prefix+"0", prefix+"1" and prefix+"2".
            for (int i = 0; i < itemCount; i++)
                itemData[i] = bundle.getStringArray(intentExtraPrefix + i);
        }
    }

    /**
     * Runs once the map exists. clusterManager is built first because ClusterRenderer's
     * constructor and loadItems both use it.
     */
    private void setupMap()
    {
        clusterManager = new b.b.c.a.f.c_2<>(this, map);
        clusterManager.n(new ClusterRenderer());

        map.k(clusterManager);
        map.o(clusterManager);
        map.l(clusterManager);

        map.setInfoWindowAdapter(new CustomInfoAdapter(this));

        clusterManager
                .l(new b.b.c.a.f.c_2.e_2<MapItem>()
                {
                    @Override
                    public boolean a(MapItem item)
                    {
                        // The callback passed to l shows the label again when there are several
                        // rows, and returns false.
                        if (hasMultipleItems)
                            phoneCallLabel.setVisibility(View.VISIBLE);

                        return false;
                    }
                });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // Tapping anywhere on the map hides the label again when there are several rows.
                if (hasMultipleItems)
                    phoneCallLabel.setVisibility(View.GONE);
            }
        });

        map.n(new GoogleMap.e_2()
        {
            @Override
            public void q()
            {
                // The callback passed to n sizes the camera padding from screen height and row
                // count. It then passes map.g a bounds update that covers every point loadItems
                // included.
                int itemCount = itemData.length;

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // add extra padding on left & right, top & bottom, so all markers fit in the screen
                int maxMarkerPerRow = metrics.heightPixels / metrics.densityDpi;
                // maxMarkerPerRow is the screen height in inches, rounded up: 1920 px at 480 dpi
                // gives 4, and 2000 px gives 5.
                if (metrics.heightPixels % metrics.densityDpi > 0)
                    maxMarkerPerRow++;

                // More than 10 rows multiply the base padding by rows divided by maxMarkerPerRow;
                // otherwise by rows plus maxMarkerPerRow. With maxMarkerPerRow 4, 12 rows give
                // padding times 3, and 3 rows give padding times 7.
                int padding = ShowCustomItemLocation.this.padding * (itemCount > 10 ? itemCount / maxMarkerPerRow : itemCount + maxMarkerPerRow);

                map.g(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
            }
        });

        clusterManager
                .k(new b.b.c.a.f.c_2.c_3<MapItem>()
                {
                    @Override
                    public boolean a(b.b.c.a.f.a_2<MapItem> cluster)
                    {
                        // The callback passed to k returns true for every argument.
                        return true;
                    }
                });

        clusterManager
                .m(new b.b.c.a.f.c_2.f_2<MapItem>()
                {
                    @Override
                    public void a(MapItem item)
                    {
                    }
                });

        // Rows are added to clusterManager before clusterManager.g is called.
        loadItems();
        clusterManager.g();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // readIntentExtras comes first so itemData is ready when initViews chooses the label's
        // visibility.
        readIntentExtras();

        // requestWindowFeature has to come before setContentView, because Android throws when a
        // window feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_map_view);

        initViews();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        setupMap();
    }

    /**
     * Wraps one row for clusterManager. The position is parsed once at construction, while the pin
     * image and snippet are read from the row when asked for.
     */
    private class MapItem implements b.b.c.a.f.b_2
    {
        private LatLng position;
        private String[] rawData;

        public MapItem(String[] rawData)
        {
            this.rawData = rawData;

            String lat = rawData[2], lng = rawData[3];
            // Uses the same blank-to-0 parsing as loadItems, so the pin sits at the same point
            // that was added to the bounds.
            double latDouble = lat != null && lat.trim().length() > 0 ? Double.parseDouble(lat) : 0,
                    lngDouble = lng != null && lng.trim().length() > 0 ? Double.parseDouble(lng) : 0;

            position = new LatLng(latDouble, lngDouble);
        }

        @Override
        public String a()
        {
            return null;
        }
        @Override
        public String getTitle()
        {
            return null;
        }

        @Override
        public LatLng j()
        {
            return position;
        }

        private Bitmap getBitmap()
        {
            String fileName = rawData[4];
            // Loads the file named at index 4 through fileController, scaled to a pinIconSize
            // square. Callers treat a null result as missing and fall back to defaultIconRes.
            return fileController.loadBitmapFromFile(fileName, new int[]{ pinIconSize, pinIconSize });
        }

        private String getSnippet()
        {
            return rawData[1];
        }
    }

    private class ClusterRenderer extends b.b.c.a.f.e.b_2<MapItem>
    {
        private ImageView multiIconImage;
        private ImageView singleIconImage;

        private com.google.maps.android.ui.IconGenerator multiIconGenerator, singleIconGenerator;

        public ClusterRenderer()
        {
            super(ShowCustomItemLocation.this, map, clusterManager);

            // icon generator for clusters
            View multiView = getLayoutInflater().inflate(R.layout.custom_multi_icon, null);
            // The multi-icon generator renders custom_multi_icon with its ImageView, and the
            // single one renders a bare ImageView fixed at pinIconSize square. Both are reused for
            // every icon they make.
            multiIconGenerator = new com.google.maps.android.ui.IconGenerator(ShowCustomItemLocation.this);
            multiIconGenerator.setContentView(multiView);
            multiIconImage = (ImageView) multiView.findViewById(R.id.CustomMultiIconImgV);
            TextView mText = (TextView) multiView.findViewById(R.id.text);

            // icon generator for single items
            singleIconImage = new ImageView(getApplicationContext());
            singleIconImage.setLayoutParams(new ViewGroup.LayoutParams(ShowCustomItemLocation.this.pinIconSize, ShowCustomItemLocation.this.pinIconSize));
            singleIconGenerator = new com.google.maps.android.ui.IconGenerator(ShowCustomItemLocation.this);
            singleIconGenerator.setContentView(singleIconImage);
        }

        @Override
        protected void I(b.b.c.a.f.a_2<MapItem> cluster, MarkerOptions markerOptions)
        {
            // draw multiple pins here
            List<Drawable> markerItems = new ArrayList<Drawable>(Math.min(4, cluster.c()));
            int width = ShowCustomItemLocation.this.pinIconSize,
                    height = ShowCustomItemLocation.this.pinIconSize;

            for (MapItem p : cluster.b())
            {
                // Stops after four drawables: with cluster.c() of 9, four images are drawn and the
                // text still reads "9".
                if (markerItems.size() == 4) break;

                Drawable drawable;
                Bitmap bitmap = p.getBitmap();

                if (bitmap == null)
                    drawable = getResources().getDrawable(defaultIconRes);
                else drawable = new BitmapDrawable(getResources(), bitmap);

                if (drawable == null) continue;

                // size the marker, otherwise, image wont show
                drawable.setBounds(0, 0, width, height);
                markerItems.add(drawable);
            }

            // MultiDrawable combines the collected drawables at pinIconSize square, and makeIcon
            // renders the layout with cluster.c() as its text.
            MultiDrawable multiDrawable = new MultiDrawable(markerItems);
            multiDrawable.setBounds(0, 0, width, height);

            multiIconImage.setImageDrawable(multiDrawable);

            Bitmap icon = multiIconGenerator.makeIcon(String.valueOf(cluster.c()));

            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected boolean L(b.b.c.a.f.a_2<MapItem> cluster)
        {
            // Only arguments whose c() exceeds 1 return true; a c() of 1 returns false.
            return cluster.c() > 1;
        }

        @Override
        protected void H(MapItem u, MarkerOptions markerOptions)
        {
            // draw single pin here
            Bitmap bitmap = u.getBitmap();
            // The shared singleIconImage is refilled before every makeIcon call, so each marker
            // gets its own image.
            if (bitmap == null)
                singleIconImage.setImageResource(defaultIconRes);
            else singleIconImage.setImageBitmap(bitmap);

            Bitmap icon = singleIconGenerator.makeIcon();
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
            // The row's index 1 text is passed to markerOptions.Q.
            markerOptions.Q(u.getSnippet());
        }
    }

    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter
    {
        private View customView;

        /**
         * The context argument is ignored; inflation goes through the enclosing activity.
         */
        public CustomInfoAdapter(Context context)
        {
        }

        @Override
        public View a(Marker marker)
        {
            return null;
        }

        @Override
        public View d(Marker marker)
        {
            // The view is inflated on first use and reused for every later marker, with only its
            // label text replaced on each call.
            if (customView == null)
            {
                customView = getLayoutInflater().inflate(R.layout.custom_menu_item, null);

                TextView textView = (TextView)customView.findViewById(R.id.CustomMenItemLbl);
                // The width override happens once, when the view is inflated.
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            TextView titleLbl = (TextView)customView.findViewById(R.id.CustomMenItemLbl);
            String str = marker.b();
            // Text from marker.b() goes through FontIconCodec.shiftCharsUp before it is shown.
            str = FontIconCodec.shiftCharsUp(str);
            titleLbl.setText(str);
            return customView;
        }
    }
}
