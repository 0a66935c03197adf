/*
 * Maps a track row for the ORM, whose repository is named on the entity annotation. isComplete
 * separates playable tracks from the rest, and equality ties a track to its playlist.
 */
package com.briterio.base.model.model;

import android.text.TextUtils;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;

import com.briterio.playlist.model.repository.MusicTrackRepository;

import java.util.Objects;

/**
 * A music track, of a playlist or of an artist (stored in the artist's tracks_json).
 */
@Entity(repositoryClass = MusicTrackRepository.class)
public class MusicTrack implements BaseEntity {

    @PrimaryKey
    @Column
    public String id;

    @Column
    public String title;

    @Column
    public String artist_name;

    /** The track's URI in its streaming service, e.g. "spotify:track:...". */
    @Column
    public String track_uri;

    /**
     * A track built in code counts as published until this field is set false.
     */
    @Column
    public boolean published = true;

    @Column
    public String playlistId;

    @Column
    public String externalPlaylistId;

    @Column
    public String backgroundImage;

    @Column
    public String playerIcoImage;

    @Column
    public String artist_spotify_id;

    @Column
    public String artist_deezer_id;

    @Override
    public String getId() {
        return id;
    }

    /** A track can be played once it has an id, a title and a URI. */
    public boolean isComplete() {
        // TextUtils.isEmpty treats null and "" alike, so either one fails the check.
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(track_uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MusicTrack)) return false;
        MusicTrack other = (MusicTrack) o;
        // Two tracks are equal only when both id and playlistId match, so the same id in two
        // playlists gives two unequal tracks; title and URI never count. hashCode uses the same
        // two fields, so hash-based sets agree with equals.
        return Objects.equals(id, other.id) && Objects.equals(playlistId, other.playlistId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, playlistId);
    }
}
