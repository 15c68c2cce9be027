package com.mivorio.dev531981.app502656;

final class Radio192411TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	
	final AudioItem item;
	final Radio192411 this$0;

	Radio192411TrackResolveListener(Radio192411 radio192411,
			final AudioItem item) {
		this.this$0 = radio192411;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamInfo streamInfo) {
		this$0.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String htmlSnippet,
			final int bad_array_blocks_per_block_mod) {
		// Only codes -3 and -1 keep the HTML snippet; any other code leaves lastBadHtml unchanged.
		if (bad_array_blocks_per_block_mod == -3
				|| bad_array_blocks_per_block_mod == -1) {
			this$0.lastBadHtml = htmlSnippet;
		}
	}
	
}
