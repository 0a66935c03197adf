/*
 * Holds an artist's links as Gson reads them and flattens them for display through asList.
 */
package com.briterio.performers.model.database.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist's links ("links" in the API), one handle, id or URL per network. Stored as JSON.
 */
public class SocialLinks {

    public String website;
    public String facebook;
    public String twitter;
    public String instagram;
    public String youtube;
    public String youtube_user;
    public String linkedin;
    public String vimeo;
    public String tiktok;
    public String soundcloud;
    /**
     * The JSON key differs from the field name; the other fields use their own names as keys.
     */
    @SerializedName("spotify_artist")
    public String spotifyArtistId;
    @SerializedName("deezer_artist")
    public String deezerArtistId;
    public String apple_music;
    public String tidal;
    public String snapchat;
    public String reddit;
    public String twitch;
    public String anghami;
    public String resident_advisor;

    /**
     * The links that are set, in the order of {@link SocialLinkElement.Type}.
     */
    public List<SocialLinkElement> asList() {
        // Same order and the same length (19) as SocialLinkElement.Type: values[i] becomes
        // types[i], so a mismatch would give a link the wrong network.
        String[] values = {website, facebook, twitter, instagram, youtube, youtube_user, linkedin, vimeo, tiktok, soundcloud,
                spotifyArtistId, deezerArtistId, apple_music, tidal, snapchat, reddit, twitch, anghami, resident_advisor};
        List<SocialLinkElement> list = new ArrayList<>();
        SocialLinkElement.Type[] types = SocialLinkElement.Type.values();
        for (int i = 0; i < values.length; i++) {
            // Null and "" are skipped, while a value of only spaces passes and is kept as "" after
            // trimming. For example, instagram "  band " gives INSTAGRAM with "band".
            if (!TextUtils.isEmpty(values[i])) {
                list.add(new SocialLinkElement(types[i], values[i].trim()));
            }
        }
        return list;
    }
}
