package com.ixlerel.dev863890.app957254;

import android.widget.Toast;

final class Audioplayer_1602191350_485d7c723d$19
	implements Runnable
{
	final Audioplayer_1602191350_485d7c723d this$0;

	Audioplayer_1602191350_485d7c723d$19(Audioplayer_1602191350_485d7c723d player)
	{
		this$0 = player;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
