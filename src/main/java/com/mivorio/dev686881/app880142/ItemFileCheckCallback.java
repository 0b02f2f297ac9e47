package com.mivorio.dev686881.app880142;

/**
 * Forwards the stream check results for one item to its Audio453709 owner.
 */
final class ItemFileCheckCallback implements StreamInfoTask.FileCheckCallback
{
	final Audio453709 owner; // set by ctor		
	final AudioItem item;

	ItemFileCheckCallback(Audio453709 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		// Shoutcast info is shown for the item captured at construction, not whichever item is
		// current now.
		Audio453709.showTrackInfo(this.owner, this.item, shoutcastInfo);			
	}

	@Override
	public void onHtmlResponse( String html, int magicHtmlCode)
	{
		// only the result codes -3 and -1 keep the returned page
		if (magicHtmlCode == -3 || magicHtmlCode == -1)
			this.owner.lastBadHtml = html;
	}
}
