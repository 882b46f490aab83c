/*
 * Bottom sheet that shows a poll's outcome: a count line, an optional finished title and up to
 * three option images. The constructor inflates the layout, looks up the views, gives each image
 * frame its own renderer and a common render setting, then calls bindCounts. bindCounts sets the
 * texts and hands the result list to bindImages. All binding happens once, at construction, from
 * the result passed in.
 */
package ru.ok.video.annotations.ux.poll;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.legacy.widget.Space;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.item.poll.PollResultItem;
import ru.ok.video.annotations.item.poll.PollSetResult;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.util.ViewUtils;

class PollResultDialog extends BottomSheetDialog {
    private final TextView countText, titleText;
    private final View closeView;
    private final ImageFrameView imageFirst, imageSecond, imageThird;
    private final Space spaceFirst, spaceSecond, spaceThird;
    /**
     * Supplies a separate AnnotationView renderer for each of the three image frames.
     */
    private final Factory<AnnotationView> renderFactory;

    public PollResultDialog(final Context context, final PollSetResult result, Factory<AnnotationView> renderFactory) {
        super(context);
        this.renderFactory = renderFactory;

        setContentView(R2.layout.dialog_poll_result);
        countText = findViewById(R2.id.text);
        titleText = findViewById(R2.id.title);
        closeView = findViewById(R2.id.close);
        // The close view may be absent from the layout, so its listener is attached only when the
        // view is found.
        if (closeView != null)
            closeView.setOnClickListener(v -> onCloseClick(v));

        imageFirst = findViewById(R2.id.image_first);
        imageSecond = findViewById(R2.id.image_second);
        imageThird = findViewById(R2.id.image_third);
        imageFirst.setRenderer(renderFactory.create());
        imageSecond.setRenderer(renderFactory.create());
        imageThird.setRenderer(renderFactory.create());
        // The same RenderInfo object is passed to all three frames.
        AnnotationView.RenderInfo color = new AnnotationView.RenderInfo(true, 4, getContext().getResources().getColor(android.R.color.white), 0);
        imageFirst.setRenderInfo(color);
        imageSecond.setRenderInfo(color);
        imageThird.setRenderInfo(color);
        spaceFirst = findViewById(R2.id.space_first);
        spaceSecond = findViewById(R2.id.space_second);
        spaceThird = findViewById(R2.id.space_third);

        bindCounts(result, context);
    }

    private void onCloseClick(View v) {
        hide();
    }

    private void bindCounts(final PollSetResult result, final Context context) {
        // For a valid result, the text depends on the list size and on whether the first item's
        // count is positive.
        if (result.getValid()) {
            int count = result.results.get(0).getCount();
            if (result.results.size() == 1) {
                if (count > 0)
                    countText.setText(context.getResources().getString(R2.string.poll_result_correct_count, count));
                else
                    countText.setText(context.getResources().getString(R2.string.poll_result_correct));
            } else {
                // With several results, the plural quantity is getCorrect() minus one, and that
                // number is also formatted. For example, a getCorrect() of 5 selects and prints
                // the form for 4, followed by the first item's count when it is positive.
                if (count > 0)
                    countText.setText(context.getResources().getQuantityString(R2.plurals.poll_result_correct_others_count, result.getCorrect() - 1, result.getCorrect() - 1, count));
                else
                    countText.setText(context.getResources().getQuantityString(R2.plurals.poll_result_correct_others, result.getCorrect() - 1, result.getCorrect() - 1));
            }
        } else {
            // An invalid result shows the getCorrect() total as a plural when any result items
            // exist, and otherwise a fixed no-answers string.
            if (result.results.size() > 0)
                countText.setText(context.getResources().getQuantityString(R2.plurals.poll_result_answers, result.getCorrect(), result.getCorrect()));
            else
                countText.setText(R2.string.poll_result_no_answers);
        }
        // The title is replaced only for finished polls; otherwise the layout's own title text
        // stays.
        if (result.getFinished())
            titleText.setText(R2.string.poll_result_finished_title);

        bindImages(result.results);
    }

    /**
     * Fills three image slots from the front of the list. An empty list reaches the final else and
     * hides every image and spacer.
     */
    private void bindImages(final List<PollResultItem> items) {
        // Everything is made visible first, so the branches below only have to hide what they do
        // not use.
        ViewUtils.setVisibilityAll(View.VISIBLE, imageFirst, imageSecond, imageThird, spaceThird, spaceSecond, spaceFirst);
        // Three or more items fill all slots in order; items after the third are not shown.
        if (items.size() >= 3) {
            imageFirst.setImage(items.get(0).getImage());
            imageSecond.setImage(items.get(1).getImage());
            imageThird.setImage(items.get(2).getImage());
            imageFirst.load2();
            imageSecond.load2();
            imageThird.load2();
        } else if (items.size() == 2) {
            // Two items go into the second and third slots, and the first image and the third
            // spacer are hidden.
            imageSecond.setImage(items.get(0).getImage());
            imageThird.setImage(items.get(1).getImage());
            imageFirst.setVisibility(View.GONE);
            spaceThird.setVisibility(View.GONE);
            imageSecond.load2();
            imageThird.load2();
        } else if (items.size() == 1) {
            // A single item uses only the first slot; the other two images and the first and
            // second spacers are hidden.
            imageFirst.setImage(items.get(0).getImage());
            imageSecond.setVisibility(View.GONE);
            spaceSecond.setVisibility(View.GONE);
            imageThird.setVisibility(View.GONE);
            spaceFirst.setVisibility(View.GONE);
            imageFirst.load2();
        }
        else
            ViewUtils.setVisibilityAll(View.GONE, imageFirst, imageSecond, imageThird, spaceThird, spaceSecond, spaceFirst);
    }
}
