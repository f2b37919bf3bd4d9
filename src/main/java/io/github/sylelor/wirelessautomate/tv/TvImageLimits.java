package io.github.sylelor.wirelessautomate.tv;

import org.jetbrains.annotations.Nullable;

/** The upload limits in one snapshot — {@link TvImageConfig#limits}. */
public record TvImageLimits(
        boolean enabled,
        boolean opsOnly,
        long bytesPerMinute,
        int maxFileBytes,
        int maxSize,
        int maxFrames,
        long maxWorldBytes,
        long maxPlayerBytes,
        int maxPerScreen,
        int cooldownMinutes) {
    /**
     * Same values as the defaults in TvImageConfig.define.
     */
    public static final TvImageLimits DEFAULT = new TvImageLimits(
            true, false, 32L * 1024 * 1024, 8 * 1024 * 1024, 1024, 240,
            4L * 1024 * 1024 * 1024, 0L, 8, 60);

    /**
     * The file size, dimension and frame ceilings for one file. Only GIFs may
     * have more than one frame.
     */
    @Nullable
    public TvImageRefusal check(TvImageFormat format, int width, int height, int frames, long bytes) {
        // Empty or negative sizes are refused as FILE_TOO_BIG.
        if (bytes <= 0 || bytes > maxFileBytes) return TvImageRefusal.FILE_TOO_BIG;
        if (width < 1 || height < 1 || width > maxSize || height > maxSize) return TvImageRefusal.TOO_LARGE;
        // A PNG or JPG must have exactly one frame. A GIF may have 1 to maxFrames.
        if (frames < 1 || frames > (format == TvImageFormat.GIF ? maxFrames : 1)) {
            return TvImageRefusal.TOO_MANY_FRAMES;
        }
        return null;
    }

    /**
     * The space caps: the shared world first, the player's quota next — names
     * the cap that was hit.
     */
    @Nullable
    public TvImageRefusal checkSpace(long worldBytes, long playerBytes, long size) {
        // 0 disables either cap. The world cap is tested first, so WORLD_FULL wins when both would
        // be hit.
        if (maxWorldBytes > 0 && worldBytes + size > maxWorldBytes) return TvImageRefusal.WORLD_FULL;
        if (maxPlayerBytes > 0 && playerBytes + size > maxPlayerBytes) return TvImageRefusal.QUOTA;
        return null;
    }

    /** The same limits with no world cap. */
    public TvImageLimits withoutWorldCap() {
        // A world cap of 0 is what makes checkSpace skip it.
        return new TvImageLimits(enabled, opsOnly, bytesPerMinute, maxFileBytes, maxSize,
                maxFrames, 0, maxPlayerBytes, maxPerScreen, cooldownMinutes);
    }
}
