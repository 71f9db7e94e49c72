package com.brameto.laguayutingtingoffline;

import android.widget.Toast;

final class Audio594687$19
		implements Runnable
{

	/*
	 * Captured Variables
	 */

	final Audio594687    owner;

	Audio594687$19(
		Audio594687    owner)
	{
		super();

		// capture variables

		this.owner = owner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast. The track info fields are left untouched.
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
		return;
	}
}
