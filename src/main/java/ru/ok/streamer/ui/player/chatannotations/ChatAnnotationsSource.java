/*
 * Feeds annotations from the chat data stream into the annotation manager and tracks at most one
 * of them at a time. Each incoming stream annotation is converted, stamped with the current
 * playback position as its delay, and shown. Position updates hide the tracked annotation once its
 * delay plus duration has passed, and poll stats refresh the vote counts of a tracked poll. init
 * registers this object with the data source, so events arrive only after it runs; dispose
 * unregisters and hides the tracked annotation.
 */
package ru.ok.streamer.ui.player.chatannotations;

import android.util.LongSparseArray;

import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.ui.player.annotationconvert.AnnotationConverter;
import ru.ok.video.annotations.manager.AnnotationManager;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollOption;

public class ChatAnnotationsSource extends AnnotationManager.AnnotationSource implements PlayerDataManager.StatsListener, AnnotationManager.PositionListener {

    private final PlayerDataManager dataSource;

    private Annotation currentAnnotation;

    public ChatAnnotationsSource(final PlayerDataManager dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void init() {
        super.init();
        dataSource.addStatsListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        dataSource.removeStatsListener(this);
        if (currentAnnotation != null) {
            hideAnnotation(currentAnnotation);
        }
    }

    @Override
    public void onPositionChanged(long position) {
        super.onPositionChanged(position);
        if (currentAnnotation != null) {
            // Example: an annotation shown at position 10000 with duration 5000 is hidden, and no
            // longer tracked, at the first position of 15000 or more.
            if (position >= currentAnnotation.getDelay() + currentAnnotation.getDuration()) {
                hideAnnotation(currentAnnotation);
                currentAnnotation = null;
            }
        }
    }

    @Override
    public void onAnnotation(final ru.ok.streamer.annotation.Annotation annotation) {
        // When conversion returns null, the input is ignored and the tracked annotation stays as
        // it was.
        Annotation converted = AnnotationConverter.toAnnotation(annotation);
        if (converted != null) {
            converted.setDelay(getCurrentPosition());
            currentAnnotation = converted;
            showAnnotation(converted);
        }
    }

    @Override
    public void onPollStats(final long pollId, final LongSparseArray<Integer> values) {
        // Acts only on a tracked PollAnnotation whose poll id matches. Counts are looked up by
        // option id, and an option with no entry in values keeps its previous votes.
        if (currentAnnotation != null && currentAnnotation instanceof PollAnnotation) {
            final Poll poll = ((PollAnnotation) currentAnnotation).getPoll();
            if (poll != null && poll.getId() == pollId) {
                for (PollOption option : poll.getOptions()) {
                    final Integer count = values.get(option.getId());
                    if (count != null) {
                        option.setVotes(count);
                    }
                }
            }
        }
    }

    @Override
    public void onPosition(long pos, long duration) {
        // As the annotations' sender this gets a poll answer (BasePlayerFragment.onAnswer: poll id,
        // option id), which goes to the chat.
        dataSource.pollAnswer(pos, duration);
    }

    @Override
    public String getName() {
        // A fixed name string for this source.
        return "ChatDataAnnotationsSource";
    }
}
