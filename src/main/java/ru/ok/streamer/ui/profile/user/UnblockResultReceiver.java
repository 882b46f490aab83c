/*
 * Mirrors BlockResultReceiver for unblocking. Result code 1 shows the unblock success toast and
 * records the user as unblocked through applyBlockState; any other code shows the failure toast
 * only. The fragment builds it with a main-looper handler, so both branches run on the UI thread.
 */
package ru.ok.streamer.ui.profile.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import ru.ok.live.R;
import ru.ok.streamer.chat.PlayerDataManager;

class UnblockResultReceiver extends ResultReceiver {
    final UserProfileFragment fragment;
    final PlayerDataManager playerData;

    UnblockResultReceiver(UserProfileFragment fragment, Handler handler, PlayerDataManager playerData) {
        super(handler);
        this.fragment = fragment;
        this.playerData = playerData;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == 1) {
            // The toast is skipped once the fragment is detached, but on success the unblocked
            // state is still applied.
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), R.string.un_block_user_success, Toast.LENGTH_SHORT).show();
            }
            fragment.applyBlockState(this.playerData, false);
        } else {
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), R.string.un_block_user_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
