package com.alletec.doris.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;

/**
 * Parser and unexpected loader errors get C.TIME_UNSET, so they are not retried. Other errors wait
 * longer each attempt: errorCount 1 gives 0 ms, 3 gives 2000 ms, and 6 or more is capped at 5000
 * ms.
 */
public class ExoDorisErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {
  @Override
  public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
    //delay in millis = minimum((errorCount - 1)*1000, 5000)
    return (
        loadErrorInfo.exception instanceof ParserException
            || loadErrorInfo.exception instanceof Loader.UnexpectedLoaderException
    ) ? C.TIME_UNSET : Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
  }
}
