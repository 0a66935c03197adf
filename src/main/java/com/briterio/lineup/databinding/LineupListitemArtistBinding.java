/*
 * Holds the views of one artist list row. bind looks each view up once by id inside the given
 * root, and the root must be an ArtistListItemView or the cast throws ClassCastException.
 */
package com.briterio.lineup.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briterio.lineup.R;
import com.briterio.lineup.view.ArtistListItemView;
import com.briterio.performers.view.FavoriteArtistButton;

/** The views of layout lineup_listitem_artist, as view binding generates them. */
public final class LineupListitemArtistBinding {

    /**
     * The row itself, which getRoot returns with its own type.
     */
    private final ArtistListItemView rootView;
    public final FavoriteArtistButton btnFavorite;
    public final ImageView imgArtist;
    public final TextView txtTitle;

    private LineupListitemArtistBinding(ArtistListItemView rootView, FavoriteArtistButton btnFavorite, ImageView imgArtist, TextView txtTitle) {
        this.rootView = rootView;
        this.btnFavorite = btnFavorite;
        this.imgArtist = imgArtist;
        this.txtTitle = txtTitle;
    }

    public ArtistListItemView getRoot() {
        return rootView;
    }

    /**
     * Each lookup searches the root and its descendants; the final fields keep this root's views
     * for the binding's whole life.
     */
    public static LineupListitemArtistBinding bind(View rootView) {
        return new LineupListitemArtistBinding((ArtistListItemView) rootView,
                rootView.findViewById(R.id.btn_favorite),
                rootView.findViewById(R.id.img_artist),
                rootView.findViewById(R.id.txt_title));
    }
}
