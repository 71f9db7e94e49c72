package com.brameto.laguayutingtingoffline;

/**
 * Listener holding the owner and item for a playlist metadata request.
 */
final class Audio594687_StreamInfoListener
		implements PlaylistMetadataTask.Listener
{
	final Audio594687    owner;
	final AudioItem item;

	Audio594687_StreamInfoListener(
		Audio594687    owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(
		ShoutcastInfo info)
	{
		owner.showTrackInfo(
			item,
			info);
	}

	@Override
	public final void onFailure(
		String message,
		int code)
	{
		// only these failure codes mark the item's status page as bad
		switch (code)
		{
		// Only a page of another form and no answer store the item's uri in
		// owner.lastBadStatusPageUri; other codes are ignored.
		case PlaylistMetadataTask.BAD_PAGE:
			// fall through
		case PlaylistMetadataTask.NO_ANSWER:
			owner.lastBadStatusPageUri = item.uri;
			break;
		}
	}
}
