/*
 * Bridges stream annotations and the player's annotation models. toAnnotation maps the stream type
 * to a model type and builds the matching model object with its duration and items, and for polls
 * and text it also attaches source info. The notify methods build a social request from the tapped
 * item's title and pass it to dispatchCallback. dispatchCallback runs the request on
 * NetworkExecutor and reports success or failure on the UI thread through a weakly held callback.
 * openProductPage opens a product page in WebActivity.
 */
package ru.ok.streamer.ui.player.annotationconvert;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ok.android.client.ApiClient;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.request.BaseRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.a.p.c.subscription.SubscribeByAlbumOwnerRequest;
import ru.ok.api.social.request.SubscribeChannelRequest;
import ru.ok.api.social.request.UnsubscribeChannelRequest;
import ru.ok.api.group.request.JoinGroupRequest;
import ru.ok.streamer.annotation.AlbumSubscriptionAnnotation;
import ru.ok.streamer.annotation.GroupLinkAnnotation;
import ru.ok.streamer.annotation.MovieLinkAnnotation;
import ru.ok.streamer.annotation.PollResultAnnotation;
import ru.ok.streamer.annotation.PollSetResultAnnotation;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.ui.web.WebActivity;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationInfo;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.group.GroupLinkData;
import ru.ok.video.annotations.item.movie.MovieLink;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.item.poll.PollSetResult;
import ru.ok.video.annotations.model.item.poll.PollResultItem;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.model.profile.ProfileLinkItem;
import ru.ok.video.annotations.model.text.TextAnnotation;
import ru.ok.video.annotations.model.text.TextItem;

public final class AnnotationConverter {

    /**
     * Does nothing unless activity and data are both non-null and both section and id are
     * non-empty.
     */
    public static void openProductPage(Activity activity, ProductData data) {
        if (data != null && activity != null) {
            String section = data.getSection();
            String id = data.getId();
            if (!TextUtils.isEmpty(section) && !TextUtils.isEmpty(id)) {
                // Example: section "toys" and id "42" give a path ending in
                // sections/toys/products/42, followed by the fixed st.ePT query parameter.
                String productUrl = "https://ok.ru/mall/sections/" + section + "/products/" + id
                        + "?st.ePT=cn:shoppingtv";
                WebActivity.start(activity, productUrl);
            }
        }
    }

    /**
     * Builds a join request from the item's title, with false as its second argument; the outcome
     * reaches callback through dispatchCallback.
     */
    public static void notifyGroupLink(GroupLinkData data, AnnotationCallback callback) {
        dispatchCallback(callback, new JoinGroupRequest(data.getTitle(), false));
    }

    /**
     * Subscribes by the album item's title; the outcome reaches callback through dispatchCallback.
     */
    public static void notifyAlbumSubscription(AlbumSubscriptionData data, AnnotationCallback callback) {
        dispatchCallback(callback, new SubscribeChannelRequest(data.getTitle()));
    }

    /**
     * Sends an unsubscribe request built from the album item's title, through the same dispatch
     * path as the subscribe call.
     */
    public static void notifyAlbumSubscriptionBroadcast(AlbumSubscriptionData data, AnnotationCallback callback) {
        dispatchCallback(callback, new UnsubscribeChannelRequest(data.getTitle()));
    }

    /**
     * Builds an owner-subscription request from the profile item's title, with null as its second
     * argument and the LIVE channel type.
     */
    public static void notifyProfileLink(ProfileLinkItem data, AnnotationCallback callback) {
        dispatchCallback(callback, new SubscribeByAlbumOwnerRequest(data.getTitle(), null, ChannelsByOwnerRequest.ChannelType.LIVE));
    }

    // Runs the request in the background; the callback is held weakly and notified on the UI thread.
    private static void dispatchCallback(AnnotationCallback callback, BaseRequest request) {
        // Holding the callback weakly keeps a pending request from keeping it reachable; if it is
        // collected before the result arrives, nothing is called.
        final WeakReference<AnnotationCallback> wrCallback = new WeakReference<>(callback);
        NetworkExecutor.execute(() -> checkAndNotify(request, wrCallback));
    }

    /**
     * Runs on the executor thread. Any exception from execute or isSuccess is treated as a
     * failure, so each request posts exactly one of notifySuccess or notifyFailure.
     */
    private static void checkAndNotify(BaseRequest request, WeakReference<AnnotationCallback> wrCallback) {
        try {
            if (SuccessUtils.isSuccess(ApiClient.getInstance().execute(request))) {
                notifySuccess(wrCallback);
            } else {
                notifyFailure(wrCallback);
            }
        } catch (Exception e) {
            notifyFailure(wrCallback);
        }
    }

    private static void notifyFailure(WeakReference<AnnotationCallback> wrCallback) {
        ThreadUtil.runOnUiThread(() -> callOnFailure(wrCallback));
    }

    /**
     * The reference is read on the UI thread when the result is delivered; a null means the
     * callback is gone, and the result is dropped.
     */
    private static void callOnFailure(WeakReference<AnnotationCallback> wrCallback) {
        AnnotationCallback callback = wrCallback.get();
        if (callback != null) {
            callback.onFailure();
        }
    }

    private static void notifySuccess(WeakReference<AnnotationCallback> wrCallback) {
        ThreadUtil.runOnUiThread(() -> callOnSuccess(wrCallback));
    }

    /**
     * Same as callOnFailure: a callback that has already been collected gets no onSuccess.
     */
    private static void callOnSuccess(WeakReference<AnnotationCallback> wrCallback) {
        AnnotationCallback callback = wrCallback.get();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Maps the eight listed stream constants to the model constants of the same name. Any other
     * value reaches UNKNOWN, and toAnnotation then returns null for it.
     */
    private static AnnotationType toAnnotationType(ru.ok.streamer.annotation.AnnotationType type) {
        switch (type) {
            case ALBUM_SUBSCRIPTION:
                return AnnotationType.ALBUM_SUBSCRIPTION;
            case PRODUCT_LINK:
                return AnnotationType.PRODUCT_LINK;
            case POLL:
                return AnnotationType.POLL;
            case POLL_RESULT:
                return AnnotationType.POLL_RESULT;
            case POLL_SET_RESULT:
                return AnnotationType.POLL_SET_RESULT;
            case MOVIE_LINK:
                return AnnotationType.MOVIE_LINK;
            case GROUP_LINK:
                return AnnotationType.GROUP_LINK;
            case TEXT:
                return AnnotationType.TEXT;
        }
        return AnnotationType.UNKNOWN;
    }

    /**
     * Returns null when viewData is null. Otherwise it copies the expanded flag, the userId and
     * every customParams entry into a new AnnotationInfo.
     */
    private static AnnotationInfo toAnnotationInfo(final ru.ok.streamer.annotation.Annotation.AnnotationViewData viewData) {
        AnnotationInfo info = null;
        if (viewData != null) {
            info = new AnnotationInfo(viewData.expanded, viewData.userId);
            for (String key : viewData.customParams.keySet()) {
                info.putParam(key, viewData.customParams.get(key));
            }
        }
        return info;
    }

    /**
     * The annotation and its annotationType must be non-null; a null annotationType throws
     * NullPointerException in the switch. Each case casts to the matching stream class, so an
     * annotationType that disagrees with the object's class throws ClassCastException. Returns null for UNKNOWN, for polls without a
     * question and for any unlisted type.
     */
    public static Annotation toAnnotation(ru.ok.streamer.annotation.Annotation annotation) {
        AnnotationType type = toAnnotationType(annotation.annotationType);
        final int duration = annotation.duration;
        AnnotationInfo info = toAnnotationInfo(annotation.viewData);
        // Only the POLL, POLL_RESULT, POLL_SET_RESULT and TEXT cases pass info to setSource; the
        // link and subscription results carry only their duration and items.
        switch (type) {
            case ALBUM_SUBSCRIPTION: {
                AlbumSubscription res = new AlbumSubscription();
                res.setDuration(duration);
                // Each album becomes one item, in list order, with its id, name, icon URL and
                // subscribed flag.
                List<AlbumSubscriptionAnnotation.AlbumSubscription> albums = ((AlbumSubscriptionAnnotation) annotation).albums;
                for (AlbumSubscriptionAnnotation.AlbumSubscription album : albums) {
                    res.addItem(new AlbumSubscriptionData(album.id, album.name, album.iconUrl, album.subscribed));
                }
                return res;
            }
            case PRODUCT_LINK: {
                ru.ok.video.annotations.model.product.ProductLinkAnnotation res = new ru.ok.video.annotations.model.product.ProductLinkAnnotation();
                res.setDuration(duration);
                List<ru.ok.streamer.annotation.ProductLinkAnnotation.Product> products = ((ru.ok.streamer.annotation.ProductLinkAnnotation) annotation).products;
                for (ru.ok.streamer.annotation.ProductLinkAnnotation.Product product : products) {
                    // A null image URL becomes a null Uri, as in the group case below.
                    res.addItem(new ProductData(product.id, product.title, product.section, product.price, product.imageUrl == null ? null : Uri.parse(product.imageUrl)));
                }
                return res;
            }
            case MOVIE_LINK: {
                MovieLink res = new MovieLink();
                res.setDuration(duration);
                final List<MovieLinkAnnotation.Movie> movies = ((MovieLinkAnnotation) annotation).movies;
                for (MovieLinkAnnotation.Movie movie : movies) {
                    // Each movie keeps its own duration and live flag, separate from the
                    // annotation's display duration set above.
                    res.addItem(new MovieLinkData(movie.id, movie.name, movie.live, movie.duration, Uri.parse(movie.imageUrl)));
                }
                return res;
            }
            case POLL: {
                final ru.ok.streamer.annotation.PollAnnotation pollAnnotation = (ru.ok.streamer.annotation.PollAnnotation) annotation;
                // A poll with no question falls through to the break, and the method returns null.
                if (pollAnnotation.question != null) {
                    // The type string is parsed through Poll.PollType.parse; the end time and the
                    // minimum and maximum choices come from the question.
                    final Poll poll = new Poll(
                            pollAnnotation.question.id,
                            pollAnnotation.question.title,
                            pollAnnotation.question.description,
                            Poll.PollType.parse(pollAnnotation.question.type),
                            pollAnnotation.question.finished,
                            pollAnnotation.question.anonymous,
                            pollAnnotation.question.multiple,
                            pollAnnotation.question.endTime,
                            pollAnnotation.question.minChoices,
                            pollAnnotation.question.maxChoices
                    );
                    PollAnnotation result = new PollAnnotation(poll);
                    result.setDuration(duration);
                    result.setSource(info);
                    // Options are added in answer order, each converted by toPollOption.
                    for (ru.ok.streamer.annotation.PollAnnotation.PollAnswer answer : pollAnnotation.question.answers) {
                        poll.addOption(toPollOption(answer));
                    }
                    return result;
                }
                break;
            }
            case POLL_RESULT: {
                final PollResultAnnotation pollAnnotation = (PollResultAnnotation) annotation;
                if (pollAnnotation.question != null) {
                    // No end time or choice limits are read for a poll result; -1 fills those
                    // three positions.
                    final Poll poll = new Poll(
                            pollAnnotation.question.id,
                            pollAnnotation.question.title,
                            pollAnnotation.question.description,
                            Poll.PollType.parse(pollAnnotation.question.type),
                            pollAnnotation.question.finished,
                            pollAnnotation.question.anonymous,
                            pollAnnotation.question.multiple,
                            -1L,
                            -1,
                            -1
                    );
                    PollResult result = new PollResult(poll);
                    for (ru.ok.streamer.annotation.PollAnnotation.PollAnswer answer : pollAnnotation.question.answers) {
                        poll.addOption(toPollOption(answer));
                    }
                    result.setDuration(duration);
                    result.setSource(info);
                    return result;
                }
                break;
            }
            case POLL_SET_RESULT: {
                final PollSetResultAnnotation pollAnnotation = (PollSetResultAnnotation) annotation;
                // Totals, set id, winner flag and lottery flag are taken from the annotation's
                // getters.
                PollSetResult result = new PollSetResult(
                        pollAnnotation.getTotalAmount(),
                        pollAnnotation.getWinnersTotalCount(),
                        pollAnnotation.getPollSetId(),
                        pollAnnotation.isWinner(),
                        pollAnnotation.isLottery()
                );
                result.setDuration(duration);
                result.setSource(info);
                // Each winner becomes one result item, in list order, carrying its id, full name,
                // image URL and amount won.
                for (PollSetResultAnnotation.Winner w : pollAnnotation.winners) {
                    result.addResult(new PollResultItem(w.id, w.fullName, w.imageUrl, w.amountWon));
                }
                return result;
            }
            case GROUP_LINK: {
                GroupLinkAnnotation groupAnnotation = (GroupLinkAnnotation) annotation;
                GroupLink res = new GroupLink();
                res.setDuration(groupAnnotation.duration);
                for (GroupLinkAnnotation.GroupItem i : groupAnnotation.groups) {
                    // A null image URL becomes a null Uri; the subscribed flag is copied as is.
                    res.addItem(new GroupLinkData(i.id, i.name, i.imageUrl == null ? null : Uri.parse(i.imageUrl), i.subscribed));
                }
                return res;
            }
            case TEXT: {
                final ru.ok.streamer.annotation.TextAnnotation textAnnotation = (ru.ok.streamer.annotation.TextAnnotation) annotation;
                final List<TextItem> items = new ArrayList<>();
                // The token type is converted by enum name: a constant named X is looked up with
                // fromName("X"). A token without a style gets null dimensions.
                for (ru.ok.streamer.annotation.TextAnnotation.Token token : textAnnotation.tokens) {
                    items.add(new TextItem(token.text,
                            TextItem.ItemType.fromName(token.type.name()),
                            token.style == null ? null : new TextItem.Dimensions(token.style.background, token.style.fontColor)));
                }
                // The annotation-level style is required here; its color, alignment and font size
                // become the text style.
                TextAnnotation.TextStyle textStyle = new TextAnnotation.TextStyle(
                        textAnnotation.style.color,
                        textAnnotation.style.alignment,
                        textAnnotation.style.fontSize
                );
                TextAnnotation result = new TextAnnotation(items, textStyle);
                result.setDuration(duration);
                result.setSource(info);
                return result;
            }
        }
        // Reached for UNKNOWN, for a poll or poll result without a question, and for any type the
        // switch does not list.
        return null;
    }

    /**
     * Copies the id, the title, the user's own answer, the answered counter and the right-answer
     * flag.
     */
    private static PollOption toPollOption(ru.ok.streamer.annotation.PollAnnotation.PollAnswer answer) {
        return new PollOption(answer.id, answer.title, answer.userAnswer, answer.answeredCounter, answer.rightAnswer);
    }

    /**
     * For each dispatched request, exactly one of these is called on the UI thread, unless the
     * callback was collected first.
     */
    public interface AnnotationCallback {

        void onSuccess();

        void onFailure();

    }

}
