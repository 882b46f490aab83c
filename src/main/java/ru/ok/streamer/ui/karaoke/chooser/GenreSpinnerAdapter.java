/*
 * Spinner adapter over a list of Genre objects. Both the closed spinner view and each dropdown row
 * are drawn by buildView, which shows the genre label. The row at selectedPosition, which the
 * fragment sets on each selection, is drawn bold in color_text; all other rows are normal weight
 * in color_text_2. Count, items and ids all come from the genre list rather than from
 * ArrayAdapter's own storage, so getCount, getItem and getItemId are overridden.
 */
package ru.ok.streamer.ui.karaoke.chooser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ok.live.R;

class GenreSpinnerAdapter extends ArrayAdapter {
  private Context context;
  private ArrayList<Genre> genres;
  int selectedPosition;

  GenreSpinnerAdapter(Context context, ArrayList<Genre> genres) {
    // Only the layout is passed to ArrayAdapter; its own item storage stays empty.
    super(context, R.layout.item_spinner_genre);

    this.context = context;
    this.genres = genres;
  }

  /**
   * Linear search where the last match wins and 0 is returned when nothing matches. For example,
   * with ids 0 to 5, id 3 gives 3 and id 9 gives 0.
   */
  int findPositionById(long categoryId) {
    int position = 0;
    for (int i = 0; i < genres.size(); ++i) {
      if (genres.get(i).getId() == categoryId) {
        position = i;
      }
    }

    return position;
  }


  public Object getItem(int position) {
    return getGenre(position);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // This view starts when we click the spinner.
    return buildView(position, convertView, parent);
  }

  @Override
  public int getCount() {
    return genres.size();
  }

  public Genre getGenre(int position) {
    return genres.get(position);
  }

  public long getItemId(int position) {
    return genres.get(position).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // This view is shown in the spinner after selection. It is connected to the spinner.
    return buildView(position, convertView, parent);
  }

  private View buildView(int position, View convertView, ViewGroup parent) {
    View view;
    // A recycled view is reused as is, and only its text and style are reset below.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.item_spinner_genre, parent, false);
    } else {
      view = convertView;
    }
    Resources res = view.getResources();
    // The parent's background is repainted on every build, but only when a parent is given.
    if (parent != null) {
      parent.setBackgroundColor(res.getColor(R.color.default_background_3));
    }
    TextView categoryLabel = view.findViewById(R.id.tv_category);
    Genre genre = genres.get(position);
    categoryLabel.setText(genre.getLabel());
    // selectedPosition starts at 0, so the first row is drawn bold until a selection is made.
    if (position == selectedPosition) {
      categoryLabel.setTypeface(null, Typeface.BOLD);
      categoryLabel.setTextColor(res.getColor(R.color.color_text));
    } else {
      categoryLabel.setTypeface(null, Typeface.NORMAL);
      categoryLabel.setTextColor(res.getColor(R.color.color_text_2));
    }
    return view;
  }
}
