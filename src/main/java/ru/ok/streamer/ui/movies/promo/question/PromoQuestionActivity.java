/*
 * Hosts the promo question flow in one content container. It starts on a choice screen, or on the
 * text form before Lollipop, and swaps in the text form or, after camera capture, the video form;
 * it ends on the finish screen. The fragments call back through OnMessageSentListener and
 * PromoStartListener, which this activity implements. Video capture first passes a permission
 * step: if permissions are held the picker opens, otherwise the system request or the rationale
 * dialog runs, and the permission result re-enters startVideoRecording.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.main.AppBarActivity;
import ru.ok.streamer.ui.permission.CameraPermissionFragment;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.ui.video.VideoPicker;

public class PromoQuestionActivity extends AppBarActivity implements CameraPermissionFragment.CameraAccessListener,
		PromoQuestionBaseFragment.OnMessageSentListener, PromoStartFragment.PromoStartListener {

	/**
	 * Request codes that route the permission answer and the picker result back to this activity's
	 * handlers.
	 */
	private static final int REQ_PERMISSION_FOR_CAMERA_ACTIVITY = 102;
	private static final int REQUEST_VIDEO = 1003;

	public static void start(Context context) {
		Intent intent = new Intent(context, PromoQuestionActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_question);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(R.string.promo_question_title);
		if (savedInstanceState != null) {
			// A recreated screen gets its form and back stack back from the saved state.
			return;
		}

		// Before Lollipop the choice screen is skipped and the text form is shown directly; on
		// those versions PromoStartFragment would only show a toast for the video option.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, PromoStartFragment.newInstance())
					.commit();
		} else {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, PromoTextFragment.newInstance())
					.commit();
		}
	}

	private void onNavigationClick(View v) {
		finish();
	}

	@Override
	public void onMessageSent() {
		// Flag 1 pops inclusively, so with a null name the whole back stack, including any text
		// form, is cleared before the finish screen replaces the content; Back then leaves the
		// activity instead of returning to an already sent form.
		getSupportFragmentManager().popBackStack(null, 1);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, PromoFinishFragment.newInstance())
				.commit();
	}

	@Override
	public void onVideoQuestionSelected() {
		startVideoRecording();
	}

	@Override
	public void onTextQuestionSelected() {
		// Added to the back stack so Back returns to the choice screen.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, PromoTextFragment.newInstance())
				.addToBackStack("text")
				.commit();
	}

	public void startVideoRecording() {
		// There are three outcomes: with all capture permissions held the picker opens; when a
		// rationale is due the explanation dialog comes first; otherwise the system request is
		// made and its answer arrives in onRequestPermissionsResult.
		if (PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
			VideoPicker.start(this, REQUEST_VIDEO);
		} else if (PermissionUtils.shouldShowMediaRationale(this)) {
			showPermissionDialog();
		} else {
			PermissionUtils.requestMediaPermissions(this, REQ_PERMISSION_FOR_CAMERA_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful picker result is handled; the video form gets the picked Uri and the
		// "removed" flag, which defaults to true when absent.
		if (requestCode == REQUEST_VIDEO && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getParcelableExtra("path_result");
			boolean deleteOnClose = data.getBooleanExtra("removed", true);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, PromoQuestionVideoFragment.newInstance(uri, deleteOnClose))
					.commit();
		}
	}

	private void showPermissionDialog() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Any dialog already shown under the same tag is removed first, so repeated calls leave a
		// single dialog.
		androidx.fragment.app.Fragment prev = fm.findFragmentByTag("dialog_permissions");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.addToBackStack(null);
		transaction.add(CameraPermissionFragment.newInstance(), "dialog_permissions");
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onPermissionGranted() {
		PermissionUtils.requestCameraAndMic(this, REQ_PERMISSION_FOR_CAMERA_ACTIVITY);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Grant state is re-read for camera and microphone rather than taken from grantResults; a
		// refusal reopens the rationale dialog.
		if (requestCode == REQ_PERMISSION_FOR_CAMERA_ACTIVITY) {
			if (PermissionUtils.hasAllPermissions(getApplicationContext(), Manifest.permission.CAMERA, Manifest
					.permission.RECORD_AUDIO)) {
				startVideoRecording();
			} else {
				showPermissionDialog();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
