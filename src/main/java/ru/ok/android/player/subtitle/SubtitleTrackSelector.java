package ru.ok.android.player.subtitle;

import android.text.TextUtils;

import com.google.android.exoplayer2.ak;
import com.google.android.exoplayer2.l.c_2;
import com.google.android.exoplayer2.l.f_2;
import com.google.android.exoplayer2.l.g_2;
import com.google.android.exoplayer2.l.h_2;
import com.google.android.exoplayer2.n.v;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.source.am;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.video.model.SubtitleTrack;

public class SubtitleTrackSelector implements ak.d_2 {

    private final c_2 parameters;

    /**
     * Stays -1 until a type-3 renderer is found; selectSubtitle ignores requests until then.
     */
    private int selectedIndex = -1;

    private SubtitleTrack selectedSubtitle = null;

    private am trackGroups = null;

    private final List<SubtitleTrack> subtitles = new ArrayList<>();

    private String preferredLanguage = null;

    /**
     * Survives the rebuild in a(...) but not reset(), so the preferred language is auto-picked at
     * most once per reset.
     */
    private boolean autoSelected = false;

    private OnSubtitleSelectedListener listener = null;

    public SubtitleTrackSelector(final c_2 parameters) {
        this.parameters = parameters;
    }

    public void setListener(final OnSubtitleSelectedListener listener) {
        this.listener = listener;
    }

    public void selectSubtitle(final SubtitleTrack subtitle) {
        if (selectedIndex == -1) {
            return;
        }

        final c_2.d_2 parametersBuilder = parameters.b();
        if (subtitle != null) {
            parametersBuilder.a(selectedIndex, false);
            parametersBuilder.a(selectedIndex, trackGroups,
                    new c_2.e_2(subtitle.getIndex(), 0));
        } else {
            parametersBuilder.a(selectedIndex, true);
        }

        parameters.a(parametersBuilder);

        // Manual picks report trackChanged as false.
        selectedSubtitle = subtitle;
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
    public void a(final am trackGroups, final h_2 trackSelection) {
        // State is rebuilt from scratch on each call; autoSelected is deliberately kept.
        this.selectedIndex = -1;
        this.trackGroups = null;
        selectedSubtitle = null;
        subtitles.clear();

        final f_2.a_2 mTrackInfo = parameters.e();
        if (mTrackInfo == null) {
            return;
        }

        // First pass: the first type-3 format with a non-empty c becomes selectedSubtitle, which
        // blocks auto-selection below.
        for (int i = 0; i < trackSelection.a; i++) {
            g_2 selection = trackSelection.a(i);
            if (selection != null) {
                for (int j = 0; j < selection.h(); j++) {
                    s format = selection.a(j);
                    // 3 is the text track type
                    if (v.h(format.l) == 3) {
                        int trackIndex = selection.b(j);
                        if (!TextUtils.isEmpty(format.c)) {
                            selectedSubtitle = new SubtitleTrack(trackIndex, format.c, format.a);
                            break;
                        }
                    }
                }
            }

            if (selectedSubtitle != null) {
                break;
            }
        }

        // Only the first renderer index of type 3 is used; the break at the end skips later ones.
        for (int i = 0; i < mTrackInfo.a(); i++) {
            if (mTrackInfo.a(i) != 3) {
                continue;
            }
            selectedIndex = i;
            this.trackGroups = mTrackInfo.b(i);
            for (int j = 0; j < this.trackGroups.b; j++) {
                // Only the first format of each group is read. Groups whose c is empty are left
                // out, so list positions can differ from the group index j.
                s format = this.trackGroups.a(j).a(0);
                if (!TextUtils.isEmpty(format.c)) {
                    SubtitleTrack subtitle = new SubtitleTrack(j, format.c, format.a);
                    subtitles.add(subtitle);
                    // After selectSubtitle sets selectedSubtitle, later groups cannot auto-select.
                    // The listener hears twice: false from selectSubtitle, then true.
                    boolean autoSelect = !autoSelected && selectedSubtitle == null;
                    if (autoSelect && TextUtils.equals(format.c, preferredLanguage)) {
                        autoSelected = true;
                        selectSubtitle(subtitle);
                        notifyListener(true);
                    }
                }
            }
            break;
        }
    }

    private void notifyListener(final boolean trackChanged) {
        if (listener != null) {
            listener.onSelectedSubtitleChanged(selectedSubtitle, trackChanged);
        }
    }

    public interface OnSubtitleSelectedListener {
        void onSelectedSubtitleChanged(final SubtitleTrack selectedSubtitle, final boolean trackChanged);
    }
}
