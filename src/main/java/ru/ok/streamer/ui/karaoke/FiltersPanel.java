/*
 * Runs the karaoke filters panel: a horizontal list of audio effects, a tone row with down and up
 * buttons, and title tabs that switch between them, with separate title and underline views for
 * portrait and landscape. Picking an effect goes through the adapter to onEffectSelected, which
 * reports the filter to the PanelListener and records whether it differs from defaultEffect. Tone
 * taps move toneShift within -5..+5 and report each step through onToneChanged. The toneEnabled
 * flag gates both tabs, and whether headphonesLayout is VISIBLE records which tab is current. The
 * listener must be set before a reset, a tone change or setDefaultAudioEffect, because those paths
 * call it without a null check.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;
import ru.ok.media.MediaControl;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.karaoke.adapter.AudioFilterAdapter;
import ru.ok.streamer.ui.karaoke.model.AudioFilter;

public class FiltersPanel extends RelativeLayout {

    interface PanelListener {
        void onBack();

        void onEffectChanged(AudioFilter filter);

        MediaControl getPlayer();

        void onToneChanged(int tone);
    }

    private PanelListener listener;

    private Button backButton;
    private TextView filtersTitle;
    private RecyclerView audioFiltersList;
    private AudioFilterAdapter adapter;
    private TextView toneTitle;
    private TextView toneValue;
    private LinearLayout filtersLayout;
    private HeadPhonesPanel headPhonesPanel;
    private View line;
    private View toneRow;
    private View filtersLine;
    private View lineToneTitle;
    private TextView filtersTitleLand;
    private View filtersLineLand;
    private View lineToneTitleLand;
    private LinearLayout headphonesLayout;
    private TextView toneTitleLand;

    /**
     * Tone offset in steps; the buttons keep it within -5..+5, but setToneValue stores any value
     * it is given.
     */
    private int toneShift = 0;
    /**
     * While false, showFiltersRow and showToneRow only hide the titles and underlines and never
     * switch tabs.
     */
    private boolean toneEnabled = false;
    /**
     * True while the last picked filter's key differs from defaultEffect, ignoring case.
     */
    private boolean effectChanged;
    /**
     * Key that counts as no effect; a reset also writes it to the player as the title.
     */
    private String defaultEffect = "original";

    public FiltersPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        this.effectChanged = false;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.karaoke_panel_filters, this);
    }

    public void resetAudioEffect() {
        effectChanged = false;
        // Position 0 of the list is treated as the default entry, and the player title is set to
        // defaultEffect rather than to that entry's key.
        adapter.selectFilter(0);
        listener.getPlayer().setTitle(defaultEffect);
    }

    // Mode 1 shows the audio filters, any other mode shows the headphones hint
    public void applyMode(int mode) {
        switch (mode) {
            case 1:
                headPhonesPanel.setVisibility(GONE);
                audioFiltersList.setVisibility(VISIBLE);
                break;
            // Mode 0 leaves the tone row as it is, while any other mode that is not 1 also hides
            // it; both reset the effect, so the adapter and listener must already exist.
            case 0:
                headPhonesPanel.setVisibility(VISIBLE);
                audioFiltersList.setVisibility(GONE);
                resetAudioEffect();
                break;
            default:
                headPhonesPanel.setVisibility(VISIBLE);
                audioFiltersList.setVisibility(GONE);
                toneRow.setVisibility(GONE);
                resetAudioEffect();
        }
    }

    public boolean isEffectChanged() {
        return effectChanged;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backButton = findViewById(R.id.btn_back);
        filtersTitle = findViewById(R.id.tv_filters_title);
        audioFiltersList = findViewById(R.id.rv_audio_filters);
        filtersLayout = findViewById(R.id.ll_filters);
        line = findViewById(R.id.line);
        toneRow = findViewById(R.id.rl_tone);
        filtersLine = findViewById(R.id.filters_line);
        lineToneTitle = findViewById(R.id.tone_line);
        toneTitle = findViewById(R.id.tv_tone_title);
        toneValue = findViewById(R.id.tv_tone_value);
        // By the ids and handlers bound below, toneDownButton lowers the tone and toneUpButton
        // raises it.
        ImageView toneDownButton = findViewById(R.id.iv_tone_down);
        ImageView toneUpButton = findViewById(R.id.iv_tone_up);

        filtersLineLand = findViewById(R.id.filters_line_land);
        lineToneTitleLand = findViewById(R.id.tone_line_land);
        toneTitleLand = findViewById(R.id.tv_tone_title_land);
        filtersTitleLand = findViewById(R.id.tv_filters_title_land);
        headPhonesPanel = findViewById(R.id.v_headphones);
        headphonesLayout = findViewById(R.id.ll_filters_headphones);
        backButton.setOnClickListener(this::onBackClick);
        toneDownButton.setOnClickListener(this::onToneDownClick);
        toneUpButton.setOnClickListener(this::onToneUpClick);
        filtersTitle.setOnClickListener(this::onFiltersTitleClick);
        toneTitle.setOnClickListener(this::onToneTitleClick);

        filtersTitleLand.setOnClickListener(this::onFiltersTitleLandClick);
        toneTitleLand.setOnClickListener(this::onToneTitleLandClick);

        // toneEnabled is still false here, so this only hides the titles and underlines until
        // setToneEnabled runs.
        showFiltersRow(toneEnabled);
        // The adapter exists only after this line, so resetAudioEffect and applyMode(0) fail if
        // they are called before inflation finishes.
        setupAdapter();
    }

    private void onBackClick(View view) {
        if (listener != null) {
            listener.onBack();
        }
    }

    private void onToneDownClick(View view) {
        decreaseTone();
    }

    private void onToneUpClick(View view) {
        increaseTone();
    }

    private void onFiltersTitleClick(View v) {
        OneLog.logUiClick("karaoke.audio_filters");
        showFiltersRow(toneEnabled);
    }

    private void onToneTitleClick(View v) {
        OneLog.logUiClick("karaoke.tone");
        showToneRow(toneEnabled);
    }

    /**
     * Landscape counterparts of the two title handlers above; they log the same event names.
     */
    private void onFiltersTitleLandClick(View v) {
        OneLog.logUiClick("karaoke.audio_filters");
        showFiltersRow(toneEnabled);
    }

    private void onToneTitleLandClick(View v) {
        OneLog.logUiClick("karaoke.tone");
        showToneRow(toneEnabled);
    }

    private void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        audioFiltersList.setLayoutManager(layoutManager);
        // Each pick reaches onEffectSelected with the filter and its position; the position is not
        // read there.
        adapter = new AudioFilterAdapter(AudioFilter.getAudioFilters(), this::onEffectSelected);
        audioFiltersList.setAdapter(adapter);
    }

    private void onEffectSelected(AudioFilter audioFilter, int position) {
        if (listener != null) {
            listener.onEffectChanged(audioFilter);
            // The flag is set after the listener runs, and a key of ORIGINAL against a default of
            // original counts as unchanged. If no listener is set, the pick is dropped and the
            // flag keeps its old value.
            effectChanged = !audioFilter.getKey().equalsIgnoreCase(defaultEffect);
        }
    }

    public void setDefaultAudioEffect(String defaultEffect) {
        this.defaultEffect = defaultEffect;
        // The player title is rewritten only while the panel is on the default effect, so an
        // effect the user picked keeps its title.
        if (!effectChanged) {
            listener.getPlayer().setTitle(defaultEffect);
        }
    }

    public void applyOrientation(Configuration newConfig) {
        // Forwards to the framework's configuration hook before the children are rearranged.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            filtersTitle.setVisibility(VISIBLE);
            filtersLayout.setOrientation(LinearLayout.VERTICAL);
            // Removing and adding the back button again moves it: first child in portrait, second
            // child in landscape.
            filtersLayout.removeView(backButton);
            filtersLayout.addView(backButton, 0);
            line.setVisibility(VISIBLE);
            // 180dp in portrait against 120dp in landscape; setHeight writes into the existing
            // layout params, so the panel must already have a parent.
            setHeight((int) UiUtils.dpToPx(getContext(), 180));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER_VERTICAL;
            backButton.setLayoutParams(p);
            UiUtils.setViewsVisibility(View.GONE, new View[]{filtersLineLand, lineToneTitleLand, filtersTitleLand, toneTitleLand});
            UiUtils.setViewsVisibility(View.VISIBLE, new View[]{filtersTitle, toneTitle});
            // A VISIBLE headphonesLayout means the filters tab was last shown; otherwise the tone
            // tab is shown again. setToneEnabled uses the same test.
            if (headphonesLayout.getVisibility() == VISIBLE) {
                showFiltersRow(toneEnabled);
            } else {
                showToneRow(toneEnabled);
            }
        } else {
            filtersTitle.setVisibility(GONE);
            filtersLayout.setOrientation(LinearLayout.HORIZONTAL);
            filtersLayout.removeView(backButton);
            filtersLayout.addView(backButton, 1);
            setHeight((int) UiUtils.dpToPx(getContext(), 120));
            line.setVisibility(GONE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.TOP | Gravity.END;
            backButton.setGravity(Gravity.END);
            backButton.setLayoutParams(p);
            UiUtils.setViewsVisibility(View.GONE, new View[]{filtersLine, lineToneTitle, filtersTitle, toneTitle});
            UiUtils.setViewsVisibility(View.VISIBLE, new View[]{filtersTitleLand, toneTitleLand});
            headphonesLayout.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CLIP_HORIZONTAL);
            if (headphonesLayout.getVisibility() == VISIBLE) {
                showFiltersRow(toneEnabled);
            } else {
                showToneRow(toneEnabled);
            }
        }
        // The nested headphones hint follows with its own 180dp or 120dp height.
        headPhonesPanel.applyOrientation(newConfig);
    }

    private void setHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    private void showFiltersRow(boolean isShow) {
        if (isShow) {
            toneRow.setVisibility(GONE);
            headphonesLayout.setVisibility(VISIBLE);
            // The underline pair is chosen from the current resources configuration, not from a
            // config passed to applyOrientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lineToneTitle.setVisibility(GONE);
                filtersLine.setVisibility(VISIBLE);
            } else {
                // Landscape hides the tone underline as INVISIBLE and keeps its space, whereas
                // portrait uses GONE.
                lineToneTitleLand.setVisibility(INVISIBLE);
                filtersLineLand.setVisibility(VISIBLE);
            }
        } else {
            // With tone disabled the tab is not switched: titles and underlines go INVISIBLE, and
            // both rows keep their current visibility.
            hideAllRows();
        }
    }

    private void hideAllRows() {
        // INVISIBLE keeps each view's space, so nothing shifts; the filters titles themselves are
        // left alone.
        toneTitle.setVisibility(INVISIBLE);
        toneTitleLand.setVisibility(INVISIBLE);
        filtersLine.setVisibility(INVISIBLE);
        filtersLineLand.setVisibility(INVISIBLE);
        lineToneTitle.setVisibility(INVISIBLE);
        lineToneTitleLand.setVisibility(INVISIBLE);
    }

    private void showToneRow(boolean isShow) {
        if (isShow) {
            toneRow.setVisibility(VISIBLE);
            // INVISIBLE keeps the filters area's space while the tone row shows over it, and it
            // marks the tone tab as current for the VISIBLE checks.
            headphonesLayout.setVisibility(INVISIBLE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lineToneTitle.setVisibility(VISIBLE);
                filtersLine.setVisibility(INVISIBLE);
            } else {
                lineToneTitleLand.setVisibility(VISIBLE);
                filtersLineLand.setVisibility(INVISIBLE);
            }
        } else {
            hideAllRows();
        }
    }

    public void setToneEnabled(boolean toneEnabled) {
        this.toneEnabled = toneEnabled;
        Log.e("TONETEST", "setToneEnabled: " + this.toneEnabled);
        // Shows the title set for the current orientation and hides the other set, as
        // applyOrientation does, then redraws the current tab with the new flag.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            UiUtils.setViewsVisibility(View.GONE, new View[]{filtersLineLand, lineToneTitleLand, filtersTitleLand, toneTitleLand});
            UiUtils.setViewsVisibility(View.VISIBLE, new View[]{filtersTitle, toneTitle});
        } else {
            UiUtils.setViewsVisibility(View.GONE, new View[]{filtersLine, lineToneTitle, filtersTitle, toneTitle});
            UiUtils.setViewsVisibility(View.VISIBLE, new View[]{filtersTitleLand, toneTitleLand});
        }
        if (headphonesLayout.getVisibility() == VISIBLE) {
            showFiltersRow(this.toneEnabled);
        } else {
            showToneRow(this.toneEnabled);
        }
    }

    public void setToneValue(int value) {
        toneShift = value;
        String tone = String.valueOf(toneShift);
        // Only positive values get a sign: 2 shows +2, 0 shows 0, -3 shows -3.
        if (toneShift > 0) {
            tone = "+" + tone;
        }
        toneValue.setText(tone);
        // Reports even when the value has not changed, as with the setToneValue(0) call made on
        // each new track.
        listener.onToneChanged(toneShift);
    }

    public void increaseTone() {
        // Capped at +5: from 4 a tap gives 5, shown as +5; at 5 a tap does nothing and sends no
        // callback.
        if (toneShift < 5) {
            toneShift++;
            String tone = String.valueOf(toneShift);
            if (toneShift > 0) {
                tone = "+" + tone;
            }
            toneValue.setText(tone);
            listener.onToneChanged(toneShift);
        }
    }

    public void decreaseTone() {
        // Floored at -5: from -4 a tap gives -5, shown as -5 with no sign added; at -5 taps are
        // ignored.
        if (toneShift > -5) {
            toneShift--;
            String tone = String.valueOf(toneShift);
            if (toneShift > 0) {
                tone = "+" + tone;
            }
            toneValue.setText(tone);
            listener.onToneChanged(toneShift);
        }
    }
}
