/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.telretra.wahiliaudiobible;

import android.widget.Toast;

final class Audio43087$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio43087$19(Audio43087 player)
    {
        owner = player;
    }

    final Audio43087 owner;
}
