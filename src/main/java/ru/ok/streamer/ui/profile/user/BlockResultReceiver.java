/*
 * Turns the result of a chat block request into feedback on the profile fragment. Result code 1
 * shows the success toast and records the user as blocked through applyBlockState; any other code
 * shows the failure toast only. The handler given to the constructor picks the thread, and
 * UserProfileFragment passes one on the main looper.
 */
package ru.ok.streamer.ui.profile.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import ru.ok.live.R;
import ru.ok.streamer.chat.PlayerDataManager;

class BlockResultReceiver extends ResultReceiver {
    final UserProfileFragment fragment;
    final PlayerDataManager playerData;

    BlockResultReceiver(UserProfileFragment fragment, Handler handler, PlayerDataManager playerData) {
        super(handler);
        this.fragment = fragment;
        this.playerData = playerData;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == 1) {
            // The toast is skipped once the fragment is detached, but on success the block state
            // is still applied.
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), R.string.block_user_success, Toast.LENGTH_SHORT).show();
            }
            fragment.applyBlockState(this.playerData, true);
        } else {
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), R.string.block_user_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
