/*
 * Holds the views of one artist grid cell, including the container frame. bind looks each view up
 * once by id inside the given root, and the root must be an ArtistGridItemView or the cast throws
 * ClassCastException.
 */
package com.briterio.lineup.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterio.lineup.R;
import com.briterio.lineup.view.ArtistGridItemView;
import com.briterio.performers.view.FavoriteArtistButton;

/** The views of layout lineup_listitem_grid_artist, as view binding generates them. */
public final class LineupListitemGridArtistBinding {

    private final ArtistGridItemView rootView;
    /**
     * The cell's container frame, looked up like the other views.
     */
    public final FrameLayout artistItemContainer;
    public final FavoriteArtistButton btnFavorite;
    public final ImageView imgArtist;
    public final TextView txtTitle;

    private LineupListitemGridArtistBinding(ArtistGridItemView rootView, FrameLayout artistItemContainer, FavoriteArtistButton btnFavorite, ImageView imgArtist, TextView txtTitle) {
        this.rootView = rootView;
        this.artistItemContainer = artistItemContainer;
        this.btnFavorite = btnFavorite;
        this.imgArtist = imgArtist;
        this.txtTitle = txtTitle;
    }

    /**
     * Returns the cell with its own type, so callers need no cast.
     */
    public ArtistGridItemView getRoot() {
        return rootView;
    }

    /**
     * Each lookup searches the root and its descendants; the final fields keep this root's views
     * for the binding's whole life.
     */
    public static LineupListitemGridArtistBinding bind(View rootView) {
        return new LineupListitemGridArtistBinding((ArtistGridItemView) rootView,
                rootView.findViewById(R.id.artist_item_container),
                rootView.findViewById(R.id.btn_favorite),
                rootView.findViewById(R.id.img_artist),
                rootView.findViewById(R.id.txt_title));
    }
}
