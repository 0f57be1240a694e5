/*
 * Recognizes a two-finger tap repeated tapCount times from MotionEvents passed to onTouchEvent,
 * calling onTwoFingerTap on success. Counts and timestamps persist across calls, so every event of
 * a gesture must be fed in order.
 */
package com.telrorix.player;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class DceTwoFingerTapDetector
{
	private final int	tapCount;

	private long		mLastTouchTime;

	private boolean		mSeparateTouches;

	private byte		mTwoFingerTapCount;

	/**
	 * Window in milliseconds: an ACTION_DOWN later than this after the last recorded touch
	 * restarts counting, and the final ACTION_UP must come within it.
	 */
	private final static int							TIMEOUT	= ViewConfiguration.getDoubleTapTimeout() + 100;

	public abstract void onTwoFingerTap();

	public DceTwoFingerTapDetector( int tapCount )
	{
		if ( tapCount <= 0 )
		{
			throw new RuntimeException( "Tap count needs to be greater than 0" );
		}

		this.tapCount = tapCount;
		reset( 0 );
	}

	private void reset( long time )
	{
		mLastTouchTime = time;
		mSeparateTouches = false;
		mTwoFingerTapCount = 0;
	}

	public boolean onTouchEvent( MotionEvent event )
	{
		switch ( event.getActionMasked() )
		{
		case MotionEvent.ACTION_DOWN:
			if ( mLastTouchTime == 0 || event.getEventTime() - mLastTouchTime > TIMEOUT )
			{
				reset( event.getDownTime() );
			}
			break;

		case MotionEvent.ACTION_UP:
			// A first ACTION_UP before tapCount taps only marks that a full release happened; it
			// never fires the callback.
			if ( !mSeparateTouches && mTwoFingerTapCount < tapCount )
			{
				mSeparateTouches = true;
				break;
			}

			if ( mTwoFingerTapCount == tapCount && event.getEventTime() - mLastTouchTime < TIMEOUT )
			{
				onTwoFingerTap();
				mLastTouchTime = 0;
				return true;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Only a lift that leaves one finger counts as a tap; a lift from three or more
			// fingers clears the time, so the next ACTION_DOWN restarts.
			if ( event.getPointerCount() == 2 )
			{
				mTwoFingerTapCount++;
				mLastTouchTime = event.getDownTime();
			}
			else
			{
				mLastTouchTime = 0;
			}
			break;
		}

		return false;
	}
}
