package os.useful.jador.nou;

final class AudioplayerActivity$18 implements Runnable {

	 AudioplayerActivity$18 (
		final AudioplayerActivity this$0, final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	final AudioplayerActivity this$0;
	final AudioItem item;

	@Override
	public final void run() {
		// Sets the same fields as the null-info path of AudioplayerActivity$17, except that
		// refreshControls runs before trackInfoReady becomes true.
		this$0.removeDialog(3);
		this$0.dismissProgress();
		this$0.refreshControls();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfo();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

}
