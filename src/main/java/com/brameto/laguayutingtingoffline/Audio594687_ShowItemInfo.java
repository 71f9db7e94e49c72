package com.brameto.laguayutingtingoffline;

final class Audio594687_ShowItemInfo
		implements Runnable
{
	final Audio594687    owner;
	final AudioItem item;

	Audio594687_ShowItemInfo(
		Audio594687    owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item title and description.
		owner.removeDialog(Audio594687.DIALOG_GETTING_TRACK_INFO);
		owner.metadataTask = null;

		// Unlike Audio594687_TrackInfoCallback, pendingTrackItem is cleared here before the
		// fields are filled and before showingTrackInfo is set.
		owner.pendingTrackItem = null;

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
		owner.trackInfoDescription =
				item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo =
				true;

		owner.showDialog(Audio594687.DIALOG_TRACK_INFO);
	}
}
