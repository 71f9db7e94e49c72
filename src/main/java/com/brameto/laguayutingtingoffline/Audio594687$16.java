package com.brameto.laguayutingtingoffline;

/**
 * Listener holding the owner and item for a playlist metadata request.
 */
final class Audio594687$16
		implements PlaylistMetadataTask.Listener
{

	/*
	 * Captured Variables
	 */

	final Audio594687    owner;
	final AudioItem item;

	Audio594687$16(
		Audio594687    owner,
		AudioItem item)
	{
		super();

		// capture variables

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(
		ShoutcastInfo info)
	{
		Audio594687.access$3300(
			owner,
			item,
			info);
		return;
	}

	@Override
	public final void onFailure(
		String message,
		int code)
	{
		// only these failure codes mark the item's status page as bad
		switch (code)
		{
		// Only codes -3 and -1 store the item's uri in owner.lastBadHtml; other codes are ignored.
		case -3:
			// fall through
		case -1:
			owner.lastBadHtml = item.uri;
			break;
		}
		return;
	}
}
