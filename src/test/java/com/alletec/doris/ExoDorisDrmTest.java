/*
 * Checks the DRM path of ExoDoris under Robolectric. Loading a protected source must fail with an
 * unsupported scheme. Yet the licence callback built from the same token must post to the licence
 * URL with the token as bearer authorisation and return the server's bytes.
 */
package com.alletec.doris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.ixvotro.dicemobile.ProcessReset;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.telrorix.shield.drm.entity.ActionToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExoDorisDrmTest {

    @After
    public void tearDown() {
        ProcessReset.reset();
    }

    @Test
    public void protectedSourceAsksTheLicenceServerWithTheTokensHeaders() throws Exception {
        try (MediaServer server = new MediaServer()) {
            String licenceUrl = server.put("/licence", new byte[]{7, 7});
            // The token goes through toJson and fromJson first, so the test also shows that the
            // licence URL and the JWT survive the JSON round trip used with JS.
            ActionToken token = ActionToken.fromJson(new ActionToken("asset", server.url("/protected.mpd"),
                    licenceUrl, "jwt-1", "widevine").toJson());
            Source source = new SourceBuilder(server.url("/protected.mpd"), "asset").build();
            ExoDoris player = new ExoDorisBuilder(ExoDorisTest.context()).build();

            // Robolectric has no CDM, so the player refuses the scheme before loading anything.
            try {
                player.load(source, token);
                fail();
            } catch (UnsupportedDrmException e) {
                assertEquals(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e.reason);
            }

            // Calls the callback directly with a dummy key request, since no DRM session will ever
            // make that request here.
            byte[] licence = player.buildDrmCallback(token)
                    .executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[]{1, 2}, ""));
            assertArrayEquals(new byte[]{7, 7}, licence);
            // Only the last recorded request is checked, so any earlier requests to the server do
            // not matter.
            MediaServer.Request request = server.requests.get(server.requests.size() - 1);
            assertEquals("POST /licence", request.method + " " + request.path);
            // Header values are lists, so the token must appear exactly once as "Bearer jwt-1".
            assertEquals(Collections.singletonList("Bearer jwt-1"), request.headers.get("Authorization"));
            player.release();
        }
    }
}
