/*
 * Hosts a promo's detail page. start packs the promo as a parcelable extra, and onCreate shows a
 * PromoWebFragment for its link and uses its link header text as the title. The web page calls
 * back into openCamera and openUrl. openCamera goes straight to CameraCaptureActivity when
 * permissions are held; otherwise it shows a rationale dialog or requests camera and microphone
 * with code 101. When that result grants both, openCamera runs again.
 */
package ru.ok.streamer.ui.movies.promo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.main.AppBarActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.movies.promo.model.LocalizedText;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.permission.CameraPermissionFragment;
import ru.ok.streamer.ui.permission.PermissionUtils;

public class PromoInfoActivity extends AppBarActivity implements CameraPermissionFragment.CameraAccessListener{
    public static void start(Context context, Promo promo) {
        Intent intent = new Intent(context, PromoInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("promo", promo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private Promo getPromo() {
        Intent intent = getIntent();
        return intent.getParcelableExtra("promo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        ActionBar actionBar = getSupportActionBar();

        // Relies on setSupportActionBar above having installed the toolbar, so the action bar is
        // present; the promo extra set by start is likewise expected here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Promo promo = getPromo();
        LocalizedText link = promo.link;
        LocalizedText linkHeaderText = promo.linkHeaderText;

        // Without a link no fragment is added and the content area stays empty.
        if (link != null) {
            PromoWebFragment fragment = PromoWebFragment.newInstance(promo);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }

        if (linkHeaderText != null) {
            String title = linkHeaderText.localize();
            setTitle(title);
            toolbar.setTitle(title);
        }
    }

    private void onNavigateUp(View view) {
        finish();
    }

    void openCamera() {
        Promo promo = getPromo();
        if (promo != null) {
            if (!PermissionUtils.hasAllPermissions(this, CameraCaptureActivity.REQUIRED_PERMISSIONS)) {
                ensureCameraPermission();
            } else {
                startActivity(CameraCaptureActivity.createIntent(this, promo));
            }
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The URL is not opened here but handed as intent data to MainActivity.
     * FLAG_ACTIVITY_CLEAR_TOP closes the activities above a MainActivity already in this task,
     * this one included.
     */
    void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent stubIntent = new Intent(this.getApplicationContext(), MainActivity.class);
        stubIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stubIntent.setData(uri);
        startActivity(stubIntent);
    }

    private void ensureCameraPermission() {
        // When Android says a rationale should be shown, the dialog explains it first; otherwise
        // the system request is made directly through onPermissionGranted.
        if (PermissionUtils.shouldShowCameraOrMicRationale(this)) {
            showPermissionsDialog();
        } else {
            onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 101 is the one passed by onPermissionGranted. On success openCamera runs again and
        // now finds the permissions; on refusal the dialog is shown again.
        switch (requestCode) {
            case 101:
                if (PermissionUtils.hasAllPermissions(this.getApplicationContext(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                    openCamera();
                } else {
                    showPermissionsDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionsDialog () {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier copy of the dialog is removed so only one is shown, and
        // commitAllowingStateLoss lets this run from the permission result even after state has
        // been saved.
        Fragment prev = fm.findFragmentByTag("dialog_permissions");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        CameraPermissionFragment permissionFragment = (CameraPermissionFragment) CameraPermissionFragment.newInstance();
        ft.add(permissionFragment, "dialog_permissions");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPermissionGranted() {
        PermissionUtils.requestCameraAndMic(this, 101);
    }
}
