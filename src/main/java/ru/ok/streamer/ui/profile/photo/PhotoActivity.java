/*
 * Shows one full-screen picture, which may be a user's photo, a group's photo or a message
 * attachment, chosen by the integer extra that start writes. onCreate reads the extras and sets up
 * a white-titled toolbar with an up arrow. It attaches the gesture helper to the image view and
 * then fetches the picture URL on the network executor. The URL is handed back to the UI thread to
 * load. A tap on the picture shows or hides the action bar, and each new drawable in the view
 * triggers an update of the gesture helper.
 */
package ru.ok.streamer.ui.profile.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import photo.gesture.ImageAttacher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ru.ok.net.error.ApiException;
import ru.ok.request.ParamsRequest;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.json.JsonBody;
import ru.ok.a.n.parser.group.GroupParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.ui.main.BaseActivity;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class PhotoActivity extends BaseActivity {


    /**
     * isUser picks the lookup in fetchPictureUrl: 0 is a user id, 1 a group id, 2 a message
     * attachment id, and any other value makes the background fetch throw. The extra keys here
     * must match the ones onCreate reads.
     */
    public static void start(Context context, String id, int isUser, String title) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("extra_is_user", isUser);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_TITLE", title);
        context.startActivity(intent);
    }

    private ImageAttacher photoHelper;
    private ImageGlideUrlView avatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        final String id = extras.getString("extra_id");
        String title = extras.getString("extra_TITLE");
        final int isUser = extras.getInt("extra_is_user");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        avatarView = findViewById(R.id.avatar);
        photoHelper = new ImageAttacher(avatarView);
        // The tap coordinates are passed along, but toggleActionBar only flips the bar's
        // visibility.
        photoHelper.setOnViewTapListener((targetView, x, y) -> toggleActionBar(targetView, x, y));
        // The gesture helper is updated after every drawable change so its zoom and pan bounds
        // match the loaded picture rather than the empty view.
        avatarView.setSetImageDrawableListener(this::onAvatarLoaded);

        NetworkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                try {
                    url = fetchPictureUrl(id, isUser);
                } catch (ApiException | JSONException e) {
                    DebugLog.error(e);
                    return;
                }
                // The view may only be touched on the UI thread, so the URL crosses back there
                // before loading.
                runOnUiThread(() -> loadAvatar(url));
            }

            private void loadAvatar(final String url) {
                // The request can outlive the screen, and loading into a finishing activity is
                // skipped.
                if (isFinishing()) {
                    return;
                }
                avatarView.loadUrl(url, 0);
            }

            private String fetchPictureUrl(String id, int isUser) throws ApiException, JSONException {
                final ApiClient client = ApiClient.getInstance();
                if (isUser == 0) {
                    // For a user, the first element of the response array is read and its
                    // pic640x480 field is returned; optString yields an empty string if the field
                    // is absent.
                    final JsonBody response = client.executeRequest(new UserInfoRequest(new StringParamWriter(id), true, UserField.pic640x480, UserField.INTERNAL_PIC_ALLOW_EMPTY));
                    JSONObject jsonObject = response.getJsonArray().getJSONObject(0);
                    return jsonObject.optString("pic640x480");
                } else if (isUser == 1){
                    final JsonBody response = client.executeRequest(new GroupInfoRequest(new StringParamWriter(id) , GroupField.AVATAR, GroupField.UID, GroupField.GROUP_MAIN_PHOTO));
                    JSONObject jsonObject = response.getJsonArray().getJSONObject(0);
                    // For a group, the first group in the response is parsed and its photo URL is
                    // used.
                    return GroupParser.parseGroup(jsonObject).getPhotoUrl();
                } else if (isUser == 2){
                    // For an attachment, the id goes out as attach_ids and the pic1024max of the
                    // first returned attachment is used. A missing field throws JSONException,
                    // which run catches and logs.
                    final JsonBody response = client.executeRequest(new ParamsRequest("messagesV2.getAttachedResources")
                            .addParam("attach_ids", id)
                            .addParam("fields", "attachment_photo.pic1024max"));
                    JSONArray userAttachments = response.getJsonObject().getJSONArray("attachments");
                    return userAttachments.getJSONObject(0).getString("pic1024max");
                } else {
                    // This exception is not one of the types run catches, so it leaves the
                    // runnable on the executor thread.
                    throw new RuntimeException("unknown pic type");
                }
            }
        });
    }

    private void toggleActionBar(View targetView, float x, float y) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    private void onAvatarLoaded() {
        photoHelper.update();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back; any other item is reported as unhandled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
