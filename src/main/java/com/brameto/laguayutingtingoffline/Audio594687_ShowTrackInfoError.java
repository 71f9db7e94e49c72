package com.brameto.laguayutingtingoffline;

import android.widget.Toast;

final class Audio594687_ShowTrackInfoError
		implements Runnable
{
	final Audio594687    owner;

	Audio594687_ShowTrackInfoError(
		Audio594687    owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes the progress dialog and shows a long toast. The track info fields are left
		// untouched.
		owner.removeDialog(Audio594687.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
