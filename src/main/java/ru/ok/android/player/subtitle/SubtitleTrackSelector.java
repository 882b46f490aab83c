package ru.ok.android.player.subtitle;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.video.model.SubtitleTrack;

/**
 * Follows player track changes to keep the text renderer's index, its track groups and a list of
 * subtitles that have a language. On each onTracksChanged it rebuilds that state, records the text
 * track currently playing and may auto-pick the preferred language once per reset. selectSubtitle
 * turns a choice into a selection override, or disables the text renderer, and notifies the
 * listener. It needs selectedIndex and trackGroups from a rebuild that found a text renderer;
 * otherwise it does nothing.
 */
public class SubtitleTrackSelector implements Player.Listener {

    private final DefaultTrackSelector trackSelector;

    /**
     * Index of the text renderer in the mapped track info, or -1 when none is known.
     */
    private int selectedIndex = -1;

    private SubtitleTrack selectedSubtitle = null;

    private TrackGroupArray trackGroups = null;

    private final List<SubtitleTrack> subtitles = new ArrayList<>();

    private String preferredLanguage = null;

    /**
     * Survives the rebuild in onTracksChanged but not reset(), so the preferred language is auto-picked at
     * most once per reset.
     */
    private boolean autoSelected = false;

    private OnSubtitleSelectedListener listener = null;

    public SubtitleTrackSelector(final DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void setListener(final OnSubtitleSelectedListener listener) {
        this.listener = listener;
    }

    public void selectSubtitle(final SubtitleTrack subtitle) {
        // Before the first rebuild, after reset, or when no text renderer exists, the call is
        // ignored and the listener is not notified.
        if (selectedIndex == -1) {
            return;
        }

        final DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        if (subtitle != null) {
            parametersBuilder.setRendererDisabled(selectedIndex, false);
            // The override picks track 0 of the group at subtitle.getIndex() among the text
            // renderer's groups, so that index must be a group index, not a position in subtitles.
            parametersBuilder.setSelectionOverride(selectedIndex, trackGroups,
                    new DefaultTrackSelector.SelectionOverride(subtitle.getIndex(), 0));
        } else {
            // Null means subtitles off: the whole text renderer is disabled, and any earlier
            // override is left in the parameters.
            parametersBuilder.setRendererDisabled(selectedIndex, true);
        }

        trackSelector.setParameters(parametersBuilder);

        selectedSubtitle = subtitle;
        // false marks a change made through this method; only the auto-pick in onTracksChanged
        // also reports true.
        notifyListener(false);
    }


    public void reset() {
        selectedIndex = -1;
        trackGroups = null;
        selectedSubtitle = null;
        subtitles.clear();
        autoSelected = false;
    }

    @Override
    public void onTracksChanged(final Tracks tracks) {
        // All derived state is cleared first, so the early return below leaves the selector as
        // after reset, except autoSelected.
        this.selectedIndex = -1;
        this.trackGroups = null;
        selectedSubtitle = null;
        subtitles.clear();

        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        // First pass: the first type-3 format with a non-empty language becomes selectedSubtitle, which
        // blocks auto-selection below.
        for (Tracks.Group selection : tracks.getGroups()) {
            if (selection.isSelected()) {
                for (int j = 0; j < selection.length; j++) {
                    if (!selection.isTrackSelected(j)) continue;
                    Format format = selection.getTrackFormat(j);
                    // 3 is the text track type
                    if (selection.getType() == C.TRACK_TYPE_TEXT) {
                        // Position of the playing group among the text renderer's groups, the same
                        // kind of index selectSubtitle expects.
                        int trackIndex = groupIndexOf(mappedTrackInfo, selection.getMediaTrackGroup());
                        if (!TextUtils.isEmpty(format.language)) {
                            selectedSubtitle = new SubtitleTrack(trackIndex, format.language, format.id);
                            // Leaves only the inner loop; the check after it stops the outer one.
                            break;
                        }
                    }
                }
            }

            if (selectedSubtitle != null) {
                break;
            }
        }

        // Only the first text renderer is used; the break at the end skips any later one.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) != C.TRACK_TYPE_TEXT) {
                continue;
            }
            selectedIndex = i;
            this.trackGroups = mappedTrackInfo.getTrackGroups(i);
            for (int j = 0; j < this.trackGroups.length; j++) {
                // Only the first format of each group is read. Groups whose language is empty are left
                // out, so list positions can differ from the group index j.
                Format format = this.trackGroups.get(j).getFormat(0);
                if (!TextUtils.isEmpty(format.language)) {
                    SubtitleTrack subtitle = new SubtitleTrack(j, format.language, format.id);
                    subtitles.add(subtitle);
                    // With a null preferredLanguage nothing is picked, since TextUtils.equals
                    // needs both null and empty languages were skipped above.
                    boolean autoSelect = !autoSelected && selectedSubtitle == null;
                    if (autoSelect && TextUtils.equals(format.language, preferredLanguage)) {
                        autoSelected = true;
                        // Valid here because selectedIndex and trackGroups were already set for
                        // this renderer; autoSelected becomes true first, so a rebuild triggered
                        // by the new parameters does not pick again.
                        selectSubtitle(subtitle);
                        // The listener hears this pick twice: first with false from
                        // selectSubtitle, then with true.
                        notifyListener(true);
                    }
                }
            }
            break;
        }
    }

    /**
     * Searches only the first text renderer's groups, matching the scan in onTracksChanged.
     */
    private static int groupIndexOf(final MappingTrackSelector.MappedTrackInfo info, final TrackGroup group) {
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                return info.getTrackGroups(i).indexOf(group);
            }
        }
        return C.INDEX_UNSET;
    }

    private void notifyListener(final boolean trackChanged) {
        if (listener != null) {
            // The value may be null when subtitles were turned off.
            listener.onSelectedSubtitleChanged(selectedSubtitle, trackChanged);
        }
    }

    public interface OnSubtitleSelectedListener {
        void onSelectedSubtitleChanged(final SubtitleTrack selectedSubtitle, final boolean trackChanged);
    }
}
