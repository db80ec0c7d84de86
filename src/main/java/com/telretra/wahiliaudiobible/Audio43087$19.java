package com.telretra.wahiliaudiobible;

import android.widget.Toast;

final class Audio43087$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio43087$19(Audio43087 player)
    {
        owner = player;
    }

    final Audio43087 owner;
}
