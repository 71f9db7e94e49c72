package com.brameto.laguayutingtingoffline;

final class Audio594687$17
		implements TrackInfoCallback
{

	/*
	 * Captured Variables
	 */

	final Audio594687    owner;
	final AudioItem item;

	Audio594687$17(
		Audio594687    owner,
		AudioItem item)
	{
		super();

		// capture variables

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio594687.access$5300(owner);
		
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
			// Without track info, dialog 2 is still shown with the item title and description and
			// blank other fields.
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
				
		Audio594687.access$5100(owner);

		// showingTrackInfo is set before access$5500 runs and dialog 2 is shown.
		owner.showingTrackInfo =
				true;
		
		Audio594687.access$5500(owner);

		owner.showDialog(2);
		return;
	}
}
