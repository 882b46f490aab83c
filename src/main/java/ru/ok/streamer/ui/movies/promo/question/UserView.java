/*
 * A compound form for the sender's names, phone and city, inflated into itself in the constructor
 * and wired in onFinishInflate. fillForm prefills it from a loaded profile. The city field
 * autocompletes through an inner adapter whose filter runs a city search request for each typed
 * query. The chosen or prefilled city id is kept in selectedLocationId and read by the base
 * fragment when sending; validate checks the required fields and marks errors on their layouts.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ok.android.client.ApiClient;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.places.city.City;
import ru.ok.places.parse.CitiesParser;
import ru.ok.search.CitiesSearchRequest;
import ru.ok.model.Location2;
import ru.ok.model.User;
import ru.ok.live.R;

public class UserView extends LinearLayout {

	private TextInputLayout firstNameLayout;
	private TextInputLayout lastNameLayout;
	private TextInputLayout phoneLayout;

	private EditText firstNameField;
	private EditText lastNameField;
	private EditText middleNameField;
	private EditText phoneField;
	private AutoCompleteTextView addressField;

	CitySuggestionAdapter suggestionAdapter;
	/**
	 * Set only by a dropdown click or by fillForm; typing in the address field neither changes nor
	 * clears it, and it stays null until one of those happens.
	 */
	private String selectedLocationId;

	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.promo_user_view, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children exist here because the constructor already inflated promo_user_view into
		// this view.
		firstNameField = findViewById(R.id.first_name);
		lastNameField = findViewById(R.id.second_name);
		middleNameField = findViewById(R.id.patronymic_name);
		phoneField = findViewById(R.id.phone);
		addressField = findViewById(R.id.address);

		suggestionAdapter = new CitySuggestionAdapter(getContext());
		addressField.setAdapter(suggestionAdapter);
		addressField.setOnItemClickListener(this::onCitySelected);

		firstNameLayout = findViewById(R.id.first_name_TextInputLayout);
		lastNameLayout = findViewById(R.id.second_name_TextInputLayout);
		phoneLayout = findViewById(R.id.phone_TextInputLayout);
	}

	private void onCitySelected(AdapterView<?> parent, View view, int position, long id) {
		// The click position indexes the adapter's current suggestions list, the same list the
		// dropdown rows were drawn from.
		City city = suggestionAdapter.getSuggestions().get(position);
		this.selectedLocationId = city.id;
	}

	public void fillForm(User user, Location2 location, String phone) {
		// The profile's own location wins, and the separately loaded location is the fallback; the
		// phone is set even when the user is null.
		if (user != null) {
			firstNameField.setText(user.firstName);
			lastNameField.setText(user.lastName);
			if (user.location != null) {
				setLocation(user.location);
			} else {
				setLocation(location);
			}
		}
		phoneField.setText(phone);
	}

	private void setLocation(Location2 location) {
		// A null location leaves both the text and the stored id untouched.
		if (location == null) return;
		String locationStr = formatLocation(location.country, location.city);
		this.selectedLocationId = location.id;
		addressField.setText(locationStr);
	}

	public String getSelectCityLocationId() {
		return selectedLocationId;
	}

	/**
	 * Joins the non-empty parts with a comma: ("Country", "City") gives "Country, City", (null,
	 * "City") gives "City", and two empty parts give an empty string.
	 */
	private String formatLocation(String country, String city) {
		StringBuilder sb = new StringBuilder();
		boolean hasCountry = !TextUtils.isEmpty(country);
		boolean hasCity = !TextUtils.isEmpty(city);
		if (hasCountry) {
			sb.append(country);
		}
		if (hasCountry && hasCity) {
			sb.append(", ");
		}
		if (hasCity) {
			sb.append(city);
		}
		return sb.toString();
	}

	public boolean validate() {
		Editable firstname = firstNameField.getText();
		Editable lastname = lastNameField.getText();
		Editable phone = phoneField.getText();
		// Stops at the first failing field, so later fields are not rechecked and keep whatever
		// error they showed before.
		return checkNotEmpty(firstname, firstNameLayout)
				&& checkNotEmpty(lastname, lastNameLayout)
				&& checkPhone(phone, phoneLayout);
	}

	private boolean checkNotEmpty(Editable text, TextInputLayout layout) {
		if (TextUtils.isEmpty(text)) {
			layout.setError(getContext().getString(R.string.empty_text_error));
			return false;
		}
		layout.setError(null);
		return true;
	}

	private boolean checkPhone(Editable text, TextInputLayout layout) {
		if (checkNotEmpty(text, layout)) {
			// matches() requires the whole text to fit Patterns.PHONE, not just a part of it; a
			// non-empty but malformed number gets the format error.
			if (!Patterns.PHONE.matcher(text.toString()).matches()) {
				layout.setError(getContext().getString(R.string.format_error));
				return false;
			}
			layout.setError(null);
			return true;
		}
		return false;
	}

	public Editable getFirstName() {
		return firstNameField.getText();
	}

	public Editable getLastName() {
		return lastNameField.getText();
	}

	public Editable getMiddleName() {
		return middleNameField.getText();
	}

	public Editable getPhone() {
		return phoneField.getText();
	}

	public Editable getAddress() {
		return addressField.getText();
	}

	private class CitySuggestionAdapter extends BaseAdapter implements Filterable {

		private Context context;
		private List<City> suggestions = new ArrayList<>();

		CitySuggestionAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return getSuggestion(position);
		}

		public City getSuggestion(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows are identified by their position, since each filtering can replace the
			// suggestions.
			return position;
		}

		List<City> getSuggestions() {
			return suggestions;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a two-line row otherwise; the
			// first line shows the city name, the second its parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
			}

			City city = getSuggestion(position);
			TextView text1 = convertView.findViewById(R.id.text1);
			TextView text2 = convertView.findViewById(R.id.text2);

			text1.setText(city.name);
			text2.setText(city.parent);

			return convertView;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					// Runs on the filter's worker thread, so the blocking search request is made
					// here; a null constraint yields empty results.
					if (constraint != null) {
						List<City> list = fetchSuggestions(constraint.toString());
						filterResults.values = list;
						filterResults.count = list.size();
					}
					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Called on the UI thread; a non-empty result replaces the list, while an
					// empty one keeps the old list but invalidates the dropdown.
					if (results != null && results.count > 0) {
						suggestions = (List<City>) results.values;
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}

		private List<City> fetchSuggestions(String query) {
			CitiesSearchRequest request = new CitiesSearchRequest(query);
			try {
				JsonBody jsonBody = ApiClient.getInstance().execute(request);
				return new CitiesParser(jsonBody.getJsonObject()).parse();
			} catch (ApiException | JSONException e) {
				// Any API or parse failure gives an empty list, which publishResults treats as no
				// suggestions.
				return new ArrayList<>();
			}
		}
	}
}
