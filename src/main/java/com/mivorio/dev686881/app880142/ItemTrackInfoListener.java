package com.mivorio.dev686881.app880142;

/**
 * Replaces dialog 3 with dialog 2, filled with this item's track info.
 */
final class ItemTrackInfoListener implements TrackInfoListener {
	final Audio453709 owner; // set by ctor		
		final AudioItem item;
		
		ItemTrackInfoListener(Audio453709 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			owner.removeDialog(3);
			Audio453709.stopBlinking(owner);
			this.owner.trackInfoTitle = this.item.title;
			if (info != null)
			{
				this.owner.trackInfoArtist = info.artist;
				this.owner.trackInfoAlbum = info.album;
				this.owner.trackInfoYear = info.year;
			}
			else
			{
				// A null info blanks these fields so values from an earlier track do not show.
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";				
			this.owner.trackInfoDescription = this.item.description;
			// Views are updated before showDialog(2) so the dialog opens with the new values.
			Audio453709.updateTrackInfoViews(this.owner);
			this.owner.showingTrackInfo = true;
			Audio453709.hideRefreshProgress(this.owner);
			this.owner.showDialog(2);
			
		}
	}
