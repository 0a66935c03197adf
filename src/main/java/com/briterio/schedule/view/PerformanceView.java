/*
 * Renders one performance tile in the schedule grid and lets the user open the artist or toggle
 * the performance as a favourite. bind fills the tile from a Performance, a stage colour and the
 * edition's time zone, then calls updateFavoriteState to colour it. Bookmarked tiles get the stage
 * colour as background with the favourite text colours. Other tiles get a transparent background
 * with the title in the stage colour. While attached, the view subscribes to favourites changes so
 * it repaints without animation; a long press flips the bookmark and animates.
 */
package com.briterio.schedule.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.briterio.base.CoreApp;
import com.briterio.base.analytics.Analytics;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.util.StyleUtil;
import com.briterio.edition.model.database.entity.EditionDate;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.schedule.R;
import com.briterio.schedule.view.scheduleview.ScheduleEntryFrameLayout;

public class PerformanceView extends ScheduleEntryFrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Text colours read from styles once in init, each call passing a literal default as its last
     * argument.
     */
    private int mInfoColorUnselected;
    private int mInfoColorSelected;
    private int mTitleColorSelected;
    /**
     * Stage colour from the last bind; it stays 0 until bind runs.
     */
    private int mStageColor;

    /**
     * Artist id is used to build the artist URI; performance id and artist name are used for
     * favourites and analytics.
     */
    private int mArtistId;
    private int mPerformanceId;
    private String mArtistName;

    /**
     * Child views looked up in onFinishInflate, so they exist only when the tile is inflated from
     * a layout with these ids. bind and updateFavoriteState use them without null checks.
     */
    View bgContainer;
    TextView txtTitle;
    TextView txtInfo;
    View stageIndicator;
    FrameLayout viewContainer;

    /**
     * Left null in edit mode. The attach, detach and updateFavoriteState paths check for null
     * before using it.
     */
    private FavoritesDataProvider mFavoritesDataProvider;

    public PerformanceView(Context context) {
        super(context);
        init(context, null);
    }

    public PerformanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        // In layout preview the data provider is never fetched, so the tile renders with the
        // unbookmarked look.
        if (!isInEditMode()) {
            mFavoritesDataProvider = DataProviders.from(context).get(FavoritesDataProvider.class);
        }

        setOnClickListener(this);
        setOnLongClickListener(this);

        mInfoColorUnselected = StyleUtil.getColorFromStyle(
                getContext(), R.style.schedule_item_time,
                android.R.attr.textColor,
                0xFFCCCCCC);

        mInfoColorSelected = StyleUtil.getColorFromStyle(
                getContext(), R.style.schedule_item_time_favourite,
                android.R.attr.textColor,
                0xFFFFFFFF );

        mTitleColorSelected = StyleUtil.getColorFromStyle(
                getContext(), R.style.schedule_item_title_favourite,
                android.R.attr.textColor,
                0xFFFFFFFF );
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewContainer = ButterKnife.findById(this, R.id.view_container);
        bgContainer = ButterKnife.findById(this, R.id.bg_container);
        stageIndicator = ButterKnife.findById(this, R.id.stage_indicator);
        txtTitle = ButterKnife.findById(this, R.id.txt_title);
        txtInfo = ButterKnife.findById(this, R.id.txt_info);
    }

    @Override
    protected void onAttachedToWindow() {
        // Subscribing on attach and unsubscribing on detach keep the receiver registered only
        // while the tile is in a window, so detached tiles stop receiving favourites updates.
        if(mFavoritesDataProvider!=null)
            mFavoritesDataProvider.subscribeOnPerformances(mReceiver);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(mFavoritesDataProvider!=null)
            mFavoritesDataProvider.unsubscribe(mReceiver);

        super.onDetachedFromWindow();
    }

    /**
     * Any favourites broadcast repaints without animation. The long press path calls
     * updateFavoriteState itself, with animation.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFavoriteState(false);
        }
    };

    /**
     * Precondition: performance.artist_id must parse as a base-10 integer, or this throws
     * NumberFormatException. editionDate must be non-null for the timing text.
     */
    public void bind(Performance performance, int stageColor, EditionDate editionDate) {
        mPerformanceId = performance.id;
        // The id and colour are stored before updateFavoriteState, which reads both.
        mStageColor = stageColor;
        // A missing artist is replaced by an empty one, so the name fallbacks below never
        // dereference null.
        Artist artist = performance.artist.get();
        if (artist == null)
            artist = Artist.createEmpty();

        mArtistId = Integer.parseInt(performance.artist_id, 10);
        mArtistName = artist.name!=null ? artist.name.trim() : "";

        stageIndicator.setBackgroundColor(stageColor);

        updateFavoriteState(false);

        // The title falls back to the trimmed artist name when the performance has no name; if
        // both are missing, the title is empty.
        if (performance.name == null || TextUtils.isEmpty(performance.name)) {
            txtTitle.setText(artist.name!=null ? artist.name.trim() : "");
        } else {
            txtTitle.setText(performance.name.trim());
        }

        txtInfo.setText(performance.getFormattedTimingInfo(getContext(), editionDate.time_zone));

        // short performances get single-line texts
        if (performance.getEndMillis() - performance.getStartMillis() < 30 * 60 * 1000) {
            // The cutoff is 30 * 60 * 1000 = 1,800,000 ms. A 25-minute slot (1,500,000 ms) gets
            // one line per text, while exactly 30 minutes falls into the two-line branch.
            txtInfo.setMaxLines(1);
            txtInfo.setEllipsize(TextUtils.TruncateAt.END);
            txtTitle.setMaxLines(1);
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);

        }else{
            txtInfo.setMaxLines(2);
            txtInfo.setEllipsize(TextUtils.TruncateAt.END);
            txtTitle.setMaxLines(2);
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Reads the current bookmark state from the provider (false when there is none) and applies
     * the matching look. With animate, the background fades over 500 ms and the text colours
     * switch only when the fade ends.
     */
    private void updateFavoriteState(boolean animate) {

        boolean bookmarked = mFavoritesDataProvider != null
                ? mFavoritesDataProvider.isBookmarkedPerformance(mPerformanceId)
                : false;

        // stage color with zero alpha
        int transparentStageColor = mStageColor & 0xFFFFFF ;

        // Masking keeps the RGB bits and clears alpha; for example, 0xFF3366CC becomes 0x003366CC.
        // Fading between the two changes only opacity, not hue.
        if(bookmarked){

            if(animate){
                // Fades in from transparent to the full stage colour.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), transparentStageColor, mStageColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        bgContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // During the fade the old text colours stay; they are replaced here when
                        // the animation finishes.
                        txtTitle.setTextColor(mTitleColorSelected);
                        txtInfo.setTextColor(mInfoColorSelected);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                colorAnimation.setDuration(500);
                colorAnimation.start();
            }
            else{
                // The immediate path, used by bind and by the broadcast receiver.
                txtTitle.setTextColor(mTitleColorSelected);
                txtInfo.setTextColor(mInfoColorSelected);
                bgContainer.setBackgroundColor(mStageColor);
            }
        }
        else{
            if(animate){

                // The reverse fade, from full stage colour to transparent.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), mStageColor, transparentStageColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        bgContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Unbookmarked tiles show the title in the stage colour, so it stays
                        // readable on the now-transparent background.
                        txtTitle.setTextColor(mStageColor);
                        txtInfo.setTextColor(mInfoColorUnselected);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                colorAnimation.setDuration(500);
                colorAnimation.start();
            }
            else{
                txtTitle.setTextColor(mStageColor);
                txtInfo.setTextColor(mInfoColorUnselected);
                bgContainer.setBackgroundColor(transparentStageColor);
            }
        }
    }

    /**
     * For example, artist 42 and performance 7 open path artists/42 with tracking=schedule and
     * tracking.id=7.
     */
    @Override
    public void onClick(View v) {
        CoreApp app = CoreApp.from(v.getContext());
        Uri uri = app.getUriBuilder()
                .setPath("artists/" + mArtistId)
                .setParam("tracking", "schedule")
                .setParam("tracking.id", String.valueOf(mPerformanceId))
                .build();

        app.open(v.getContext(), uri);
    }

    @Override
    public boolean onLongClick(View v) {
        // The new state is the negation of the stored one. It is written before
        // updateFavoriteState so the repaint reads the new value.
        boolean isBookmarked = !mFavoritesDataProvider.isBookmarkedPerformance(mPerformanceId);
        mFavoritesDataProvider.setBookmarkedPerformance(mPerformanceId, isBookmarked);

        updateFavoriteState(true);

        if (isBookmarked) {
            Analytics.getAnalytics().trackPerformanceBookmarkAdd(mArtistName, String.valueOf(mPerformanceId));
        } else {
            Analytics.getAnalytics().trackPerformanceBookmarkRemove(mArtistName, String.valueOf(mPerformanceId));
        }
        // Returning true consumes the long press, so onClick does not also fire.
        return true;
    }

    /**
     * When the size changes, viewContainer is forced to fill the padded area exactly. For example,
     * a 200x100 tile with 8 px padding on every side gives the container 184x84 at (8, 8).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed && viewContainer!=null){
            int w = right-left-getPaddingLeft()-getPaddingRight();
            int h = bottom-top-getPaddingTop()-getPaddingBottom();

            int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            this.viewContainer.measure(widthSpec, heightSpec);
            this.viewContainer.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        }
    }
}
