/*
 * Shows a channel's profile screen from the ChannelItem passed in the launching intent, with its
 * avatar, title, subtitle, subscribe button and a ChannelVideosFragment that lists its videos. The
 * header background is a small, cropped and blurred copy of the channel icon, or of its image URL
 * as a fallback, loaded with Glide and crossfaded over the previous background. onLayoutReady runs
 * once after creation and again after each configuration change, once the next layout pass has
 * finished, because the crop size comes from the toolbar's measured size. Subscribe taps go
 * through LikeActionManager and copy the new state onto the cached ChannelItem.
 */
package ru.ok.streamer.ui.channels.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import ok.android.utils.ShareUtils;

import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.ui.channels.adapter.ChannelViewHolder;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.profile.BaseProfileActivity;
import ru.ok.streamer.ui.widget.CrossfadeDrawable;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;
import ru.ok.streamer.utils.glide.BlurTransformation;
import ru.ok.streamer.utils.glide.CropTransformation;

public class ChannelProfileActivity extends BaseProfileActivity
{

  /**
   * Filled lazily by getChannel; markSubscribed and markUnsubscribed write the subscription flag
   * into it, so later reads see the current state.
   */
  private ChannelItem channel;

  /**
   * The channel travels as a parcelable under "extra_channel", the key getChannel reads back.
   */
  public static void start(Context context, ChannelItem channel) {
    Intent starter = new Intent(context, ChannelProfileActivity.class);
    starter.putExtra("extra_channel", channel);
    context.startActivity(starter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile_channel);
    ChannelItem channelParcel = getChannel();
    ((ImageGlideCircleView) findViewById(R.id.activity_profile_channel__avatar))
        .loadUrl(channelParcel.channel.iconUrl, R.drawable.ic_profile_empty);
    TextView nameView = (TextView) findViewById(R.id.activity_profile_channel__channel_name);
    TextView subsView = (TextView) findViewById(R.id.activity_profile_channel__channel_subs);
    nameView.setText(channelParcel.channel.title);
    subsView.setText(ChannelViewHolder.buildSubtitle(this, channelParcel.channel));
    // On recreation the fragment manager restores the existing fragment, so it is added only on
    // first creation; adding it again would stack a second list.
    if (savedInstanceState == null) {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.activity_profile_channel__channel_videos_fragment_container,
          ChannelVideosFragment.newInstance(getChannel()));
      fragmentTransaction.commit();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onLayoutReady();
    showSubscribeButton(getChannel().channel.subscribed);
  }

  @Override
  protected void shareProfile() {
  }

  /**
   * Reads the intent extra once and then reuses the same object for the life of the activity.
   */
  private ChannelItem getChannel() {
    if (channel == null) {
      channel = getIntent().getParcelableExtra("extra_channel");
    }
    return channel;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.channel_profile, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      // Opens the group page or the owner's profile through openProfile.
      case R.id.menu_open_profile:
        openProfile();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void markSubscribed() {
    super.markSubscribed();
    // Keeps the cached item in step with the button, so the next tap toggles the right way.
    getChannel().channel.subscribed = true;
  }

  @Override
  protected void markUnsubscribed() {
    super.markUnsubscribed();
    getChannel().channel.subscribed = false;
  }

  /** Subscribes to the channel's owner, a group or a user, as the group and user pages do. */
  @Override
  protected void onSubscribeAction() {
    ChannelItem item = getChannel();
    LikeActionManager likes = LikeActionManager.getInstance();
    // Without an auth token the login flow opens instead, and the subscription state stays
    // unchanged.
    if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
      SessionLauncher.startSessionCreateForResult(this, true, 0);
    } else if (item.channel.subscribed) {
      // A group owner takes precedence; when group is null the user is used instead.
      if (item.group != null) likes.unsubscribeGroup(item.group.uid); else likes.unsubscribeUser(item.user.uid);
      markUnsubscribed();
    } else {
      if (item.group != null) likes.subscribeGroup(item.group.uid); else likes.subscribeUser(item.user.uid);
      markSubscribed();
    }
  }

  @Override
  protected void onLayoutReady() {
    String imageUrl = getChannel().channel.iconUrl;
    // Falls back to the channel's image URL when the icon URL is null or empty.
    if (TextUtils.isEmpty(imageUrl)) imageUrl = getFallbackImageUrl();
    if (TextUtils.isEmpty(imageUrl)) {
      // With neither URL available, a plain gray background is crossfaded in.
      applyBlurredBackground(null);
      return;
    }
    Context appContext = getApplicationContext();
    BlurTransformation blurTransformation = new BlurTransformation(appContext, 25);
    // The bitmap is cropped to one eighth of the toolbar size before the blur (radius 25) is
    // applied, so a 1080x480 toolbar gives a 135x60 image that is blurred and then stretched over
    // the header.
    CropTransformation cropTransformation =
        new CropTransformation(collapsingToolbar.getWidth() / 8, collapsingToolbar.getHeight() / 8);
    Glide.with(this).asBitmap().load(imageUrl).transform(cropTransformation, blurTransformation)
        .into(new SimpleTarget<Bitmap>() {
          @Override
          public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            applyBlurredBackground(bitmap);
          }
        });
  }

  /**
   * Crossfades from what the previous CrossfadeDrawable was fading towards to the new drawable; if
   * the background is not a CrossfadeDrawable, the old side is null.
   */
  private void applyBlurredBackground(Bitmap b) {
    Drawable oldDrawable = collapsingToolbar.getBackground();
    Drawable oldTarget = null;
    if (oldDrawable instanceof CrossfadeDrawable) {
      oldTarget = ((CrossfadeDrawable) oldDrawable).getTarget();
    }
    Drawable newDrawable = null;
    if (b == null) {
      newDrawable = new ColorDrawable(getResources().getColor(R.color.gray_33));
    } else {
      newDrawable = new BitmapDrawable(getResources(), b);
    }

    CrossfadeDrawable xFade = new CrossfadeDrawable(newDrawable, oldTarget,
        target -> ChannelProfileActivity.onBackgroundDrawn(target),
        160);
    collapsingToolbar.setBackground(xFade);
  }

  private static void onBackgroundDrawn(Drawable target) {

  }

  private String getFallbackImageUrl() {
    ChannelItem channelParcel = getChannel();
    return channelParcel != null ? channelParcel.channel.imageUrl : null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The toolbar size may change with the configuration, so the background is rebuilt after the
    // next layout pass rather than right away.
    collapsingToolbar.getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  @Override
  public void onGlobalLayout() {
    // The listener removes itself first so it fires once per configuration change.
    collapsingToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    onLayoutReady();
  }

  @Override
  protected void openProfile() {
    ChannelItem channelParcel = getChannel();
    // Prefers the simple user's id for a group page, then the user's uid for a profile page; if
    // neither is set, nothing opens.
    if (channelParcel.getSimpleUser() != null && channelParcel.getSimpleUser().getId() != null) {
      ShareUtils.openUrl(this, "http://ok.ru/group/" + channelParcel.getSimpleUser().getId());
    } else if (channelParcel.getUser() != null && !TextUtils.isEmpty(channelParcel.getUser().uid)) {
      ShareUtils.openUrl(this, "http://ok.ru/profile/" + channelParcel.getUser().uid);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
