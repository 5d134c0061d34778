package com.ixlerel.dev863890.app957254;

final class Audioplayer_1602191350_485d7c723d$16 implements StreamInfoFetcher.LookupListener
{
	final Audioplayer_1602191350_485d7c723d this$0;
	final AudioItem val$item;

	Audioplayer_1602191350_485d7c723d$16(Audioplayer_1602191350_485d7c723d player, AudioItem item)
	{
		this$0 = player;
		val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this$0.showTrackInfo(val$item, info);
	}

	/**
	 * Only codes -3 and -1 record the message. Other codes are ignored.
	 */
	@Override
	public final void onError(String message, int code)
	{
		if(code == -3 || code == -1)
		{
			this$0.lookupErrorMessage = message;
		}
	}
}
