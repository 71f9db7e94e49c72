package com.brameto.laguayutingtingoffline;

final class Audio594687_TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio594687    owner;
	final AudioItem item;

	Audio594687_TrackInfoCallback(
		Audio594687    owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo)
	{
		// The progress dialog is removed before the info dialog is shown.
		owner.removeDialog(Audio594687.DIALOG_GETTING_TRACK_INFO);
		owner.metadataTask = null;
		
		if (trackInfo != null)
		{
				owner.trackInfoTitle =
						item.title;
				owner.trackInfoArtist =
						trackInfo.artist;
				owner.trackInfoAlbum =
						trackInfo.album;
				owner.trackInfoYear =
						trackInfo.year;
				owner.trackInfoShoutcast =
						"";
		}
		else
		{
			// Without track info, the info dialog is still shown with the item title and
			// description and blank other fields.
			owner.trackInfoTitle =
				item.title;
			owner.trackInfoArtist =
				"";
			owner.trackInfoAlbum =
				"";
			owner.trackInfoYear =
				"";
			owner.trackInfoShoutcast =
				"";
		}
		owner.trackInfoDescription =
			item.description;
				
		owner.trackInfoScrollY = 0;

		// showingTrackInfo is set before pendingTrackItem is cleared and the info dialog is shown.
		owner.showingTrackInfo =
				true;
		
		owner.pendingTrackItem = null;

		owner.showDialog(Audio594687.DIALOG_TRACK_INFO);
	}
}
