/*
 * Receives tag data for an item and shows it in the track info panel and dialog: title and
 * description come from the item, while artist, album and year come from the tags.
 */
package com.mivorio.dev686881.app880142;

final class ItemTrackInfoListener implements TrackInfoListener {
	final Audio453665 owner; // set by ctor		
		final AudioItem item;
		
		ItemTrackInfoListener(Audio453665 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onTrackInfo(AudioTags info)
		{
			owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
			Audio453665.clearTrackInfo(owner);
			this.owner.trackInfoTitle = this.item.title;
			// Without tags the three tag fields are set to empty strings, so the panel never shows
			// values left over from an earlier track.
			if (info != null)
			{
				this.owner.trackInfoArtist = info.artist;
				this.owner.trackInfoAlbum = info.album;
				this.owner.trackInfoYear = info.year;
			}
			else
			{
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";				
			this.owner.trackInfoDescription = this.item.description;
			Audio453665.fillTrackInfoViews(this.owner);
			this.owner.showingTrackInfo = true;
			// Here the panel is shown after its views are filled, the reverse of ItemInfoRunnable.
			Audio453665.showTrackInfoPanel(this.owner);
			this.owner.showDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
			
		}
	}
