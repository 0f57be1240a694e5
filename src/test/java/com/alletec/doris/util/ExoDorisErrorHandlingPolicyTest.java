/*
 * Checks the retry delays the policy returns. Parser errors and unexpected loader errors get no
 * retry. For plain IOExceptions the delay grows with the error count until it stops at 5000 ms.
 */
package com.alletec.doris.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;

import org.junit.Test;

import java.io.IOException;

public class ExoDorisErrorHandlingPolicyTest {

    /**
     * Only the exception and errorCount vary; the load event (id 0, an empty Uri) and the media
     * data are the same for every call.
     */
    private static long delayFor(IOException exception, int errorCount) {
        return new ExoDorisErrorHandlingPolicy().getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(
                new LoadEventInfo(0, new DataSpec(Uri.EMPTY), 0), new MediaLoadData(C.DATA_TYPE_MEDIA), exception, errorCount));
    }

    @Test
    public void parserAndUnexpectedErrorsAreNotRetriedOthersWaitLongerUpToFiveSeconds() {
        assertEquals(C.TIME_UNSET, delayFor(new ParserException("bad"), 1));
        assertEquals(C.TIME_UNSET, delayFor(new Loader.UnexpectedLoaderException(new RuntimeException()), 1));
        // A first error retries at once, 3 errors wait 2000 ms, by 6 the delay reaches 5000 and at
        // 9 it stays there.
        assertEquals(0, delayFor(new IOException(), 1));
        assertEquals(2000, delayFor(new IOException(), 3));
        assertEquals(5000, delayFor(new IOException(), 6));
        assertEquals(5000, delayFor(new IOException(), 9));
    }
}
