package com.mivorio.dev686881.app880142;

/**
 * Forwards the stream check results for one item to its Audio453665 owner.
 */
final class ItemFileCheckCallback implements MediaTaskListener
{
	final Audio453665 owner; // set by ctor		
	final AudioItem item;

	ItemFileCheckCallback(Audio453665 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		// Shoutcast info is shown for the item captured at construction, not whichever item is
		// current now.
		this.owner.showTrackInfo(this.item, shoutcastInfo);			
	}

	@Override
	public void onError( String html, int code)
	{
		// only the result codes -3 and -1 keep the returned page
		if (code == -3 || code == -1)
			this.owner.lastBadHtml = html;
	}
}
