/*
 * Shows the shops from the activity's data store as custom pin markers on a Google map, with a
 * horizontally paged banner strip underneath that stays in step with the pins. Once the map is
 * ready, initMap centres the camera on the activity's location. After each camera stop,
 * refreshVisibleShops filters allShops down to the visible bounds, and when that set changes or is
 * empty, reloadMarkers clears the map and starts MarkerLoadTask. The task downloads shop icons
 * with Basic authentication and composes shadowed pin bitmaps in the background, then adds the
 * markers and rebuilds the pager on the main thread. Selection lives in selectedIndex and
 * selectedShop: the selected pin is drawn at full size and the others at 80 percent, and either a
 * pager swipe or a marker tap moves it. The markerClicked and reloading flags keep the pager's
 * page-change callback from re-selecting during a tap or a reload.
 */
package jp.gartador.uesugishika.fragment.omise;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;
import jp.gartador.uesugishika.adapter.ShopBannerMapAdapter;
import jp.gartador.uesugishika.map.MapHelper;
import jp.gartador.uesugishika.common.fragment.BaseFragment;
import jp.gartador.uesugishika.common.method.BitmapScaler;
import jp.gartador.uesugishika.common.method.ViewPager;
import jp.gartador.uesugishika.storage.AppStorage;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;

public class OmiseSearchMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener {

    /**
     * Inflated once and reused. onCreateView detaches it from any old parent and returns it again,
     * and onDestroy nulls it so the next onCreateView inflates afresh.
     */
    RelativeLayout mainLayout;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    private MapView mapView;
    /**
     * Pin background image, scaled by activity.getScale(). Its width sets the size of the shop
     * image drawn inside each pin (88 percent) and of the placeholder image (80 percent).
     */
    private Bitmap pinBitmap;
    private ViewPager shopPager;
    private ShopBannerMapAdapter shopAdapter;
    private TextView notFoundText;
    /**
     * Set on the first list-button tap so the search command and loading dialog fire only once;
     * nothing in this class clears it.
     */
    public boolean searchAllRequested = false;

    /**
     * Shared helper that every added marker is registered with and that is reset after reloads and
     * marker taps.
     */
    private MapHelper mapHelper = MapHelper.getInstance();


    /**
     * Loop counter for showMarkers, kept as a field; it starts at -1 and is incremented before
     * each use.
     */
    int loopIndex = 0;

    /**
     * Placeholder used in pins for shops with an empty icon URL or a failed download, pre-sized to
     * a square 80 percent of the pin width.
     */
    Bitmap noImageBitmap;

    /**
     * Set when the user chooses to open the system location settings, so that onResume waits for a
     * fix and recentres the camera.
     */
    boolean openedLocationSettings = false;

    private GoogleMap googleMap;
    /**
     * Index into shopMarkers of the pin currently drawn at full size. reloadMarkers resets it to
     * 0, matching the first marker, which showMarkers draws at 100 percent.
     */
    private int selectedIndex = 0;
    /**
     * True after a marker tap, so the page change that tap causes only records the index instead
     * of resizing pins a second time; any touch on the pager clears it.
     */
    private boolean markerClicked = false;
    /**
     * True from reloadMarkers until the user next touches the pager; while set, page changes do
     * not resize pins.
     */
    private boolean reloading = false;
    /**
     * Every shop from activity.dataStore, copied in initMap; the source that refreshVisibleShops
     * filters.
     */
    private ArrayList<Shop> allShops = new ArrayList<>();
    /**
     * Shops whose coordinates fall inside the current map bounds; also the data list handed to the
     * pager adapter.
     */
    private ArrayList<Shop> visibleShops = new ArrayList<>();
    /**
     * Built by MarkerLoadTask in the same order as the visible-shop snapshot it was given, so an
     * index here lines up with a pager page.
     */
    private List<ShopMarker> shopMarkers = new ArrayList<>();
    /**
     * Map markers added in showMarkers, in shopMarkers order, so indexOf on a tapped marker gives
     * its pager position.
     */
    private List<com.google.android.gms.maps.model.Marker> mapMarkers = new ArrayList<>();
    /**
     * Downloaded shop images keyed by icon URL, kept across reloads. A download that throws stores
     * nothing, so the next reload tries that URL again.
     */
    private HashMap<String, Bitmap> shopImageCache = new HashMap<>();
    /**
     * Finished full-size pin bitmaps (pin, image and shadow) keyed by icon URL or "SHOP_NO_ICON".
     * Pins are scaled from these to 80 or 100 percent each time, so sizes never compound.
     */
    private HashMap<String, Bitmap> markerIconCache = new HashMap<>();
    /**
     * ShopMarker currently shown large. reloadMarkers nulls it, and onMarkerClick sets it.
     */
    private ShopMarker selectedShop = null;

    /**
     * Captures the hosting activity and its display metrics once; later methods use both without a
     * null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "OmiseSearchMapFragment";

        if (getActivity() != null){
            activity = (RootActivityImpl) getActivity();
            displayMetrics = this.getActivity().getResources().getDisplayMetrics();
        }
    }

    /**
     * Multiplies both dimensions by the activity's scale and skips the work when the scale is
     * exactly 1.0; for example, scale 1.5 turns a 40x40 icon into 60x60.
     */
    private Bitmap scaleForDensity(Bitmap b) {
        if (activity.getScale() != 1.0f) {
            float ratio = activity.getScale();
            b = BitmapScaler.scale(b
                    , b.getWidth() * ratio, b.getHeight() * ratio);
        }
        return b;
    }

    /**
     * size is a percentage; for example, 80 on a 100x120 bitmap gives 80x96, with fractions
     * truncated by the int casts.
     */
    private Bitmap scaleByPercent(Bitmap b, float size) {
        float ratio = size / 100;
        b = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * ratio),
                (int)(b.getHeight() *ratio), true);
        return b;
    }

    /**
     * Stretches to exactly width by height with separate x and y factors, so aspect ratio is not
     * kept; for example, 200x100 to 50x50 uses factors 0.25 and 0.5. The false argument turns off
     * bitmap filtering.
     */
    private Bitmap scaleToSize(Bitmap b, int width, int height) {
        int bWidth = b.getWidth();
        int bHeight = b.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float)width / bWidth, (float)height / bHeight);
        b =Bitmap.createBitmap(b, 0, 0, bWidth, bHeight, matrix, false);
        return b;
    }

    /**
     * Adds a draggable marker with the given icon and title to the map, then registers it with
     * mapHelper before returning it so the caller can keep it.
     */
    private Marker addShopMarker(LatLng point, Bitmap icon, String title) {
        MarkerOptions options = new MarkerOptions();
        options.draggable(true);
        options.position(point);
        options.title(title);

        options.icon(BitmapDescriptorFactory.fromBitmap(icon));
        Marker newMarker = googleMap.addMarker(options);
        mapHelper.registerMarker(newMarker, googleMap);

        return newMarker;
    }

    /**
     * Shrinks the previously selected pin back to 80 percent and enlarges the pin at position to
     * 100 percent, rebuilding both from markerIconCache via each marker's icon key. It does
     * nothing when there are no markers, and position must be a valid index into shopMarkers.
     */
    private void selectShop(int position) {
        if (shopMarkers.size() > 0) {
            if (selectedIndex != -1) {
                ShopMarker shopMarker = shopMarkers.get(selectedIndex);
                Bitmap b = scaleByPercent(markerIconCache.get(shopMarker.getIconKey()), 80);
                shopMarker.setIcon(b);
                Marker marker = shopMarker.getMarker();
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
                // Anchoring at bottom centre keeps the pin's tip on the shop location after the
                // icon size changes.
                marker.setAnchor(0.5f,1.0f);
                mapHelper.refreshMarker(marker);
            }

            selectedIndex = position;
            ShopMarker shopMarker = shopMarkers.get(position);
            Bitmap b = scaleByPercent(markerIconCache.get(shopMarker.getIconKey()), 100);
            shopMarker.setIcon(b);
            Marker marker = shopMarker.getMarker();
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
            mapHelper.refreshMarker(marker);
            selectedShop = shopMarker;
        }
    }

    /**
     * An empty shop code sends only the shop object to the not-registered detail command.
     * Otherwise REGISTER starts false and becomes true if any shop in the stored registered-shops
     * JSON has the same code.
     */
    private void openShopDetail(Shop s) {
        if (!s.getShopCode().equals("")) {
            Bundle args = new Bundle();
            args.putBoolean("REGISTER", false);
            args.putSerializable("SHOP", s);
            args.putString("SHOP_CODE", String.valueOf(s.getShopCode()));
            args.putInt("APP_ID", s.getAppId());

            // The stored JSON is parsed with Gson into a list of Shop; a null result skips the
            // registration scan below.
            String shopsStringObject = AppStorage.getInstance(activity.getApplicationContext())
                    .getRegisteredShopsJson();
            List<Shop> shops = new Gson().fromJson(shopsStringObject, new TypeToken<List<Shop>>(){}.getType());

            if(shops != null && !shops.equals("")) {
                for(int i=0; i<shops.size(); i++) {
                    if(s.getShopCode().equals(shops.get(i).getShopCode())) {
                        args.putBoolean("REGISTER", true);
                    }
                }
            }

            // The command source string is passed as it stands; the activity decides how to route
            // it.
            activity.handleAppCommand("ShopBannerOmiseSearchAdapter", "move_shop_details", args);
        } else {
            Bundle args = new Bundle();
            args.putSerializable("SHOP", s);

            activity.handleAppCommand("ShopBannerOmiseSearchAdapter", "move_shop_details_not_registered", args);
        }
    }

    /**
     * Builds a pin bitmap from the custom_marker layout, with pinBitmap as the frame background
     * and the shop image in shop_icon. Measuring with UNSPECIFIED lets the view take its natural
     * size, and laying it out at the origin is needed before draw can render it into the new ARGB
     * bitmap.
     */
    private Bitmap createMarkerIcon(Bitmap shopIcon) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.custom_marker, null);
        FrameLayout layout = (FrameLayout) markerView.findViewById(R.id.map_pin);
        Drawable pinImage = new BitmapDrawable(getResources(), pinBitmap);
        layout.setBackground(pinImage);
        ImageView shopIconImage = (ImageView) markerView.findViewById(R.id.shop_icon);
        shopIconImage.setImageBitmap(shopIcon);

        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        markerView.buildDrawingCache();
        Bitmap b = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The root view's own background, if any, is drawn first, then the view tree is drawn on
        // top.
        Drawable bg = markerView.getBackground();
        if (bg != null)
            bg.draw(canvas);
        markerView.draw(canvas);
        return b;
    }


    /**
     * Returns null when there is no container. On later calls it reuses the already built layout
     * instead of inflating it again.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (container == null) {
            return null;
        }

        // Reuse path: the cached layout must be removed from its old parent before being returned,
        // or adding it to the new container would fail because a view can have only one parent.
        if (mainLayout != null)
        {
            ViewGroup parentGroup = (ViewGroup) mainLayout.getParent();
            if (parentGroup != null)
                parentGroup.removeView(mainLayout);

            return mainLayout;
        }


        if (mainLayout == null) {
            mainLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_map, null);

            mainLayout.setBackgroundColor(Color.rgb(255, 255, 255));

            // One dip in pixels, times the activity scale, divided by activity.density, truncated
            // to an int; for example, 3 px with scale 1.0 and density 3 gives 1.
            int dp = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    displayMetrics) * activity.getScale() / activity.density);

            FrameLayout navigationBar = (FrameLayout) mainLayout.findViewById(R.id.navigation);
            // Navigation bar images are read from files under the storage resource path, not from
            // app resources, and are scaled for the activity.
            Bitmap navBackground = scaleForDensity(BitmapFactory.decodeFile(
                    new File(AppStorage.getInstance(activity.getApplicationContext()).getResourcePath() + "omiseapp/nav_bar_bg.png")
                            .getAbsolutePath()));
            Drawable navbgDrawable = new BitmapDrawable(getResources(), navBackground);
            navigationBar.setBackground(navbgDrawable);

            // Centred title text in the navigation bar, with its size scaled by the activity
            // scale.
            TextView tv = new TextView(this.getActivity());
            tv.setTextSize((int)(12 * activity.getScale()));
            tv.setTextColor(Color.rgb(34,34,34));
            tv.setText("地図から探す");
            FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            tvLp.gravity = Gravity.CENTER;
            tv.setLayoutParams(tvLp);
            navigationBar.addView(tv);

            //戻るボタン
            Bitmap backIcon = scaleForDensity(BitmapFactory.decodeFile(
                    new File(AppStorage.getInstance(activity.getApplicationContext()).getResourcePath() + "omiseapp/nav_icon_back.png")
                            .getAbsolutePath()));
            FrameLayout.LayoutParams backIconLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            backIconLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            backIconLp.leftMargin = 4 * dp;
            ImageView backIconView = new ImageView(getActivity());
            backIconView.setImageBitmap(backIcon);
            backIconView.setLayoutParams(backIconLp);
            // Back icon on the left; tapping it sends the page_back command to the activity.
            backIconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.handleAppCommand(fragmentTag,"page_back", (Object) null);
                }
            });
            navigationBar.addView(backIconView);

            //リストボタン
            Bitmap listIcon = scaleForDensity(BitmapFactory.decodeFile( new File(AppStorage.getInstance(activity.getApplicationContext()).getResourcePath() + "omiseapp/nav_icon_list.png")
                    .getAbsolutePath()));
            FrameLayout.LayoutParams listIconLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            listIconLp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            listIconLp.rightMargin = 4 * dp;
            ImageView listIconView = new ImageView(this.getActivity());
            listIconView.setImageBitmap(listIcon);
            listIconView.setLayoutParams(listIconLp);
            // List icon on the right. Only the first tap sends the search-all command and shows
            // the loading dialog, because of the searchAllRequested guard.
            listIconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!searchAllRequested) {
                        searchAllRequested = true;
                        fragmentListener.handleAppCommand(fragmentTag, "search_all_app_omise_search", null);
                        activity.showLoadingDialog(true);
                    }
                }
            });
            navigationBar.addView(listIconView);


            // The pager is bottom-aligned, with a height of 20 percent of the screen width (216 px
            // on a 1080 px screen), lifted by 30 dp and with 5 dp between pages.
            shopPager = (ViewPager) mainLayout.findViewById(R.id.viewpager);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (0.2 * activity.getScreenWidth())
            );
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = 30 * dp;
            shopPager.setLayoutParams(params);
            shopPager.setPageMargin(5 * dp);
            // Every touch on the pager clears markerClicked and reloading, so the swipe that
            // follows selects pins again. It returns false so the pager still handles the event
            // itself.
            shopPager.setOnTouchListener(new View.OnTouchListener(){

                int touchSlop = 30;
                int lastMoveY;
                int lastMoveX;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    markerClicked = false;
                    reloading = false;
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            lastMoveY = (int)event.getRawY();
                            lastMoveX = (int)event.getRawX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int absX = Math.abs((int)event.getRawX() - lastMoveX);
                            int absY = Math.abs((int)event.getRawY() - lastMoveY);

                            // Movement past 30 px mainly along y lets the parent take the gesture;
                            // mainly along x keeps it for the pager. Lifting the finger releases
                            // the parent again.
                            if(absY>absX && absY> touchSlop){
                                //touch allowed to parent
                                shopPager.getParent().requestDisallowInterceptTouchEvent(false);
                            }else if(absX>absY && absX> touchSlop){
                                //touch denied to parent
                                shopPager.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            shopPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;

                    }
                    return false;
                }
            });


            //ViewPager OnPageChangeListener
            shopPager.setOnPageChangeListener(new ViewPager.PageChangeListener() {
                // Acts only when more than one shop is visible. After a marker tap it only stores
                // the index, because onMarkerClick has already resized the pins; during a reload
                // it ignores the change.
                @Override
                public void onPageSelected(int position) {
                    if (visibleShops.size() > 1) {
                        if (!markerClicked) {
                            if (!reloading) {
                                selectShop(position);
                            }
                        } else {
                            selectedIndex = position;
                        }
                    }
                }

                // With exactly one visible shop there is nothing to page to, so scrolling its
                // banner opens that shop's details.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (visibleShops.size() == 1) {
                        openShopDetail(visibleShops.get(0));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int position) {

                }
            });


            // Same height as the pager and bottom-centred; hidden until showShopPager finds no
            // visible shops.
            notFoundText = (TextView) mainLayout.findViewById(R.id.text_no_shop_found);
            FrameLayout.LayoutParams notFoundParams =  new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    (int) (0.2 * activity.getScreenWidth())
            );
            notFoundParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            notFoundText.setLayoutParams(notFoundParams);
            notFoundText.setTextSize((int)(14 * activity.getScale()));
            notFoundText.setTextColor(Color.rgb(34,34,34));
            notFoundText.setText(getResources().getString(R.string.app_search_map_not_found_shop));
            notFoundText.setVisibility(View.GONE);

            // Pin image scaled the same way as scaleForDensity. Its width drives every later image
            // size.
            pinBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getResourcePath() + "omiseapp/map_pin.png")
                    .getAbsolutePath());
            if (activity.getScale() != 1.0f) {
                float ratio = activity.getScale();
                pinBitmap = BitmapScaler.scale(pinBitmap
                        , pinBitmap.getWidth() * ratio, pinBitmap.getHeight() * ratio);
            }

            noImageBitmap = BitmapFactory.decodeFile(new File(AppStorage.getInstance(activity.getApplicationContext()).getResourcePath() + "news/news_list_no_img.png").getAbsolutePath());
            // Square placeholder at 80 percent of the pin width; for example, a 100 px pin gives
            // 80x80.
            noImageBitmap = scaleToSize(noImageBitmap, (int)(pinBitmap.getWidth() * 0.8), (int)(pinBitmap.getWidth() * 0.8));

            // The MapView below is created and its map requested only on this first-inflation
            // path, because the reuse path returns earlier.
            mapView = (MapView) mainLayout.findViewById(R.id.map_view);

        }


        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return mainLayout;
    }

    /**
     * Enables the my-location layer and button, sends marker taps to this fragment, limits
     * zoom-out to level 1 and hides the zoom buttons before initMap runs.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.setMinZoomPreference(1.0f);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        initMap();
    }

    /**
     * Registered on the map but does nothing; all reloading is driven by the idle listener.
     */
    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
        }
    };

    /**
     * Fires whenever the camera stops, including after the initial moveCamera in initMap, which is
     * what triggers the first marker load.
     */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            refreshVisibleShops();
        }
    };


    /**
     * Runs once the map exists: it checks location providers, which may show a dialog, snapshots
     * all shops, centres on the activity's latitude and longitude at zoom 12, then attaches the
     * camera listeners.
     */
    private void initMap() {
        checkLocationEnabled();

        allShops.clear();
        allShops.addAll(activity.dataStore.getShops());

        activity.initLocation();
        LatLng initialLatLng = new LatLng(activity.latitude, activity.longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 12.0f));
        googleMap.setOnCameraMoveListener(cameraMoveListener);
        googleMap.setOnCameraIdleListener(cameraIdleListener);

        // The map view is resumed here as well as in onResume.
        mapView.onResume();
    }

    /**
     * Rebuilds visibleShops from allShops using the map's visible bounds and compares the result
     * with the previous list. A reload happens when the lists differ in content or order, or when
     * nothing is visible so the empty state is shown again; for example, panning slightly while
     * the same two shops stay inside the bounds reloads nothing.
     */
    private void refreshVisibleShops() {
        activity.initLocation();

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        int size = allShops.size();
        Shop shop;
        ArrayList<Shop> temp = new ArrayList<>();
        temp.addAll(visibleShops);
        visibleShops.clear();
        for (int i = 0; i < size; i++) {
            shop = allShops.get(i);
            LatLng shopLatLng = new LatLng(shop.getLatitude(), shop.getLongitude());
            if (bounds.contains(shopLatLng)) {
                visibleShops.add(shop);
            }
        }

        // ArrayList.equals compares element by element in order, using Shop.equals.
        if (!temp.equals(visibleShops) || visibleShops.size() == 0) {
            Log.d("Number of shop", String.valueOf(visibleShops.size()));
            if(shopPager != null) {
                shopPager.setVisibility(View.GONE);
            }
            notFoundText.setVisibility(View.GONE);
            reloadMarkers();
            // mapHelper is reset right after the reload is started; the task itself finishes
            // later.
            mapHelper.reset();
        }
    }

    /**
     * Removes every marker from the map, returns selection to the first item and marks a reload in
     * progress. The task receives a copy of visibleShops, so later refreshes do not change the
     * list it is iterating.
     */
    private void reloadMarkers() {
        googleMap.clear();
        shopMarkers.clear();
        selectedShop = null;
        selectedIndex = 0;
        reloading = true;
        new MarkerLoadTask().execute(new ArrayList<Shop>(visibleShops));
    }

    /**
     * doInBackground builds the ShopMarker list off the main thread; onPostExecute places the
     * markers on the map and rebuilds the pager.
     */
    class MarkerLoadTask extends AsyncTask<List<Shop>, Void, List<ShopMarker>> {

        /**
         * Turns each shop into one ShopMarker in list order. A shop with an icon URL uses the
         * cached or downloaded image and that URL as its key; a shop with no URL, or whose image
         * came back null, uses the placeholder with the key "SHOP_NO_ICON". An empty or null list
         * yields null, which showMarkers treats as no markers.
         */
        private List<ShopMarker> loadMarkers(List<Shop>... params) {
            List<Shop> shops = params[0];
            List<ShopMarker> tempShopMarkers = new ArrayList<>();

            InputStream inputStream = null;

            if (shops != null) {
                try {
                    if (shops.size() > 0) {
                        for (int i = 0; i < shops.size(); i++) {
                            Shop s = shops.get(i);
                            if (!s.getAppIcon().equals("")) {
                                Bitmap shopIcon;
                                // Downloads only on a cache miss, sending HTTP Basic credentials
                                // from AppSession with 30 second connect and read timeouts.
                                if (shopImageCache.get(s.getAppIcon()) == null) {
                                    try {
                                    String userId;
                                    String userPass;
                                    userId = AppSession.getInstance().getAuthUser();
                                    userPass = AppSession.getInstance().getAuthPassword();

                                    String urlStr = s.getAppIcon();

                                    URL url = new URL(urlStr);
                                    HttpURLConnection con;
                                    con = (HttpURLConnection) url.openConnection();
                                    con.setRequestMethod("GET");

                                    String authorization = userId + ":" + userPass;
                                    // NO_WRAP keeps the Base64 credentials on one line, which an
                                    // HTTP header value needs.
                                    String basic = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);
                                    con.setRequestProperty("Authorization", basic);
                                    con.setConnectTimeout(30000);
                                    con.setReadTimeout(30000);
                                    con.setDoInput(true);
                                    con.setDoOutput(false);

                                    inputStream = (InputStream) con.getContent();
                                    shopIcon = BitmapFactory.decodeStream(inputStream);
                                    shopImageCache.put(s.getAppIcon(), shopIcon);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        shopIcon = null;
                                    }
                                } else {
                                    shopIcon = shopImageCache.get(s.getAppIcon());
                                }

                                ShopMarker shopMarker;
                                // Each branch scales the image to 88 percent of the pin width
                                // (88x88 for a 100 px pin), frames it in a pin, adds a shadow and
                                // caches the full-size result under the marker's icon key.
                                if (shopIcon != null) {
                                    shopMarker = new ShopMarker(
                                            new LatLng(s.getLatitude(), s.getLongitude()),
                                            shopIcon,
                                            s.getShopName(),
                                            s.getAppIcon()
                                    );
                                    Bitmap scaledShopImage = scaleToSize(shopMarker.getShopImage(),
                                    (int)(pinBitmap.getWidth() * 0.88), (int)(pinBitmap.getWidth() * 0.88));
                                    Bitmap markerBitmap = createMarkerIcon(scaledShopImage);
                                    // Adds a grey shadow blurred by 5 and offset 5 px straight
                                    // down, at the same width and height as the pin.
                                    markerBitmap = createShadowBitmap(markerBitmap,
                                            markerBitmap.getHeight(), markerBitmap.getWidth(),
                                            Color.rgb(127, 127, 127), 5, 0.0f, 5.0f);
                                    markerIconCache.put(s.getAppIcon(), markerBitmap);

                                    tempShopMarkers.add(shopMarker);
                                } else {
                                    shopMarker = new ShopMarker(
                                            new LatLng(s.getLatitude(), s.getLongitude()),
                                            noImageBitmap,
                                            s.getShopName(),
                                            "SHOP_NO_ICON"
                                    );
                                    Bitmap scaledNoImage = scaleToSize(noImageBitmap,
                                           (int)(pinBitmap.getWidth() * 0.88), (int)(pinBitmap.getWidth() * 0.88));
                                    Bitmap markerBitmap = createMarkerIcon(scaledNoImage);
                                    markerBitmap = createShadowBitmap(markerBitmap,
                                            markerBitmap.getHeight(), markerBitmap.getWidth(),
                                            Color.rgb(127, 127, 127), 5, 0.0f, 5.0f);
                                    markerIconCache.put("SHOP_NO_ICON", markerBitmap);

                                    tempShopMarkers.add(shopMarker);
                                }

                            } else {
                                ShopMarker shopMarker;
                                shopMarker = new ShopMarker(
                                        new LatLng(s.getLatitude(), s.getLongitude()),
                                        noImageBitmap,
                                        s.getShopName(),
                                        "SHOP_NO_ICON"
                                );
                                Bitmap scaledNoImage = scaleToSize(noImageBitmap,
                                      (int)(pinBitmap.getWidth() * 0.88), (int)(pinBitmap.getWidth() * 0.88) );

                                Bitmap markerBitmap = createMarkerIcon(scaledNoImage);
                                markerBitmap = createShadowBitmap(markerBitmap,
                                        markerBitmap.getHeight(), markerBitmap.getWidth(),
                                        Color.rgb(127, 127, 127), 5, 0.0f, 5.0f);
                                markerIconCache.put("SHOP_NO_ICON", markerBitmap);

                                tempShopMarkers.add(shopMarker);
                            }
                        }
                    } else {
                        return null;
                    }
                } finally {
                    // The stream held in inputStream is closed, if any, whether the loop finished
                    // or threw.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return null;
            }

            return tempShopMarkers;
        }

        @Override
        protected List<ShopMarker> doInBackground(List<Shop>... lists) {
            return loadMarkers(lists);
        }

        /**
         * The loading dialog shown here stays up until showMarkers hides it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showLoadingDialog(true);
        }

        @Override
        protected void onPostExecute(List<ShopMarker> shopMarkers) {
            showMarkers(shopMarkers);
        }

        /**
         * Replaces shopMarkers with the task's result and rebuilds mapMarkers in the same order.
         * The first marker is drawn at 100 percent and the rest at 80 percent, matching
         * selectedIndex 0 and the pager's centred first item.
         */
        private void showMarkers(List<ShopMarker> markers) {
            super.onPostExecute(markers);
            Marker newMarker;

            if (markers != null) {
                shopMarkers = new ArrayList<>(markers);
            } else {
                shopMarkers = new ArrayList<>();
            }

            mapMarkers.clear();

            // With 3 markers, loopIndex takes the values 0, 1 and 2 inside the body; when it
            // becomes 3 the inner check skips the body and the loop ends.
            loopIndex = -1;
            if(shopMarkers.size() > 0) {
                while (loopIndex < shopMarkers.size()) {
                    loopIndex++;

                    if (loopIndex < shopMarkers.size()) {
                        ShopMarker shopMarker = shopMarkers.get(loopIndex);
                        Bitmap b = markerIconCache.get(shopMarker.getIconKey());
                        shopMarker.setIcon(loopIndex == 0 ? scaleByPercent(b, 100) : scaleByPercent(b, 80));
                        newMarker = addShopMarker(shopMarker.getPosition(), shopMarker.getIcon(), shopMarker.getTitle());
                        shopMarker.setMarker(newMarker);

                        mapMarkers.add(newMarker);
                    }
                }
            }
            activity.showLoadingDialog(false);

            // After 300 ms the pager is rebuilt and slides in from the left.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShopPager();
                    if (shopPager != null) {
                        shopPager.setVisibility(View.VISIBLE);
                        shopPager.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
                    }
                }
            }, 300);
        }
    }

    /**
     * Drops old pages, then either binds visibleShops and shopMarkers to a new adapter with the
     * first page centred, or shows the white background and the sliding not-found text.
     */
    private void showShopPager() {
        shopPager.removeAllViews();
        if (visibleShops.size() > 0) {
            notFoundText.setVisibility(View.GONE);
            shopAdapter = new ShopBannerMapAdapter(getContext(), visibleShops, shopMarkers);
            shopPager.setAdapter(shopAdapter);
            shopPager.setOffscreenPageLimit(1);
            shopPager.initPages();
            shopPager.setCurrentItemInCenter(0);
            shopPager.setBackground(null);
        } else {
            shopPager.setBackgroundColor(Color.rgb(255, 255, 255));
            notFoundText.setVisibility(View.VISIBLE);
            notFoundText.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
        }
    }

    /**
     * Returns a width by height bitmap with the original drawn on top of a blurred shadow of
     * shadowColor, offset by shadowOffsetX and shadowOffsetY. The offset copy is cut out where the
     * original covers it, so only the part that shows beyond the original is blurred and tinted.
     */
    public Bitmap createShadowBitmap(Bitmap original, int height, int width,
                                     int shadowColor, int innerBlurSize, float shadowOffsetX, float shadowOffsetY) {
        Bitmap shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        // Fits the original, centred and keeping its aspect ratio, into the area left after the
        // offset; for example, a 100x120 source with offset (0, 5) fits into 100x115, giving scale
        // 115/120 and a width of about 95.8.
        Matrix inlineMatrix = new Matrix();
        inlineMatrix.setRectToRect(new RectF(0, 0, original.getWidth(), original.getHeight()),
                new RectF(0, 0, width - shadowOffsetX, height - shadowOffsetY), Matrix.ScaleToFit.CENTER);
        Matrix shadowMatrix = new Matrix(inlineMatrix);
        shadowMatrix.postTranslate(shadowOffsetX, shadowOffsetY);

        // ALPHA_8 keeps only coverage; the first draw marks where the original sits.
        Canvas shadowCanvas = new Canvas(shadow);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowCanvas.drawBitmap(original, inlineMatrix, paint);

        // SRC_OUT keeps the offset copy only where the first draw left the mask transparent,
        // leaving just the part of the shadow outside the original.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        shadowCanvas.drawBitmap(original, shadowMatrix, paint);

        // Drawing an ALPHA_8 bitmap paints its coverage in the paint colour, so the mask comes out
        // in shadowColor, softened by the blur filter.
        BlurMaskFilter blur = new BlurMaskFilter(innerBlurSize, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blur);
        paint.setFilterBitmap(true);

        Bitmap resultbit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultbit);
        resultCanvas.drawBitmap(shadow, 0, 0, paint);
        resultCanvas.drawBitmap(original, inlineMatrix, null);

        // The mask is only an intermediate, so it is released once composed.
        shadow.recycle();
        return resultbit;
    }

    /**
     * Maps the tapped marker to its pager position through mapMarkers, moves the pager there with
     * animation, shrinks the previously selected pin and enlarges the tapped one. Returning true
     * consumes the tap, so the map does not apply its default marker behaviour.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        int position = mapMarkers.indexOf(marker);
        markerClicked = true;

        int dp = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                displayMetrics) * activity.density);
        mapHelper.reset();
        shopPager.setCurrentItem(position, true);

        if (selectedShop != null) {
            Bitmap b = scaleByPercent(markerIconCache.get(selectedShop.getIconKey()), 80);
            Marker m = selectedShop.getMarker();
            m.setAnchor(0.5f,1.0f);
            m.setIcon(BitmapDescriptorFactory.fromBitmap(b));
        }

        // position must be a valid index into shopMarkers for this lookup.
        ShopMarker shopMarker = shopMarkers.get(position);
        Bitmap b = scaleByPercent(markerIconCache.get(shopMarker.getIconKey()), 100);
        shopMarker.setIcon(b);
        Marker m = shopMarker.getMarker();
        m.setAnchor(0.5f,1.0f);
        m.setIcon(BitmapDescriptorFactory.fromBitmap(b));
        selectedShop = shopMarker;

        return true;
    }

    @Override
    public void onMyLocationClick(Location location) {
    }

    /**
     * Returning false leaves the default my-location button behaviour in place.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * MapView needs each lifecycle event forwarded from its host; these overrides do that
     * forwarding.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Clearing mainLayout makes the next onCreateView inflate a new layout and map view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mainLayout != null) {
            mainLayout = null;
        }
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * One shop's pin data: its position and title, its source image, the currently scaled icon,
     * the map Marker placed for it, and the key used to look up its full-size pin in
     * markerIconCache.
     */
    public class ShopMarker {
        private LatLng position;
        private String title;
        private Bitmap shopImage;
        private Bitmap icon;
        private com.google.android.gms.maps.model.Marker marker;
        private String iconKey;

        /**
         * icon and marker stay null until showMarkers sets them.
         */
        ShopMarker(LatLng point, Bitmap shopImg, String title, String iconKey) {
            this.position = point;
            this.shopImage = shopImg;
            this.title = title;
            this.iconKey = iconKey;
        }

        public LatLng getPosition() {
            return position;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        public void setMarker(com.google.android.gms.maps.model.Marker marker) {
            this.marker = marker;
        }

        public Bitmap getShopImage() {
            return shopImage;
        }

        public String getTitle() {
            return title;
        }

        public com.google.android.gms.maps.model.Marker getMarker() {
            return marker;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public String getIconKey() {
            return iconKey;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Resets the activity's loading state, sets the header buttons to types 3 and 4, and hides the
     * footer.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (activity != null) {
            activity.isFinishing =false;
            activity.clearPendingLoad();

            activity.callCount = 0;
            if(activity.headerFragment != null) {
                activity.headerFragment.setLeftButtonType(3);
                activity.headerFragment.setLeftButtonStyle(3);
                activity.headerFragment.setRightButtonType(4);
                activity.headerFragment.setRightButtonStyle(4);
            }
            if(activity.footerFragment != null) {
                activity.setFooterVisible(false);
            }
            // After a visit to location settings, it waits 7 seconds for a fix before recentring.
            if (openedLocationSettings) {
                activity.showLoadingDialog(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    activity.initLocation();
                        // Zero latitude or longitude is treated as no fix, so the camera is not
                        // moved and this runnable leaves the dialog as it is.
                        if((activity.latitude != 0 && activity.longitude != 0)){
                            LatLng initLatLng = new LatLng(activity.latitude, activity.longitude);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(initLatLng));
                            activity.showLoadingDialog(false);
                        }
                    }
                }, 7000);
            }
            activity.showLoadingDialog(false);
        }
    }

    /**
     * Checks the GPS and network providers, counting any exception as disabled. Only when both are
     * off does it show a dialog whose positive button opens the location settings and sets
     * openedLocationSettings; the negative button just closes the dialog.
     */
    public void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            // notify user
                String dialog_confirm = getResources().getString(R.string.dialog_confirm);
                String dialog_enabled_location = getResources().getString(R.string.app_search_enable_location);
                String button_location_on = getResources().getString(R.string.button_location_on);
                String button_location_off = getResources().getString(R.string.button_location_off);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());
            dialog.setMessage(dialog_enabled_location);
            dialog.setPositiveButton(button_location_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    OmiseSearchMapFragment.this.getContext().startActivity(myIntent);
                    openedLocationSettings = true;
                }
            });
            dialog.setNegativeButton(button_location_off, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                }
            });
            dialog.show();
        }
    }

}
