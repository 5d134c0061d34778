package com.ixlerel.dev863890.app957254;

final class Audioplayer_1610291336_493f4ea47f$16 implements StreamInfoFetcher.LookupListener {

    /**
     * Keeps the activity and the item whose metadata is being fetched, so results are applied to
     * that item.
     */
    Audioplayer_1610291336_493f4ea47f$16(Audioplayer_1610291336_493f4ea47f audioplayer_1610291336_493f4ea47f, AudioItem audioitem) {
        this$0 = audioplayer_1610291336_493f4ea47f;
        val$a = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        this$0.showTrackInfo(val$a, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store their message. All other codes are ignored.
        if (i == -3 || i == -1)
            this$0.lastStreamMessage = s;
    }

    final AudioItem val$a;
    final Audioplayer_1610291336_493f4ea47f this$0;
}
