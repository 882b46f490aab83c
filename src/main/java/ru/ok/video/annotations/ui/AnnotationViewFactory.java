/*
 * Creates the view that matches an annotation's type and binds the annotation and event logger to
 * it. A single public entry point switches on the type, casts the annotation to its class and
 * calls a builder; poll views also get the answer listener, and list-style views get an action
 * listener plus the image renderer factory. Listeners are set through the two setListener
 * overloads and read when each view is built, so they must be set before the views that need them
 * are created. Types without a builder yield null.
 */
package ru.ok.video.annotations.ui;

import android.content.Context;
import android.os.Parcelable;

import lib.common.annotation.core.controller.AnnotationController;
import lib.common.annotation.core.model.AnnotationBase;
import lib.common.annotation.core.model.ItemAnnotation;
import lib.common.annotation.core.model.types.AnnotationItem;
import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.movie.MovieLink;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import lib.common.annotation.core.model.types.poll.PollQuestion;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.item.poll.PollSetResult;
import lib.common.annotation.core.model.types.product.ProductLink;
import lib.common.annotation.core.model.types.profile.ProfileLink;
import ru.ok.video.annotations.model.text.TextAnnotation;
import ru.ok.video.annotations.ux.list.AlbumAnnotationView;
import ru.ok.video.annotations.ux.list.AnnotationActionListener;
import ru.ok.video.annotations.ux.list.GroupAnnotationView;
import ru.ok.video.annotations.ux.list.MovieAnnotationView;
import ru.ok.video.annotations.ux.list.ProductAnnotationView;
import ru.ok.video.annotations.ux.list.ProfileAnnotationView;
import ru.ok.video.annotations.ux.list.listener.album.AlbumListener;
import ru.ok.video.annotations.ux.list.listener.group.GroupListener;
import ru.ok.video.annotations.ux.list.listener.movie.MovieListener;
import ru.ok.video.annotations.ux.list.listener.product.ProductListener;
import ru.ok.video.annotations.ux.list.listener.profile.ProfileListener;
import ru.ok.video.annotations.ux.options.DigitalAnnotationView;
import ru.ok.video.annotations.ux.lottery.LotteryAnnotationView;
import ru.ok.video.annotations.ux.question.QuestionAnnotationView;
import ru.ok.video.annotations.ux.vote.VoteAnnotationView;
import ru.ok.video.annotations.ux.pollresult.PollSetResultView;
import ru.ok.video.annotations.ux.widget.result.PollResultAnnotationView;
import ru.ok.video.annotations.ux.widget.result.question.QuestionPollResultView;
import ru.ok.video.annotations.ux.widget.result.vote.VotePollResultView;
import ru.ok.video.annotations.ux.text.TextAnnotationView;

public class AnnotationViewFactory {
    private final Context context;
    /**
     * Passed to digital poll views, poll set result views and every list-style view for image
     * loading.
     */
    private final Supplier<ImageRenderer> rendererFactory;
    private final EventLogger eventLogger;
    /**
     * Handed only to vote poll views.
     */
    private final AnnotationController imageLoader;

    public AnnotationViewFactory(Context context, Supplier<ImageRenderer> rendererFactory, EventLogger eventLogger, AnnotationController imageLoader) {
        this.context = context;
        this.rendererFactory = rendererFactory;
        this.eventLogger = eventLogger;
        this.imageLoader = imageLoader;
    }

    /**
     * These start null and are handed to views at creation, so a view built before setListener
     * keeps a null listener.
     */
    private BaseQuestionView.AnswerListener listener;
    private GroupListener groupListener;
    private MovieListener movieListener;
    private ProductListener productListener;
    private AlbumListener albumListener;
    private ProfileListener profileListener;

    /**
     * Sets the annotation before the logger and returns the same view, so callers can chain.
     */
    private <Annotation extends AnnotationBase, ArgTp extends AnnotationView<Annotation>> ArgTp bindView(ArgTp view, Annotation annotation) {
        view.setAnnotation(annotation);
        view.setEventLogger(eventLogger);
        return view;
    }

    private BaseQuestionView createPollView(PollAnnotation annotation) {
        PollQuestion question = annotation.getQuestion();
        if (question != null) {
            BaseQuestionView view = null;
            // The question type picks the view class; a poll without a question yields null
            // instead of a view.
            switch (question.getType()) {
                case DIGITAL:
                    view = new DigitalAnnotationView(context, rendererFactory);
                    break;
                case VOTE:
                    view = new VoteAnnotationView(context, imageLoader);
                    break;
                case LOTTERY:
                    view = new LotteryAnnotationView(context);
                    break;
                case QUESTION:
                    view = new QuestionAnnotationView(context);
                    break;
            }
            return setupPollView(view, annotation);
        }
        return null;
    }

    /**
     * Attaches the answer listener before binding the annotation.
     */
    private <ArgTp extends BaseQuestionView> ArgTp setupPollView(ArgTp view, PollAnnotation annotation) {
        view.setListener(listener);
        bindView(view, annotation);
        return view;
    }

    /**
     * Generic over the item type so one method binds all five list-style views with their own
     * listener type; the order is listener, renderer factory, then annotation and logger.
     */
    private <Item extends Parcelable & AnnotationItem, Annotation extends ItemAnnotation<Item>, Listener, ArgTp extends AnnotationActionListener<Item, Annotation, Listener>> ArgTp bindListView(ArgTp view, Annotation annotation, Listener listener) {
        view.setListener(listener);
        view.setImageRendererFactory(rendererFactory);
        bindView(view, annotation);
        return view;
    }

    private AlbumAnnotationView createAlbumView(AlbumSubscription annotation) {
        // Album subscriptions get the album listener; the four builders below follow the same
        // pattern with their own listener.
        return bindListView(new AlbumAnnotationView(context), annotation, albumListener);
    }

    private GroupAnnotationView createGroupView(GroupLink annotation) {
        return bindListView(new GroupAnnotationView(context), annotation, groupListener);
    }


    private MovieAnnotationView createMovieView(MovieLink annotation) {
        return bindListView(new MovieAnnotationView(context), annotation, movieListener);
    }

    private ProductAnnotationView createProductView(ProductLink annotation) {
        return bindListView(new ProductAnnotationView(context), annotation, productListener);
    }

    private ProfileAnnotationView createProfileView(ProfileLink annotation) {
        return bindListView(new ProfileAnnotationView(context), annotation, profileListener);
    }

    private PollResultAnnotationView createPollResultView(PollResult pollResult) {
        PollResultAnnotationView view = null;
        // Only vote and question polls have result views; any other question type returns null
        // without binding.
        switch (pollResult.getQuestion().getType()) {
            case VOTE:
                view = new VotePollResultView(context);
                break;
            case QUESTION:
                view = new QuestionPollResultView(context);
                break;
        }
        if (null != view) {
            bindView(view, pollResult);
        }
        return view;
    }

    private PollSetResultView createPollSetResultView(PollSetResult PollSetResult) {
        // Poll set results need the renderer factory but no listener.
        PollSetResultView view = bindView(new PollSetResultView(context, rendererFactory), PollSetResult);
        return view;
    }

    private TextAnnotationView createTextView(TextAnnotation annotation) {
        return bindView(new TextAnnotationView(context), annotation);
    }

    public AnnotationView createAnnotationView(AnnotationBase annotation) {
        // Each case casts to the class of that type, so an annotation whose getType does not match
        // its class throws ClassCastException. E.g. a POLL annotation goes through createPollView,
        // which returns null when it has no question.
        switch (annotation.getType()) {
            case TEXT:
                return createTextView((TextAnnotation) annotation);
            case MOVIE_LINK:
                return createMovieView((MovieLink) annotation);
            case PRODUCT_LINK:
                return createProductView((ProductLink) annotation);
            case POLL:
                return createPollView((PollAnnotation) annotation);
            case POLL_RESULT:
                return createPollResultView((PollResult) annotation);
            case POLL_SET_RESULT:
                return createPollSetResultView((PollSetResult) annotation);
            case GROUP_LINK:
                return createGroupView((GroupLink) annotation);
            case ALBUM_SUBSCRIPTION:
                return createAlbumView((AlbumSubscription) annotation);
            case PROFILE_LINK:
                return createProfileView((ProfileLink) annotation);
            // Unlisted types give null, so callers must handle a missing view.
            default:
                return null;
        }
    }

    /**
     * Used by poll views only; list-style views take the handler overload.
     */
    public void setListener(BaseQuestionView.AnswerListener listener) {
        this.listener = listener;
    }

    /**
     * One handler serves as group, movie, product, album and profile listener at once.
     */
    public void setListener(AnnotationActionListener.Handler handler) {
        groupListener = handler;
        movieListener = handler;
        productListener = handler;
        albumListener = handler;
        profileListener = handler;
    }
}
