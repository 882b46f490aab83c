/*
 * Turns taps on video annotations into actions. Album, group and profile subscriptions go through
 * AnnotationConverter, and album, group, product and profile pages are opened, with stats logged
 * under the current stream id. Subscription requests use createCallback, which on success applies
 * a per-type state change to the item and refreshes its list, and on failure shows an error toast.
 * Subclasses implement onActionCompleted, which runs around navigation actions. setItem must be
 * called before clicks that log stats, or the logged id is null.
 */
package ru.ok.streamer.ui.player.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import ru.ok.android.util.function.Consumer;
import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.streamer.ui.player.annotationconvert.AnnotationConverter;
import ru.ok.streamer.ui.player.annotationstats.AnnotationStats;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.web.WebActivity;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.item.AnnotationItem;
import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.group.GroupLinkData;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.model.profile.ProfileLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkItem;
import ru.ok.video.annotations.ux.lists.AnnotationListView;
import ru.ok.video.annotations.ux.b.view.compact.AnnotationItemListener;
import ru.ok.video.annotations.ux.lists.view.subscription.SubscriptionAnnotationListener;
import ru.ok.video.annotations.ux.b.view.wide.WideAnnotationItemListener;

public abstract class AnnotationActionHandler implements AnnotationListView.AnnotationListener {

	protected final Activity activity;
	/**
	 * Id of the stream set through setItem; null until then and passed unchanged to
	 * AnnotationStats.
	 */
	private String itemId;

	public AnnotationActionHandler(Activity activity) {
		this.activity = activity;
	}

	public void setItem(Stream stream){
		this.itemId = stream.id;
	}

	@Override
	public void onItemClick(AnnotationListView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> listView, Annotation annotation, AlbumSubscriptionData item) {
		// On success the item becomes selected and enabled, and the list is redrawn.
		AnnotationConverter.notifyAlbumSubscription(item, createCallback(listView, item, AnnotationActionHandler::enableItem));
	}

	/**
	 * Used by the broadcast subscription path; clears selection and disables the item.
	 */
	private static void disableItem(AlbumSubscriptionData item){
		item.setSelected(false);
		item.setEnabled(false);
	}

	private static void enableItem(AlbumSubscriptionData item){
		item.setSelected(true);
		item.setEnabled(true);
	}

	@Override
	public void onInfoClick(AnnotationListView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> listView, Annotation annotation, AlbumSubscriptionData item) {
		// Follows the same request path as onItemClick, but the success step disables the item
		// instead of enabling it.
		AnnotationConverter.notifyAlbumSubscriptionBroadcast(item, createCallback(listView, item, AnnotationActionHandler::disableItem));
	}

	@Override
	public void onItemClick(AnnotationListView<GroupLinkData, GroupLink, WideAnnotationItemListener> listView, Annotation annotation, GroupLinkData item) {
		AnnotationConverter.notifyGroupLink(item, createCallback(listView, item, AnnotationActionHandler::enableItem));
	}

	private static void enableItem(GroupLinkData item){
		item.setSelected(true);
		item.setEnabled(true);
	}

	@Override
	public void onInfoClick(AnnotationListView<GroupLinkData, GroupLink, WideAnnotationItemListener> listView, Annotation annotation, GroupLinkData item) {
		// Navigation happens first, then onActionCompleted.
		GroupProfileActivity.open(activity, item.getTitle());
		onActionCompleted();
	}

	@Override
	public void onImageAnnotationClick(AnnotationListView listView, Annotation annotation, MovieLinkData item) {
		AnnotationStats.logMovieLink(itemId, item);
	}

	@Override
	public void onActionClick(AnnotationListView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> listView, Annotation annotation, AlbumSubscriptionData item) {
		// When the "ru.ok.android" package is found, the album URL is sent to that app; otherwise
		// it opens in the in-app WebActivity.
		final boolean isOkInstalled = isAppInstalled(activity , "ru.ok.android");
		// item.title is appended to the URL as is, with no encoding.
		final String albumUrl = "https://m.ok.ru/album/" + item.title;
		if (isOkInstalled) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(albumUrl));
			intent.setPackage("ru.ok.android");
			activity.startActivity(intent);
		} else {
			WebActivity.start(activity, albumUrl);
		}
		onActionCompleted();
		AnnotationStats.logAlbumSubscription(itemId, item);
	}

	private boolean isAppInstalled(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a package it cannot find, which is
			// taken as not installed.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected abstract void onActionCompleted();

	@Override
	public void onImageAnnotationClick(AnnotationListView listView, Annotation annotation, ProductData item) {
		// Here onActionCompleted runs before the product page opens, unlike the group and profile
		// paths, which call it afterwards.
		onActionCompleted();
		AnnotationConverter.openProductPage(activity, item);
		AnnotationStats.logProductLink(itemId, item);
	}

	/**
	 * The bound ties listView and item to one item type so changeItem gets the right overload. The
	 * captured item instance is changed before refreshList redraws.
	 */
	private <ItemType extends Parcelable & AnnotationItem> AnnotationConverter.AnnotationCallback createCallback(
			AnnotationListView<ItemType, ?, ?> listView, ItemType item, Consumer<ItemType> changeItem) {
		return new AnnotationConverter.AnnotationCallback() {
			@Override
			public void onSuccess() {
				changeItem.accept(item);
				listView.refreshList();
			}

			@Override
			public void onFailure() {
				// activity is final and set in the constructor, so this is null only if null was
				// passed in.
				if (activity != null) {
					Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void onImageAnnotationClick(AnnotationListView<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> listView, Annotation annotation, ProfileLinkItem item) {
		AnnotationConverter.notifyProfileLink(item, createCallback(listView, item, AnnotationActionHandler::enableItem));
	}

	/**
	 * For profile links, success selects and expands the item rather than enabling it.
	 */
	private static void enableItem(ProfileLinkItem item){
		item.setSelected(true);
		item.setExpanded(true);
	}

	@Override
	public void onStatusAnnotation(AnnotationListView<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> listView, Annotation annotation, ProfileLinkItem item) {
		// Opens the user profile by the item's title, with null as the third argument.
		UserProfileActivity.startWithoutSubscribers(activity, item.getTitle(), null);
		onActionCompleted();
	}
}
