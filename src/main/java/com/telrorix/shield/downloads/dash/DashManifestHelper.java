/*
 * Walks a parsed DASH manifest without changing it. getFormats flattens every period's adaptation
 * sets into one list of representation formats. getDefaultKIds reads each of those formats' DRM
 * init data, keeps only version 1 common PSSH boxes and pulls their key ids out as UUID strings.
 */
package com.telrorix.shield.downloads.dash;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the formats and the default key ids (cenc:default_KID) out of a DASH manifest.
 */
public class DashManifestHelper {

    private DashManifestHelper() {
    }

    /**
     * The format of every representation, period by period.
     */
    public static List<Format> getFormats(DashManifest manifest) {
        // Keeps manifest order, period by period, so a representation repeated in two periods
        // appears twice.
        List<Format> formats = new ArrayList<>();
        for (int i = 0; i < manifest.getPeriodCount(); i++) {
            for (AdaptationSet adaptationSet : manifest.getPeriod(i).adaptationSets) {
                for (Representation representation : adaptationSet.representations) {
                    formats.add(representation.format);
                }
            }
        }
        return formats;
    }

    /**
     * The manifest's default key ids, each once. The parser keeps them as a version 1 common PSSH
     * box: the key count sits after the size, type, version, flags and system id (28 bytes).
     */
    public static List<String> getDefaultKIds(DashManifest manifest) {
        List<String> kIds = new ArrayList<>();
        for (Format format : getFormats(manifest)) {
            DrmInitData drmInitData = format.drmInitData;
            // The null check sits in the loop condition, so a format with no DRM init data is
            // simply skipped.
            for (int i = 0; drmInitData != null && i < drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = drmInitData.get(i);
                if (C.COMMON_PSSH_UUID.equals(schemeData.uuid) && schemeData.data != null
                        && PsshAtomUtil.parseVersion(schemeData.data) == 1) {
                    ByteBuffer pssh = ByteBuffer.wrap(schemeData.data);
                    // Absolute getInt and getLong read big-endian, which is ByteBuffer's default
                    // and the byte order of PSSH boxes.
                    int count = pssh.getInt(28);
                    for (int k = 0; k < count; k++) {
                        // Key k fills bytes 32 + 16k to 47 + 16k and is read as two longs. With
                        // two keys, k=0 reads at 32 and 40 and k=1 reads at 48 and 56.
                        String kId = new UUID(pssh.getLong(32 + k * 16), pssh.getLong(40 + k * 16)).toString();
                        // Formats may carry the same key id, so this check keeps each id once, in
                        // the order first seen.
                        if (!kIds.contains(kId)) {
                            kIds.add(kId);
                        }
                    }
                }
            }
        }
        return kIds;
    }
}
