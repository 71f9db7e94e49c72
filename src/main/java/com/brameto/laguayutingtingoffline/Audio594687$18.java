package com.brameto.laguayutingtingoffline;

final class Audio594687$18
		implements Runnable
{

	/*
	 * Captured Variables
	 */

	final Audio594687    owner;
	final AudioItem item;

	Audio594687$18(
		Audio594687    owner,
		AudioItem item)
	{
		super();

		// capture variables

		this.owner = owner;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item title and description.
		owner.removeDialog(3);
		Audio594687.access$5300(owner);

		// Unlike $17, access$5500 runs here before the fields are filled and before
		// showingTrackInfo is set.
		Audio594687.access$5500(owner);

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

		Audio594687.access$5100(owner);

		owner.showingTrackInfo =
				true;

		owner.showDialog(2);
		return;
	}
}
