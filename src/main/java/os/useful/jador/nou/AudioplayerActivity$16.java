package os.useful.jador.nou;

final class AudioplayerActivity$16 implements TrackLookup.Listener {

	 AudioplayerActivity$16 (
		final AudioplayerActivity this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	final AudioplayerActivity this$0;
	final AudioItem item;

	@Override
	public final void onStatus(final String s, final int n) {
		// Only codes -3 and -1 keep the text in lookupErrorMessage; every other code is ignored.
		switch (n) {
			case -3:
			case -1:
				this$0.lookupErrorMessage = s;
				break;
		}
	}

	@Override
	public final void onResult(TrackLookupResult result) {
		this$0.onTrackLookupResult(item, result);
	}

}
