package com.ixlerel.dev863890.app957254;

final class Audioplayer_1602191350_485d7c723d$17 implements InfoCallback
{
	final Audioplayer_1602191350_485d7c723d this$0;
	final AudioItem val$item;

	Audioplayer_1602191350_485d7c723d$17(Audioplayer_1602191350_485d7c723d player, AudioItem item)
	{
		this$0 = player;
		val$item = item;
	}

	/**
	 * Every info field is assigned before showDialog(2), so the dialog never shows the previous
	 * track's values.
	 */
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.infoTitle = val$item.title;
		// A null trackInfo clears artist, album and genre to empty strings.
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = val$item.uri;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearPendingTrack();
		this$0.showDialog(2);
	}
}
