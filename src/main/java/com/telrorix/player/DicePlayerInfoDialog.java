/*
 * Shows a video's title, date and description in a dialog docked to the bottom in portrait or the
 * right half in landscape. The caller hands over the information with setData, then onCreate
 * builds the views through createViews, which reads that data once. The scroll position is saved
 * under SCROLL_VIEW and read back in createViews from the bundle passed to onCreate.
 */
package com.telrorix.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceScrollView;
import com.telrorix.video.R;

public class DicePlayerInfoDialog extends AlertDialog
{

	private DceScrollView	scrollView;
	private ImageButton		closeButton;
	private TextView		subtitleTextView;
	private TextView		dateTextView;
	private TextView		descriptionTextView;

	private static final String	SCROLL_VIEW	= "SCROLL_VIEW";

	/**
	 * Read only in createViews, so it must be set before the dialog is created; null leaves all
	 * three text views empty.
	 */
	private VideoInformation	data;

	protected DicePlayerInfoDialog( Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener )
	{
		super( context, cancelable, cancelListener );
	}

	protected DicePlayerInfoDialog( Context context, int theme )
	{
		super( context, theme );
	}

	protected DicePlayerInfoDialog( Context context )
	{
		super( context );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Orientation is read once here, so window placement follows the configuration at creation
		// time.
		boolean isPortrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		createViews( isPortrait, savedInstanceState );
	}

	public void setData( VideoInformation data )
	{
		this.data = data;
	}

	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle outState = super.onSaveInstanceState();
		// scrollView is assigned only in createViews, so this relies on onCreate having run first.
		outState.putParcelable( SCROLL_VIEW, scrollView.onSaveInstanceState() );

		return outState;
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	// Private methods

	private void createViews( boolean isPortrait, Bundle savedInstanceState )
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics( metrics );

		// Inflating with a null root gives the view no layout params; setContentView must come
		// before the height assignments below, which read them.
		ViewGroup parent = (ViewGroup) getLayoutInflater().inflate( R.layout.dce_player_info, null );

		setContentView( parent );

		if ( isPortrait )
		{
			getWindow().setGravity( Gravity.BOTTOM );
			// Full width and as tall as the screen is wide, so a 1080 by 1920 portrait screen
			// gives a 1080 by 1080 window at the bottom.
			getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, metrics.widthPixels );
			parent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else
		{
			getWindow().setGravity( Gravity.RIGHT | Gravity.TOP );
			// Half the screen width at full height, so a 1920-pixel-wide screen gives a 960-pixel
			// panel at the top right.
			getWindow().setLayout( metrics.widthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT );
			parent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		closeButton = (ImageButton) parent.findViewById( R.id.dce_info_close );
		closeButton.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				dismiss();
			}
		} );

		scrollView = (DceScrollView) parent.findViewById( R.id.dce_info_scroll_view );

		subtitleTextView = (TextView) parent.findViewById( R.id.dce_info_subtitle );
		dateTextView = (TextView) parent.findViewById( R.id.dce_info_date );
		descriptionTextView = (TextView) parent.findViewById( R.id.dce_info_description );

		subtitleTextView.setText( data != null ? data.getTitle() : null );
		dateTextView.setText( data != null ? data.getDate() : null );
		descriptionTextView.setText( data != null ? data.getDescription() : null );

		// Null on first creation, when there is no scroll position to restore.
		if ( savedInstanceState != null )
		{
			Parcelable scrollState = savedInstanceState.getParcelable( SCROLL_VIEW );
			scrollView.onRestoreInstanceState( scrollState );
		}

		applyTranslations();
	}

	private void applyTranslations()
	{
		// Looked up on the dialog after setContentView, so the inflated layout must contain this
		// id.
		TextView titleTextView = (TextView) findViewById( R.id.dce_info_dialog_title );
		titleTextView.setText(
		    DiceLocalizedStrings.getInstance().string( DiceLocalizedStrings.StringId.player_settings_information_title ) );
	}
}
