package com.ixlerel.dev863890.app957254;

final class Audioplayer_1602191350_485d7c723d$18
	implements Runnable
{
	final Audioplayer_1602191350_485d7c723d this$0;
	final AudioItem val$item;

	Audioplayer_1602191350_485d7c723d$18(Audioplayer_1602191350_485d7c723d player, AudioItem item)
	{
		this$0 = player;
		val$item = item;
	}

	/**
	 * Same as the track-info callback but without track info. All fields except title and url are
	 * cleared before showDialog(2).
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.clearPendingTrack();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$item.uri;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
