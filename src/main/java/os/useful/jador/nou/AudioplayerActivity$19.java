package os.useful.jador.nou;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	 AudioplayerActivity$19 (
		final AudioplayerActivity this$0) {
		this.this$0 = this$0;
	}

	final AudioplayerActivity this$0;

	@Override
	public final void run() {
		// Only dialog 3 is removed, and the track fields are left unchanged.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
