/*
 * Describes an audio track asset: an AudioSource plus an optional title and artist, stored under
 * AudioTrackAsset in the asset config. It moves between components as a Parcelable. The base asset
 * fields are written first and its own three fields after them, and the parcel constructor reads
 * them back in the same order.
 */
package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.decoder.AudioSource;

/**
 * An audio track that can be laid over a video, with its title and artist for display.
 */
public class AudioTrackAsset extends AbstractAsset {
    private final AudioSource audioSource;
    @Nullable
    private final String title;
    @Nullable
    private final String artist;

    public AudioTrackAsset(@NonNull String id, @NonNull AudioSource audioSource) {
        // Leaves title and artist null, for a track that has nothing to display.
        this(id, audioSource, null, null);
    }

    public AudioTrackAsset(@NonNull String id, @NonNull AudioSource audioSource, @Nullable String title, @Nullable String artist) {
        super(id);
        this.audioSource = audioSource;
        this.title = title;
        this.artist = artist;
    }

    /**
     * Reads in the order writeToParcel writes: the base fields through super, then source, title
     * and artist. Changing the order on either side shifts every later field.
     */
    protected AudioTrackAsset(Parcel parcel) {
        super(parcel);
        audioSource = parcel.readParcelable(AudioSource.class.getClassLoader());
        title = parcel.readString();
        artist = parcel.readString();
    }

    @NonNull
    public AudioSource getAudioSource() {
        return audioSource;
    }

    @Nullable
    public String fetchTitle() {
        return title;
    }

    @Nullable
    public String fetchArtist() {
        return artist;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(audioSource, flags);
        dest.writeString(title);
        dest.writeString(artist);
    }

    /**
     * Two tracks are equal when their id and audio source match. Title and artist are not
     * compared, so relabelled copies of one track count as the same track.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof AudioTrackAsset && ((AudioTrackAsset) other).getId().equals(getId())
                && ((AudioTrackAsset) other).audioSource.equals(audioSource);
    }

    @Override
    public int hashCode() {
        // Hashing only the id stays consistent with equals, because equal tracks always share an
        // id.
        return getId().hashCode();
    }

    @NonNull
    @Override
    public Class<? extends AbstractAsset> getConfigType() {
        return AudioTrackAsset.class;
    }

    /**
     * Lets a Parcel rebuild tracks through the protected parcel constructor.
     */
    public static final Parcelable.Creator<AudioTrackAsset> CREATOR = new Parcelable.Creator<AudioTrackAsset>() {
        @Override
        public AudioTrackAsset createFromParcel(Parcel source) {
            return new AudioTrackAsset(source);
        }

        @Override
        public AudioTrackAsset[] newArray(int size) {
            return new AudioTrackAsset[size];
        }
    };
}
