/*
 * Shows one point of interest in a row whose child views are all optional: onFinishInflate looks
 * each one up, and bind fills only those that exist. bind takes the poi's category, which sets the
 * background colour and the fallback icon. It then loads the list and background images with
 * Picasso and writes the name. The body line joins the poi's "near" text with the shortest
 * distance FriendService reports to any of its coordinates. A click opens the dynamic map at this
 * poi. Subclasses supply the image size and can turn off tinting of the body text.
 */
package com.briterio.pois.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import co.selrania.android.media.graphics.ResourceUtils;
import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.ui.util.ViewUtilsKt;

import com.briterio.base.CoreApp;
import com.briterio.base.R;
import com.briterio.base.model.service.FriendService;
import com.briterio.pois.model.database.entity.Category;
import com.briterio.pois.model.database.entity.Poi;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * Abstract type for Poi's view.
 */
public abstract class AbstractPoiView extends FrameLayout implements PoiView, View.OnClickListener {

    View imgContainer;
    ImageView imgPoi;
    TextView txtName;
    TextView txtBody;
    Button bg;
    ImageView imgPoiBg;
    private BookmarkPoiButton mBtnFavorite;
    private Poi mPoi;
    private Category mCategory;
    /**
     * Drawable resource for the poi image when the poi has no list image; 0 means none.
     */
    private int mDefaultIconId;

    public AbstractPoiView(Context context) {
        super(context);
        init(context, null);
    }

    public AbstractPoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A layout may leave out any of these ids; that view then stays null and bind skips it.
        imgContainer = ButterKnife.findById(this, R.id.img_container);
        imgPoi = ButterKnife.findById(this, R.id.img_poi);
        imgPoiBg = ButterKnife.findById(this, R.id.img_poi_bg);
        txtName = ButterKnife.findById(this, R.id.txt_name);
        txtBody = ButterKnife.findById(this, R.id.txt_body);
        bg = ButterKnife.findById(this, R.id.bg);

        mBtnFavorite = ButterKnife.findById(this, R.id.btn_favorite);

        if (bg != null) {
            bg.setOnClickListener(this);
        }

        if (mBtnFavorite != null) {
            mBtnFavorite.setType(BookmarkPoiButton.Type.List);
        }
    }

    @Override
    public void setCategory(Category category) {
        mCategory = category;
        // Example: fixed_id 12 looks up "img_thumbs_poi_12_big".
        if (mCategory != null)
            mDefaultIconId = ResourceUtils.getDrawableId(getContext(), "img_thumbs_poi_" + mCategory.fixed_id + "_big");
        else
            mDefaultIconId = 0;
    }

    @Override
    public void bind(Poi poi) {
        mPoi = poi;
        // The poi's own category is resolved on every bind, so a recycled row does not keep the
        // category of the poi it showed before.
        if (poi.category != null)
            setCategory(mPoi.category.get());

        // Favorite button
        if (mBtnFavorite != null) {
            mBtnFavorite.bind(poi);

            // Tracking info is set only when the fragment in R.id.content has a class name
            // containing one of the three names checked below; other screens leave it untouched.
            AppCompatActivity activity = (AppCompatActivity) ViewUtilsKt.getActivity(this);
            if (activity != null) {
                Fragment fr = activity.getSupportFragmentManager().findFragmentById(R.id.content);
                if (fr != null) {
                    String className = fr.getClass().getName();

                    if (className.contains("ExploreFragment")) {
                        mBtnFavorite.setTrackingInfo(mPoi.name, String.valueOf(mPoi.id));
                    }

                    if (className.contains("MapFragment")) {
                        mBtnFavorite.setTrackingInfo(mPoi.name, String.valueOf(mPoi.id));
                    }

                    if (className.contains("ProfileFragment")) {
                        mBtnFavorite.setTrackingInfo(mPoi.name, String.valueOf(mPoi.id));
                    }
                }
            }
        }

        if (imgContainer != null) {
            if (mCategory != null) {
                // A non-empty colour must be a string Color.parseColor accepts, such as "#RRGGBB".
                if (TextUtils.isEmpty(mCategory.color))
                    imgContainer.setBackgroundColor(Color.TRANSPARENT);
                else
                    imgContainer.setBackgroundColor(Color.parseColor(mCategory.color));
            } else {
                imgContainer.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (imgPoi != null) {
            // getUrl picks the image variant for the subclass's pixel size.
            if (poi.list_image != null && poi.list_image.size() != 0)
                Picasso.get().load(poi.list_image.getUrl(getImageSizePx())).into(imgPoi);
            else {
                // Cancelling first stops a pending load for a previously bound poi from landing in
                // this reused view after the fallback is set.
                Picasso.get().cancelRequest(imgPoi);
                if (mDefaultIconId == 0)
                    imgPoi.setImageDrawable(null);
                else
                    imgPoi.setImageResource(mDefaultIconId);
            }
        }

        if (imgPoiBg != null) {
            if (poi.back_ground_image != null && poi.back_ground_image.size() != 0)
                Picasso.get().load(poi.back_ground_image.getUrl(getImageSizePx())).into(imgPoiBg);
            else {
                Picasso.get().cancelRequest(imgPoiBg);
                imgPoiBg.setImageDrawable(null);
            }
        }

        if (txtName != null) {
            if (!TextUtils.isEmpty(poi.name))
                txtName.setText(poi.name);
            else
                txtName.setText("");
        }

        if (txtBody != null) {
            FriendService fs = ServiceProvider.get(FriendService.class);
            // -1 means no distance yet; it is replaced by the first non-null distance and then
            // only by smaller ones.
            int distance = -1;

            // Try to get the distance if available
            if (poi.coordinatesList != null && fs != null) {
                for (LatLng location : poi.coordinatesList) {
                    Integer d = fs.getDistanceTo(location);
                    // Example: distances 7200, null and 300 leave 300, the closest coordinate.
                    if (d != null && (d < distance || distance == -1)) {
                        distance = d;
                    }
                }
            }

            String distanceStr = null;
            if (distance != -1) {
                // From 5000 upward, integer division shows whole kilometres, e.g. 7200 becomes "7"
                // plus the km unit; 4999 stays in metres.
                if (distance >= 5000)
                    distanceStr = (distance / 1000) + getContext().getString(R.string.general_units_distance_km);
                else
                    distanceStr = distance + getContext().getString(R.string.general_units_distance_m);
            }

            // With both parts the text is "near - distance"; with only a distance, just the
            // distance; otherwise the near text as is, which may be empty or null.
            if (!TextUtils.isEmpty(poi.near) && distanceStr != null)
                txtBody.setText(String.format(Locale.ENGLISH, "%s - %s", poi.near, distanceStr));
            else if (TextUtils.isEmpty(poi.near) && distanceStr != null)
                txtBody.setText(distanceStr);
            else
                txtBody.setText(poi.near);

            // Tinting is only ever applied, never reset, so a reused view keeps the colour of an
            // earlier bind when the current poi has no category colour.
            if (coloriseNearbyText() && mCategory != null && !TextUtils.isEmpty(mCategory.color))
                txtBody.setTextColor(Color.parseColor(mCategory.color));
        }
    }

    public Poi getModel() {
        return mPoi;
    }

    @Override
    public void onClick(View v) {
        CoreApp app = CoreApp.from(getContext());
        app.open(getContext(), app.getUriBuilder()
                .setPath("dynamicmap/poi/" + mPoi.id)
                .setParam("keep_current_menu_selection", "true")
                .build(), null);
    }

    /**
     * Subclasses return false to keep the layout's own body text colour.
     */
    protected boolean coloriseNearbyText() {
        return true;
    }

    /**
     * Pixel size handed to ImageSet.getUrl for both the list and background images.
     */
    protected abstract int getImageSizePx();
}
