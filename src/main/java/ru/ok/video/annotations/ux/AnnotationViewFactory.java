/*
 * Turns an Annotation model into its matching view. createView switches on the annotation's type
 * and casts it to its model class; list-style annotations go through bindRenderer, which attaches
 * an item listener and the shared image renderer factory, while poll, poll-result and text
 * annotations are bound directly. Every view that gets built ends in bindAnnotation, which binds
 * the model and then attaches the shared event logger. Listeners sit in fields set by setListener
 * and setItemListener and are read only when a view is built, so they must be set before
 * createView for them to reach that view.
 */
package ru.ok.video.annotations.ux;

import android.content.Context;
import android.os.Parcelable;

import ru.ok.video.annotations.manager.ObserverRegistry;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.item.AnnotationItem;
import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.movie.MovieLink;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.item.poll.PollSetResult;
import ru.ok.video.annotations.model.product.ProductLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkAnnotation;
import ru.ok.video.annotations.model.text.TextAnnotation;
import ru.ok.video.annotations.ux.lists.AnnotationListView;
import ru.ok.video.annotations.ux.lists.ButtonListView;
import ru.ok.video.annotations.ux.lists.CheckListView;
import ru.ok.video.annotations.ux.lists.ChoiceListView;
import ru.ok.video.annotations.ux.lists.ImageListView;
import ru.ok.video.annotations.ux.lists.TextListView;
import ru.ok.video.annotations.ux.b.view.compact.AnnotationItemListener;
import ru.ok.video.annotations.ux.b.view.wide.WideAnnotationItemListener;
import ru.ok.video.annotations.ux.b.b.imageannotation.ImageAnnotationListener;
import ru.ok.video.annotations.ux.lists.view.button.ButtonAnnotationListener;
import ru.ok.video.annotations.ux.lists.view.subscription.SubscriptionAnnotationListener;
import ru.ok.video.annotations.ux.poll.PollView;
import ru.ok.video.annotations.ux.pollresult.PollResultView;
import ru.ok.video.annotations.ux.pollresult.detail.PollDetailView;
import ru.ok.video.annotations.ux.pollresult.list.PollListView;
import ru.ok.video.annotations.ux.lottery.LotteryAnnotationView;
import ru.ok.video.annotations.ux.options.DigitalAnnotationView;
import ru.ok.video.annotations.ux.question.QuestionView;
import ru.ok.video.annotations.ux.vote.VoteView;
import ru.ok.video.annotations.ux.text.TextAnnotationView;

public class AnnotationViewFactory {
    private final Context context;
    /**
     * Shared image renderer factory, handed to every list view and to the digital poll and
     * poll-set views.
     */
    private final Factory<AnnotationView> rendererFactory;
    /**
     * Passed only to VoteView.
     */
    private final ObserverRegistry pollResources;
    private final AnnotationTracker eventLogger;
    /**
     * Answer listener for question-style poll views; null until setListener is called.
     */
    private BaseQuestionPollView.OnAnswerListener listener;
    /**
     * The five item listener fields are all set together by setItemListener; each is read when its
     * kind of list view is built.
     */
    private WideAnnotationItemListener groupListener;
    private ImageAnnotationListener movieListener;
    private ButtonAnnotationListener productListener;
    private AnnotationItemListener albumListener;
    private SubscriptionAnnotationListener profileListener;

    public AnnotationViewFactory(
        Context context,
        Factory<AnnotationView> rendererFactory,
        AnnotationTracker eventLogger,
        ObserverRegistry pollResources
    ) {
        this.context = context;
        this.rendererFactory = rendererFactory;
        this.eventLogger = eventLogger;
        this.pollResources = pollResources;
    }
    
    public BaseAnnotationView createView(Annotation datum) {
        // Each case casts to the class paired with that type, so an annotation whose getType
        // disagrees with its class throws ClassCastException; types without a case yield null.
        switch (datum.getType()) {
            case GROUP_LINK:
                return createGroupView((GroupLink) datum);
            case MOVIE_LINK:
                return createMovieView((MovieLink) datum);
            case ALBUM_SUBSCRIPTION:
                return createAlbumView((AlbumSubscription) datum);
            case PROFILE_LINK:
                return createProfileView((ProfileLinkAnnotation) datum);
            case PRODUCT_LINK:
                return createProductView((ProductLinkAnnotation) datum);
            case TEXT:
                return createTextView((TextAnnotation) datum);
            case POLL:
                return createPollView((PollAnnotation) datum);
            case POLL_RESULT:
                return createPollResultView((PollResult) datum);
            case POLL_SET_RESULT:
                return createPollSetResultView((PollSetResult) datum);
            default:
                return null;
        }
    }
    
    private ImageListView createAlbumView(AlbumSubscription group) {
        return bindRenderer(new ImageListView(context), group, albumListener);
    }

    private TextListView createProductView(ProductLinkAnnotation group) {
        return bindRenderer(new TextListView(context), group, productListener);
    }

    private CheckListView createMovieView(MovieLink group) {
        return bindRenderer(new CheckListView(context), group, movieListener);
    }

    private ButtonListView createGroupView(GroupLink group) {
        return bindRenderer(new ButtonListView(context), group, groupListener);
    }

    private ChoiceListView createProfileView(ProfileLinkAnnotation group) {
        return bindRenderer(new ChoiceListView(context), group, profileListener);
    }
    
    private BaseQuestionPollView createPollView(PollAnnotation poll) {
        BaseQuestionPollView baseQuestionPollView = null;
        Poll item = poll.getPoll();
        // A poll annotation without a Poll produces no view.
        if (item != null) {
            // The poll's own type, not the annotation type, selects the view class; only VoteView
            // takes the observer registry and only DigitalAnnotationView the renderer factory.
            switch (item.getType()) {
                case VOTE:
                    baseQuestionPollView = new VoteView(context, pollResources);
                    break;
                case LOTTERY:
                    baseQuestionPollView = new LotteryAnnotationView(context);
                    break;
                case QUESTION:
                    baseQuestionPollView = new QuestionView(context);
                    break;
                case DIGITAL:
                    baseQuestionPollView = new DigitalAnnotationView(context, rendererFactory);
                    break;
            }
            return setupPoll(baseQuestionPollView, poll);
        }
        return null;
    }

    private PollResultView createPollResultView(PollResult pollResult) {
        PollResultView pollResultView = null;
        Poll item = pollResult.getPoll();
        // Only VOTE and QUESTION polls get a result view, as a list or a detail view; other poll
        // types return null and nothing is bound.
        switch (item.getType()) {
            case VOTE:
                pollResultView = new PollListView(context);
                break;
            case QUESTION:
                pollResultView = new PollDetailView(context);
                break;
        }

        if (pollResultView != null) {
            bindAnnotation(pollResultView, pollResult);
        }

        return pollResultView;
    }

    private PollView createPollSetResultView(PollSetResult poll) {
        PollView results = new PollView(context, rendererFactory);
        return bindAnnotation(results, poll);
    }

    private TextAnnotationView createTextView(TextAnnotation text) {
        TextAnnotationView view = new TextAnnotationView(context);
        return bindAnnotation(view, text);
    }

    /**
     * The answer listener is attached before binding so it is already in place when setAnnotation
     * runs on the view.
     */
    private <T extends BaseQuestionPollView> T setupPoll(T poll, PollAnnotation item) {
        poll.setListener(listener);
        return bindAnnotation(poll, item);
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseAnnotationView> T bindAnnotation(T view, Annotation data) {
        view.setAnnotation(data);
        view.setEventLogger(eventLogger);
        return view;
    }

    /**
     * The generic bounds tie the view's item type, list type and listener type together, so a list
     * view can only be paired with the annotation class and listener it was declared for.
     */
    private <Item extends Parcelable & AnnotationItem,
            L extends AnnotationList<Item>,
            Listener,
            T extends AnnotationListView<Item, L, Listener>>
    T bindRenderer(T view, L data, Listener listener) {
        // Listener and renderer factory are set before binding so both are in place when
        // setAnnotation runs.
        view.setListener(listener);
        view.setImageRendererFactory(rendererFactory);
        return bindAnnotation(view, data);
    }

    public void setListener(BaseQuestionPollView.OnAnswerListener answerListener) {
        listener = answerListener;
    }
    
    /**
     * One listener object fills all five item listener fields, so every list view kind uses it;
     * views already built keep the listener they were given.
     */
    public void setItemListener(AnnotationListView.AnnotationListener listener) {
        groupListener = listener;
        movieListener = listener;
        productListener = listener;
        albumListener = listener;
        profileListener = listener;
    }
}
