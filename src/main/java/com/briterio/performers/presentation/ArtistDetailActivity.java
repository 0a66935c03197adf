/*
 * Shows the detail screen for the artist named by the "artistId" extra, and closes at once if that
 * id is empty or unknown. onCreate builds the screen in one pass: tags, favourite button,
 * analytics, optional music and recommendation widgets, performances sorted by start time,
 * biography and social-link icons. When the artist image is shown, the toolbar starts transparent.
 * onScrollChanged then fades the title and toolbar background in or out each time the scroll
 * position crosses the image height minus the toolbar height. onSetContentPadding sizes the image
 * area, and onResume records a detail-view analytics event.
 */
package com.briterio.performers.presentation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import butterknife.ButterKnife;

import co.selrania.android.ui.util.ViewUtilsKt;
import co.selrania.android.ui.widget.NoveScrollView;

import com.briterio.base.CoreApp;
import com.briterio.base.analytics.Analytics;
import com.briterio.base.model.database.DatabaseStorage;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.view.CoreDetailActivity;
import com.briterio.base.view.TagsFlowLayout;
import com.briterio.performers.R;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.database.entity.SocialLinkElement;
import com.briterio.performers.model.database.repository.PerformanceRepository;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.view.ArtistView;
import com.briterio.performers.view.ArtistViewArtistData;
import com.briterio.performers.view.DetailPerformanceListItemView;
import com.briterio.performers.view.FavoriteArtistButton;
import com.briterio.webview.view.RichTextWebView;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArtistDetailActivity extends CoreDetailActivity implements NoveScrollView.OnScrollChangedListener {

    /**
     * Intent extra holding a performance id; together with the "tracking" extra it decides which
     * selection event is logged.
     */
    public static final String ARG_PERF_ID = "tracking.id";


    ArtistView artistView;
    ViewGroup spotifyWidget;
    ViewGroup favoritesWidget;
    RichTextWebView bioWebView;
    NoveScrollView container;
    ViewGroup performancesContainer;
    ViewGroup socialContainer;
    FavoriteArtistButton btnFavorite;
    /**
     * The toolbar's own background drawable; its alpha is animated between 0 and 255 as the user
     * scrolls.
     */
    private Drawable mActionBarBackgroundDrawable;

    private Artist mArtist;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is added, so this
        // comes before super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        super.onCreate(savedInstanceState);
        mIsTopLevel = false;

        setContentView(R.layout.performers_activity_artist);

        artistView = ButterKnife.findById(this, R.id.view_artist);
        spotifyWidget = ButterKnife.findById(this, R.id.spotify_widget);
        favoritesWidget = ButterKnife.findById(this, R.id.favorites_widget);
        bioWebView = findViewById(R.id.webViewBiography);
        container = ButterKnife.findById(this, R.id.container);
        performancesContainer = ButterKnife.findById(this, R.id.performanceItemsContainer);
        socialContainer = findViewById(R.id.social_container);
        btnFavorite = findViewById(R.id.btn_favorite);

        TagsFlowLayout tagsLayout = findViewById(R.id.tagsFlowLayout);

        // The bottom system inset becomes the container's bottom margin, and the top inset becomes
        // the toolbar's top padding, so content clears the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            ViewUtilsKt.setMargin(container, null, null, null, insets.getSystemWindowInsetBottom());
            getToolbar().setPadding(0, insets.getSystemWindowInsetTop(), 0 ,0);

            return insets;
        });


        String incomingArtistId = getIntent().getStringExtra("artistId");
        boolean incomingShouldPlay = getIntent().getBooleanExtra("autoplay", false);

        // Both failure paths finish and return, so the code after this branch can rely on mArtist
        // being non-null.
        if (TextUtils.isEmpty(incomingArtistId)) {
            finish();
            return;
        } else {
            mArtist = DataProviders.from(this).get(ArtistDataProvider.class).find(incomingArtistId);
            if (mArtist == null) {
                finish();
                return;
            }

            String tracking = getIntent().getStringExtra("tracking");
            String performanceId = getIntent().getStringExtra(ARG_PERF_ID);

            tagsLayout.bind(mArtist.getLinkedTags());
            btnFavorite.bind(mArtist);
            btnFavorite.setType(FavoriteArtistButton.Type.TopBar);

            PerformanceRepository performanceRepository = (PerformanceRepository) DatabaseStorage.get(this).getRepository(Performance.class);
            Performance performance = performanceId != null ? performanceRepository.select(performanceId) : null;
            // If a tracking extra is present, a performance event is logged only when the
            // performance exists and has a name; otherwise the artist event is logged. For
            // example, an unknown performance id logs the artist.
            boolean trackArtist = tracking != null && mArtist != null && (performance == null || performance.name == null);
            boolean trackPerformance = tracking != null && performanceId != null && (performance != null);
            if (trackArtist) {
                Analytics.getAnalytics().trackArtistSelected(mArtist.name, String.valueOf(mArtist.id));
            } else if (trackPerformance) {
                Analytics.getAnalytics().trackPerformanceSelected(performance.name, String.valueOf(performance.id));
            }

            // The music widget is requested only when the artist has tracks; the parent check
            // avoids adding a view that already has a parent, which addView rejects.
            if (mArtist.tracks != null && !mArtist.tracks.isEmpty()) {
                Bundle spotifyBundle = new Bundle();
                spotifyBundle.putString("artistId", mArtist.getId());
                spotifyBundle.putString("artistName", mArtist.name);
                spotifyBundle.putBoolean("autoplay", incomingShouldPlay);
                View musicWidget = CoreApp.from(this).getWidget(this, "com.briterio.musicplayer", "artistwidget", spotifyWidget, spotifyBundle);
                if (musicWidget != null && musicWidget.getParent() == null) spotifyWidget.addView(musicWidget);
            }

            Bundle favoritesBundle = new Bundle();
            favoritesBundle.putString("artistId", incomingArtistId);
            View recommendationWidget = CoreApp.from(this).getWidget(this, "com.briterio.facebookconnect", "artistrecommendationwidget", favoritesWidget, favoritesBundle);
            if (recommendationWidget != null && recommendationWidget.getParent() == null) favoritesWidget.addView(recommendationWidget);
        }

        // With an image, the title starts hidden and scrolling drives it. Without an image, the
        // title is shown at once and the scroll listener is cleared.
        if (mArtist.getShouldShowImageOnDetail()) {
            artistView.bind(new ArtistViewArtistData(mArtist));
            artistView.getTxtTitle().setText((mArtist != null && mArtist.name != null) ? mArtist.name.trim() : "");
            artistView.setVisibility(View.VISIBLE);

            // Prepare for collapsing behavior performanceItemsContainer can be hidden behind the artist buffer
            mToolbarTitle.setAlpha(0);

            performancesContainer.setPadding(0, 0, 0, 0);

            container.setOnScrollChangedListener(this);
        } else {
            mToolbarTitle.setText((mArtist != null && mArtist.name != null) ? mArtist.name.trim() : "");
            mToolbarTitle.setAlpha(1);
            artistView.setVisibility(View.GONE);

            container.setOnScrollChangedListener(null);

            // Keep the performances below the toolbar once its height is known
            ViewUtilsKt.afterLayout(mToolbarTitle, (v) -> {
                performancesContainer.setPadding(0, getToolbar().getHeight(), 0, 0);
                return null;
            });
        }

        performancesContainer.removeAllViews();
        if (mArtist.performances != null) {

            final List<Performance> performances = new ArrayList<>();

            // Performances without an edition day are left out of the list.
            for (int i = 0; i < mArtist.performances.size(); ++i) {
                Performance performanceItem = mArtist.performances.get(i);
                if (!TextUtils.isEmpty(performanceItem.edition_day_id)) {
                    performances.add(performanceItem);
                }
            }

            Collections.sort(performances, new Comparator<Performance>() {
                @Override
                public int compare(Performance lhs, Performance rhs) {
                    // The difference is taken in whole seconds, so starts less than a second apart
                    // compare as equal; e.g. 1500 ms gives 1 and 999 ms gives 0.
                    long diff = lhs.getStartMillis() - rhs.getStartMillis();
                    return (int)(diff / 1000);
                }
            });

            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < performances.size(); ++i) {
                Performance performanceItem = performances.get(i);

                DetailPerformanceListItemView performanceView = (DetailPerformanceListItemView) inflater.inflate(R.layout.performers_view_li_performance, performancesContainer, false);
                performanceView.bind(performanceItem);
                performancesContainer.addView(performanceView);
            }
        }

        setToolbarTitle(mArtist.name);

        // A null or empty biography binds an empty string rather than null.
        if (TextUtils.isEmpty(mArtist.biography)) {
            bioWebView.bind("");
        } else {
            bioWebView.bind(mArtist.biography);
        }

        // Prepare ToolBar background
        mActionBarBackgroundDrawable = getToolbar().getBackground();
        // Starts fully transparent; onScrollChanged raises it to 255.
        mActionBarBackgroundDrawable.setAlpha(0);
        // On releases before JELLY_BEAN_MR1, the callback below forces the toolbar to redraw when
        // the alpha changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mActionBarBackgroundDrawable.setCallback(mDrawableCallback);
        }

        // Social Links
        if (mArtist.links != null && !mArtist.links.asList().isEmpty()) {
            socialContainer.setVisibility(View.VISIBLE);

            boolean enableSpotifyArtist = CoreApp.from(this).hasModule("com.briterio.spotify");

            for (final SocialLinkElement socialLink : mArtist.links.asList()) {
                // Spotify artist links are skipped unless the Spotify module is present, and
                // Deezer links are always skipped; every other type gets a themed icon.
                if (socialLink.type == SocialLinkElement.Type.SPOTIFY_ARTIST && !enableSpotifyArtist) {
                    // Spotify link (not module)
                } else if (socialLink.type == SocialLinkElement.Type.DEEZER_ARTIST) {
                    // Deezer links are not shown
                } else {
                    // The link type's iconStyle theme defines how the icon looks.
                    AppCompatImageView view = new AppCompatImageView(new ContextThemeWrapper(this, socialLink.type.iconStyle));
                    view.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The analytics event needs a name, but the link opens whether or not
                            // the name is set.
                            if (mArtist.name != null) {
                                Analytics.getAnalytics().trackArtistClickSocialLink(mArtist.name, mArtist.getId(), socialLink.getAnalyticsLink());
                            }

                            socialLink.launch(ArtistDetailActivity.this, socialLink.value);
                        }
                    });

                    socialContainer.addView(view);
                }
            }
        } else {
            socialContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Redraw toolbar after alpha has changed
     */
    private Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            // Clearing and then setting the same drawable makes the toolbar pick up the new alpha;
            // older releases only have setBackgroundDrawable.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                getToolbar().setBackgroundDrawable(null);
                getToolbar().setBackgroundDrawable(who);
            } else {
                getToolbar().setBackground(null);
                getToolbar().setBackground(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        CoreApp.from(this).announceMenuitemChange("com.briterio.lineup");

        if (mArtist!= null) {
            Analytics.getAnalytics().trackArtistDetailView(mArtist.name, String.valueOf(mArtist.id));
        }
    }

    private int mToolbarAlphaTreshold = 0;
    private boolean mToolbarTransparent = true;

    @Override
    public void onScrollChanged(ScrollView source, int left, int top, int oldLeft, int oldTop) {
        // Computed on the first scroll, when both heights exist. A result of 0 is recomputed on
        // later scrolls.
        if (mToolbarAlphaTreshold == 0) {
            mToolbarAlphaTreshold = artistView.getHeight() - getToolbar().getHeight();
        }

        // True only when the position has crossed the threshold since the last change. For
        // example, with a threshold of 400, scrolling to 450 while transparent fades in, and
        // scrolling further down does nothing more.
        boolean changeValue = top >= mToolbarAlphaTreshold ? mToolbarTransparent : !mToolbarTransparent;

        if (!changeValue) {
            return;
        }

        if (top >= mToolbarAlphaTreshold) {

            // The shared-element name is removed while the image is scrolled away and restored
            // when it is back in view.
            ViewCompat.setTransitionName(artistView, null);
            mToolbarTitle.animate().alpha(1).setDuration(250);
            ObjectAnimator.ofPropertyValuesHolder(mActionBarBackgroundDrawable, PropertyValuesHolder.ofInt("alpha", 255)).setDuration(250).start();
            mToolbarTransparent = false;
        } else {
            ViewCompat.setTransitionName(artistView, "artistview");
            mToolbarTitle.animate().alpha(0).setDuration(250);
            ObjectAnimator.ofPropertyValuesHolder(mActionBarBackgroundDrawable, PropertyValuesHolder.ofInt("alpha", 0)).setDuration(250).start();
            mToolbarTransparent = true;
        }
    }

    @Override
    protected void onSetContentPadding(int toolbarMaxOffset, int bottomPadding) {
        super.onSetContentPadding(toolbarMaxOffset, bottomPadding);

        if (artistView != null) {
            // The image area is as tall as the toolbar offset plus the image height dimension; the
            // null check skips this when the view has not been looked up yet.
            artistView.getLayoutParams().height = toolbarMaxOffset + getResources().getDimensionPixelSize(R.dimen.artistview_image_height);
            artistView.requestLayout();
        }
    }
}
