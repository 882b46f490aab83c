/*
 * Wraps an OptionsAdapter and appends one extra row holding a logo image. The item count is the
 * wrapped count plus one, and the last position gets view type 10 and a FooterViewHolder. Every
 * other position goes to the wrapped adapter with its index unchanged for view type, holder
 * creation and binding. The title string is used as the footer's image URL.
 */
package ru.ok.video.annotations.ux.options;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.sheet.AnswerViewHolder;

public class ComposedAdapter extends RecyclerView.Adapter {

    private final OptionsAdapter wrappedAdapter;
    private final String title;
    private final Factory<AnnotationView> factory;

    public ComposedAdapter(String title, OptionsAdapter wrappedAdapter, Factory<AnnotationView> factory) {
        this.title = title;
        this.wrappedAdapter = wrappedAdapter;
        this.factory = factory;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 10 is reserved for the footer, so the wrapped adapter must not use 10 for its own
        // rows, or they would be inflated as footers.
        if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R2.layout.digital_options_logo, parent, false);
            return new FooterViewHolder(view);
        }

        return wrappedAdapter.createOptionHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // For example, 5 options give 6 items: positions 0–4 are options and 5 is the logo.
        return wrappedAdapter.getItemCount() + 1;
    }

    // the logo footer always takes the last position
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 10;
        }
        // Because the footer sits after every option, option positions need no offset.
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Any other holder is cast to AnswerViewHolder, which relies on the wrapped adapter
        // creating those holders.
        if (position == getItemCount() - 1 && h instanceof FooterViewHolder) {
            ((FooterViewHolder)h).setImageUrl(title);
        } else {
            wrappedAdapter.onBindViewHolder((AnswerViewHolder) h, position);
        }
    }

    /**
     * The class is non-static so it can reach the enclosing adapter's factory.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        private ImageFrameView image;

        public FooterViewHolder(View itemView) {
            super(itemView);
            image = (ImageFrameView) itemView.findViewById(R2.id.logo_image);
            // Each footer holder gets its own renderer from the factory, once at creation.
            image.setRenderer(factory.create());
        }

        public void setImageUrl(String url) {
            image.setImage(url);
        }
    }
}
