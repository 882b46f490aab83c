/*
 * Fades the add-photo button on each ViewPager page by its distance from the centre, alpha being 1
 * − |position| and 0 beyond one page away. When built with fade disabled, pages are left
 * untouched.
 */
package ru.ok.streamer.ui.profile.user;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import ru.ok.live.R;

public class AddPhotoFadeTransformer implements ViewPager.PageTransformer {

    private final boolean fadeEnabled;

    public AddPhotoFadeTransformer(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    @Override
    public void transformPage(View page, float position) {
        if (!fadeEnabled) {
            return;
        }
        View addPhotoBtn = findAddPhotoButton((ViewGroup) page);

        final float absPos = Math.abs(position);
        final float alpha;

        // Example: position −0.25 gives alpha 0.75; position 1.5 is past one page, so alpha is 0.
        if (absPos > 1) {
            alpha = 0;
        } else {
            alpha = 1 - absPos;
        }
        addPhotoBtn.setAlpha(alpha);
    }

    /**
     * Relies on a fixed layout: the page's first child is a ViewGroup whose second child must be
     * the add-photo button, otherwise this throws.
     */
    private View findAddPhotoButton(ViewGroup parent) {
        View pagerView = parent.getChildAt(0);
        View res = ((ViewGroup) pagerView).getChildAt(1);
        if (!(res.getId() == R.id.btn_add_photo)) throw new RuntimeException("res.getId() != R.id.btn_add_photo");
        return res;
    }
}
