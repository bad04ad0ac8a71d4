package os.useful.jador.nou;

final class AudioplayerActivity$17 implements TrackInfoListener {

	 AudioplayerActivity$17 (
		final AudioplayerActivity this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	final AudioplayerActivity this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.dismissProgress();
		this$0.trackTitle = item.title;
		// With null info, artist, album and year become empty strings. Title and description
		// always come from item, and the comment is always cleared.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfo();
		this$0.trackInfoReady = true;
		this$0.refreshControls();
		// Shown only after every track field is assigned and trackInfoReady is set.
		this$0.showDialog(2);
	}

}
