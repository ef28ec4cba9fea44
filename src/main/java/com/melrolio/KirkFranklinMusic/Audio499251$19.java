package com.melrolio.KirkFranklinMusic;

import android.widget.Toast;

final class Audio499251$19 implements Runnable {

    final Audio499251 audio;

    Audio499251$19(Audio499251 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Audio499251 serves as the Context for the toast. Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
