/*
 * Hosts one PrivacyFragment under a toolbar and returns its result to the fragment that started
 * it. start packs the user flag, the Privacy value and the restricted users into the intent,
 * onCreate hands them to the fragment, and both back and the up arrow ask the fragment for its
 * result before closing.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.video.sharing.Privacy;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.AppBarActivity;

public class ConfigurePrivateStreamActivity extends AppBarActivity {

	public static final int REQUEST_CODE = 238;
	private static final String EXTRA_IS_SER = "extra_is_ser";
	private static final String EXTRA_PRIVACY = "extra_privacy";
	private static final String EXTRA_RESTRICTED_USER = "extra_restricted_user";

	/**
	 * Launches for result with REQUEST_CODE, so the caller's onActivityResult can match it;
	 * Privacy goes in as a Serializable extra and the users as parcelables.
	 */
	public static void start(Fragment fragment, boolean isUser, Privacy privacy, ArrayList<StreamerGroup> restrictedUsers) {
		Intent intent = new Intent(fragment.getContext(), ConfigurePrivateStreamActivity.class);
		intent.putExtra(EXTRA_IS_SER, isUser);
		intent.putExtra(EXTRA_PRIVACY, privacy);
		intent.putParcelableArrayListExtra(EXTRA_RESTRICTED_USER, restrictedUsers);
		fragment.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure_private_stream);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.private_stream_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		UiUtils.prepareContainer(findViewById(R.id.container));

		// Only on a first creation: after recreation the fragment manager restores the existing
		// fragment, and adding another would stack a duplicate in the container.
		if (savedInstanceState == null) {
			final Bundle extra = getIntent().getExtras();
			final Fragment fragment = PrivacyFragment.newInstance(
					extra.getBoolean(EXTRA_IS_SER),
                    (Privacy) extra.getSerializable(EXTRA_PRIVACY),
                    extra.getParcelableArrayList(EXTRA_RESTRICTED_USER));
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The fragment is asked for its result before super.onBackPressed closes the screen; the
		// up arrow routes here too, so both exits pass through this step.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment instanceof PrivacyFragment) {
			((PrivacyFragment) fragment).returnResult();
		}
		super.onBackPressed();
	}
}
