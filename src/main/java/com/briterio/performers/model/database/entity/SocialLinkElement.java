/*
 * Pairs a network with its link value and turns it into an icon style, an analytics name and an
 * opening action. SocialLinks.asList builds the elements by matching its fields to Type by
 * position, so the order of Type is part of the data. launch then hands the value to the
 * SocialLinkUtil opener for the network.
 */
package com.briterio.performers.model.database.entity;

import android.content.Context;

import com.briterio.base.util.SocialLinkUtil;
import com.briterio.performers.R;

/**
 * One of an artist's social links: its network and the handle, id or URL there.
 */
public class SocialLinkElement {

    /** The networks, in the order of the fields of {@link SocialLinks}. */
    public enum Type {
        /**
         * Order matters: asList pairs the nth SocialLinks value with the nth constant, so a new
         * network needs its field and its constant at the same position.
         */
        WEBSITE(R.style.SocialLinkIcon_Website), FACEBOOK(R.style.SocialLinkIcon_Facebook), TWITTER(R.style.SocialLinkIcon_Twitter),
        /**
         * Both YouTube kinds share one icon style, but launch still opens one as a channel and the
         * other as a user.
         */
        INSTAGRAM(R.style.SocialLinkIcon_Instagram), YOUTUBE_CHANNEL(R.style.SocialLinkIcon_YouTube), YOUTUBE_USER(R.style.SocialLinkIcon_YouTube),
        LINKEDIN(R.style.SocialLinkIcon_LinkedIn), VIMEO(R.style.SocialLinkIcon_Vimeo), TIKTOK(R.style.SocialLinkIcon_TikTok),
        SOUNDCLOUD(R.style.SocialLinkIcon_SoundCloud), SPOTIFY_ARTIST(R.style.SocialLinkIcon_Spotify), DEEZER_ARTIST(R.style.SocialLinkIcon_Deezer),
        APPLE_MUSIC_ARTIST(R.style.SocialLinkIcon_AppleMusic), TIDAL_ARTIST(R.style.SocialLinkIcon_Tidal), SNAPCHAT(R.style.SocialLinkIcon_Snapchat),
        REDDIT(R.style.SocialLinkIcon_Reddit), TWITCH(R.style.SocialLinkIcon_Twitch), ANGHAMI(R.style.SocialLinkIcon_Anghami),
        RESIDENT_ADVISOR(R.style.SocialLinkIcon_ResidentAdvisor);

        /** The theme of the link's icon: the one placeholder shape, tinted per network. */
        public final int iconStyle;

        Type(int iconStyle) {
            this.iconStyle = iconStyle;
        }
    }

    /**
     * As built by asList, the value is already trimmed.
     */
    public final Type type;
    public final String value;

    public SocialLinkElement(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    /** The network's name as analytics records it, e.g. "instagram". */
    public String getAnalyticsLink() {
        return type.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Opens the link in the network's app when it has one, else in the browser.
     */
    public boolean launch(Context context, String value) {
        // The value argument, not the field, is what gets opened, and the result is whatever the
        // chosen opener returns.
        switch (type) {
            case FACEBOOK: return SocialLinkUtil.openFacebookPage(context, value);
            case TWITTER: return SocialLinkUtil.openTwitterProfile(context, value);
            case INSTAGRAM: return SocialLinkUtil.openInstagramProfile(context, value);
            case YOUTUBE_CHANNEL: return SocialLinkUtil.openYoutubeChannel(context, value);
            case YOUTUBE_USER: return SocialLinkUtil.openYoutubeUser(context, value);
            case LINKEDIN: return SocialLinkUtil.openLinkedInProfile(context, value);
            case VIMEO: return SocialLinkUtil.openVimeoProfile(context, value);
            case TIKTOK: return SocialLinkUtil.openTikTokProfile(context, value);
            case SOUNDCLOUD: return SocialLinkUtil.openSoundCloudProfile(context, value);
            case SPOTIFY_ARTIST: return SocialLinkUtil.openSpotifyArtistPage(context, value);
            case DEEZER_ARTIST: return SocialLinkUtil.openDeezerArtistPage(context, value);
            case APPLE_MUSIC_ARTIST: return SocialLinkUtil.openAppleMusicArtistPage(context, value);
            case TIDAL_ARTIST: return SocialLinkUtil.openTidalArtistPage(context, value);
            case SNAPCHAT: return SocialLinkUtil.openSnapchatProfile(context, value);
            case REDDIT: return SocialLinkUtil.openRedditPage(context, value);
            case TWITCH: return SocialLinkUtil.openTwitchProfile(context, value);
            case ANGHAMI: return SocialLinkUtil.openAnghamiProfile(context, value);
            case RESIDENT_ADVISOR: return SocialLinkUtil.openResidentAdvisorProfile(context, value);
            // Every other constant has its own case above, so only WEBSITE arrives here.
            default: return SocialLinkUtil.openWebsite(context, value);
        }
    }
}
