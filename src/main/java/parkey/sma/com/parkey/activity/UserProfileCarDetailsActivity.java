/*
 * Manages the user's cars on one screen whose container swaps between a list fragment, an add form
 * and an edit form. Each fragment casts its host activity to FragmentCallback in onAttach, so it
 * must be hosted by this activity before onCreateView runs. The list fills the static
 * completeElement map keyed by formatted plate, and the edit form later reads its car back from
 * that map using the plate text of the tapped row. Add, edit and delete all end in doRestCar,
 * which shows a progress dialog and sends the car through ParkeyFacade. On success it launches
 * this activity again with FLAG_ACTIVITY_CLEAR_TOP; on failure it shows a connection alert.
 */
package parkey.sma.com.parkey.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.adapter.CarAdapter;
import parkey.sma.com.parkey.datamodel.Car;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.enums.RestAction;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class UserProfileCarDetailsActivity extends ActionBarActivity implements
		FragmentCallback {

	/**
	 * Starts as the activity layout's toolbar but is replaced by getView whenever a fragment hands
	 * over its own toolbar.
	 */
	Toolbar mToolbar;

	/**
	 * Static, so it outlives any single activity instance and is shared by every fragment here;
	 * CarFragment.getuserCar fills it and CarEditFragment only reads it, so an edit lookup
	 * succeeds only after the list has been built at least once in this process.
	 */
	public static HashMap<String, Car> completeElement = new HashMap<String, Car>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile_car_details);

		// On recreation the FragmentManager restores the fragment that was showing, so adding the
		// list again would put a second fragment in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new CarFragment()).commit();
		}

		// This toolbar serves only until the first fragment's onCreateView calls getView with its
		// own.
		mToolbar = (Toolbar) findViewById(R.id.tool);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated, so the action bar gets an options menu with no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow goes through onBackPressed, so it first leaves an add or edit form before
		// it leaves the activity; the event still falls through to super.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// The add and edit fragments are pushed with addToBackStack, so back returns to the list;
		// the activity finishes only when the back stack is empty.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void mainFragmentCallback() {
		// Replacing the list and recording the transaction lets back or home pop straight back to
		// the list.
		getFragmentManager().beginTransaction()
				.replace(R.id.container, new CarAddFragment())
				.addToBackStack(null).commit();
	}

	@Override
	public void mainFragmentCallbackEdit(Bundle bundle) {
		// The bundle carries the "number" key, the plate text of the tapped row, which
		// CarEditFragment uses as its key into completeElement.
		CarEditFragment carEditFragment = new CarEditFragment();
		carEditFragment.setArguments(bundle);

		getFragmentManager().beginTransaction()
				.replace(R.id.container, carEditFragment).addToBackStack(null)
				.commit();
	}

	@Override
	public void addFragmentCallback(Car car) {
		// The three fragment actions differ only in the RestAction passed, which picks both the
		// progress title and the request sent.
		doRestCar(RestAction.CREATE, car);
	}

	@Override
	public void editFragmentCallback(Car car) {
		doRestCar(RestAction.UPDATE, car);
	}

	@Override
	public void deleteCalback(Car car) {
		doRestCar(RestAction.DELETE, car);
	}

	@Override
	public void getView(View v) {
		mToolbar = (Toolbar) v;
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setNavigationIcon(getResources().getDrawable(
				R.drawable.ic_back));
	}

	public void doRestCar(RestAction restAction, Car car) {

		// Hidden first so the soft keyboard left open by the form does not cover the progress
		// dialog.
		hideKeyboard();

		// CREATE keeps this default title, while UPDATE and DELETE override it below.
		String progressTitle = getString(R.string.car_new);
		final String progressMsg = getString(R.string.loading);

		if (RestAction.UPDATE == restAction) {
			progressTitle = getString(R.string.car_edit);
		} else if (RestAction.DELETE == restAction) {
			progressTitle = getString(R.string.car_delete);
		}

		// Indeterminate dialog that the response callback dismisses on both the success and the
		// failure branch.
		final ProgressDialog progress = ProgressDialog.show(this,
				progressTitle, progressMsg, true);

		ParkeyFacade.getInstance().carRestCallback(car, restAction,
				new ResponseCallback<ResponseDatamodel>() {

					@Override
					public void requestCallback(boolean success,
							ResponseDatamodel responseObject) {

						if (success) {
							progress.dismiss();

							// Restart this screen so the car list is rebuilt
							Intent intent = new Intent(getApplicationContext(),
									UserProfileCarDetailsActivity.class);
							// Without FLAG_ACTIVITY_SINGLE_TOP, CLEAR_TOP finishes the running
							// instance and creates a new one, so onCreate runs with a null bundle
							// and adds a fresh CarFragment.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							// On failure no navigation happens, so the user stays on the form with
							// the entered values still in place.
							progress.dismiss();
							CommonUtilities.showConnectionAlert(
									UserProfileCarDetailsActivity.this, false);
						}
					}

				});
	}

	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// getCurrentFocus returns null when no view holds focus, and in that case there is no
		// window token to hide the keyboard from.
		View view = getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Lists the user's cars, opens the add form from the toolbar button and opens the edit form
	 * for a tapped row.
	 */
	public static class CarFragment extends Fragment {

		FragmentCallback fragmentCallback;
		Toolbar mToolbar;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_user_profile_car_details, container,
					false);

			mToolbar = (Toolbar) rootView
					.findViewById(R.id.toolbar_user_car_profile);
			// Relies on onAttach having set fragmentCallback, which Android guarantees because
			// attachment precedes onCreateView.
			fragmentCallback.getView(mToolbar);

			rootView.findViewById(R.id.toolbar_right_btn_car_profile)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							fragmentCallback.mainFragmentCallback();
						}
					});
			ListView list = (ListView) rootView.findViewById(android.R.id.list);

			list.setAdapter(getuserCar());
			list.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The key is read from the row's text view rather than from the list position,
					// so the edit lookup only finds the car if the shown text equals the key made
					// by formatAndCaptilaseString.
					Bundle bundle = new Bundle();
					TextView textView = (TextView) view
							.findViewById(R.id.number_item_car_list);
					String number = textView.getText().toString();

					bundle.putString("number", number);
					fragmentCallback.mainFragmentCallbackEdit(bundle);

				}
			});

			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Throws ClassCastException if the host activity does not implement FragmentCallback.
			fragmentCallback = (FragmentCallback) getActivity();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		public CarAdapter getuserCar() {
			// Walks the user's cars once to register each in completeElement, then returns a
			// CarAdapter built directly over the same cars list.
			ArrayList<Car> cars = ParkeyFacade.getInstance().getUserData()
					.getCar();
			List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> element;

			for (Car car : cars) {
				element = new HashMap<String, String>();
				element.put("number", car.getNumber());

				// The map is keyed by the plate as the row shows it, so two cars with the same number
				// keep only the last one. Entries are added here and never removed in this class.
				completeElement.put(CommonUtilities.formatAndCaptilaseString(car.getNumber()), car);
				element.put("model", car.getModel());
				liste.add(element);

			}

			return new CarAdapter(getActivity(),
					R.layout.item_car_list, cars);
		}

	}

	/**
	 * Shows one existing car for editing and sends either an UPDATE with every field or a DELETE
	 * carrying only the id.
	 */
	public static class CarEditFragment extends Fragment {

		FragmentCallback fragmentCallback;

		Toolbar mToolbar;
		TextView mTitleToolbar;
		private EditText mCarNumber;
		/**
		 * Static, so it is shared by every instance; it is only assigned when the lookup finds a
		 * car, and both the save and the delete handlers send whatever it holds.
		 */
		static String carId;
		EditText mModelTextEdit;
		CheckBox mFavorite;

		public CarEditFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_user_profile_car_details_modify,
					container, false);

			mTitleToolbar = (TextView) rootView
					.findViewById(R.id.toolbar_title_profile_car_details_modify);

			mModelTextEdit = (EditText) rootView
					.findViewById(R.id.model_txtedit_profile_car_details_modify);
			mCarNumber = (EditText) rootView
					.findViewById(R.id.carNumber_txt_profile_car_details_modify);
			mFavorite = (CheckBox) rootView
					.findViewById(R.id.favorite_checkbox__profile_car_details_modify);

			mToolbar = (Toolbar) rootView
					.findViewById(R.id.toolbar_profile_car_details_modify);
			fragmentCallback.getView(mToolbar);

			Button deleteBtn = (Button) rootView
					.findViewById(R.id.delete_btn__profile_car_details_modify);
			TextView addBtn = (TextView) rootView
					.findViewById(R.id.toolbar_right_btn_profile_car_details_modify);
			final Spinner spinner = (Spinner) rootView
					.findViewById(R.id.fuel_spinner_profile_car_details_modify);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(getActivity(), R.array.fuel_array,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			Bundle bundle = getArguments();
			
			if (bundle != null) {

				// Returns null when the plate was never registered by the list, leaving the form
				// empty.
				Car car = UserProfileCarDetailsActivity.completeElement
						.get(bundle.getString("number"));

				if (car != null) {
					
					
					mTitleToolbar.setText(car.getNumber());
					mModelTextEdit.setText(car.getModel());
					mCarNumber.setText(car.getNumber());
					
					if (car.getFavorite()) {
						mFavorite.setChecked(true);
					}
					// Car type ids are 1-based while spinner positions are 0-based, so type "2"
					// selects position 1; a non-numeric id would throw NumberFormatException.
					spinner.setSelection(Integer.valueOf(car.getCarTypeId()) -1);

					carId = car.getId();
								
				}
			}
									
			addBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (controlInsertData(mCarNumber, mModelTextEdit, spinner)) {
						Car car = new Car();
						car.setId(carId);

						car.setFavorite(mFavorite.isChecked());
						car.setNumber(mCarNumber.getText().toString());
						// The reverse of the load mapping: ArrayAdapter item ids equal positions,
						// so position 1 is sent as type "2".
						car.setCar_type_id(String.valueOf(spinner
								.getSelectedItemId() + 1));
						car.setModel(mModelTextEdit.getText().toString());

						fragmentCallback.editFragmentCallback(car);
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.alert_data_no_valid),
								Toast.LENGTH_LONG).show();
					}

				}
			});

			deleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete needs only the id, so no form field is read or validated here.
					Car car = new Car();
					car.setId(carId);
					fragmentCallback.deleteCalback(car);
				}
			});

			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			fragmentCallback = (FragmentCallback) activity;
		}

		/**
		 * Opens a date picker that writes the chosen date into the given field.
		 */
		public void showDatePickerDialog(EditText v) {
			DialogFragment newFragment = new DatePickerFragment();
			((DatePickerFragment) newFragment).setView(v);
			newFragment.show(getActivity().getFragmentManager(), "datePicker");
		}

		/**
		 * Checks plate, then model, then fuel type and stops at the first failure, so at most one
		 * specific toast is shown here, followed by the generic invalid-data toast from the
		 * caller.
		 */
		public boolean controlInsertData(EditText number, EditText model,
				Spinner fuelType) {

			boolean valid = true;

			String carNumberString = number.getText().toString();

			if (carNumberString == null || carNumberString.length() == 0) {
				Toast.makeText(getActivity(),
						getString(R.string.licensePlate_not_entered),
						Toast.LENGTH_LONG).show();
				valid = false;
			} else {
				String carModelString = model.getText().toString();

				if (carModelString == null || carModelString.length() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.carModel_not_entered),
							Toast.LENGTH_LONG).show();
					valid = false;
				} else {
					String carFuelTypeString = String.valueOf(fuelType
							.getSelectedItemId());

					if (carFuelTypeString == null
							|| carFuelTypeString.length() == 0) {
						Toast.makeText(getActivity(),
								getString(R.string.fuelType_not_entered),
								Toast.LENGTH_LONG).show();
						valid = false;
					}

				}
			}
			return valid;

		}
	}

	/**
	 * Builds a new car from the form and sends it as CREATE; unlike the edit form, it never sets
	 * an id and does not require a model.
	 */
	public static class CarAddFragment extends Fragment {

		FragmentCallback fragmentCallback;

		Toolbar mToolbar;
		EditText mCarNumber;
		EditText mCarModel;
		CheckBox mFavorite;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_user_profile_car_details_add, container,
					false);

			mToolbar = (Toolbar) rootView
					.findViewById(R.id.toolbar_profile_car_details_add);
			fragmentCallback.getView(mToolbar);

			final Spinner spinner = (Spinner) rootView
					.findViewById(R.id.fuel_spinner_profile_car_details_add);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(getActivity(), R.array.fuel_array,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			mCarNumber = (EditText) rootView
					.findViewById(R.id.carNumber_txt_profile_car_details_add);
			mCarModel = (EditText) rootView
					.findViewById(R.id.model_txtedit_profile_car_details_add);

			mFavorite = (CheckBox) rootView
					.findViewById(R.id.favorite_checkbox_profile_car_details_add);

			TextView addButton = (TextView) rootView
					.findViewById(R.id.confirm_btn_profile_car_details_add);

			addButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (controlInsertData(mCarNumber, mCarModel, spinner)) {

						Car car = new Car();

						car.setFavorite(mFavorite.isChecked());
						car.setNumber(mCarNumber.getText().toString());
						car.setCar_type_id(String.valueOf(spinner
								.getSelectedItemId() + 1));

						car.setModel(mCarModel.getText().toString());

						fragmentCallback.addFragmentCallback(car);

					} else {
						Toast.makeText(getActivity(),
								getString(R.string.alert_data_no_valid),
								Toast.LENGTH_LONG).show();
					}

				}
			});

			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			fragmentCallback = (FragmentCallback) activity;
		}

		public void showDatePickerDialog(EditText v) {
			DialogFragment newFragment = new DatePickerFragment();
			((DatePickerFragment) newFragment).setView(v);
			newFragment.show(getActivity().getFragmentManager(), "datePicker");
		}

		public boolean controlInsertData(EditText number, EditText model,
				Spinner fuelType) {

			boolean valid = true;

			String carNumberString = number.getText().toString();

			if (carNumberString == null || carNumberString.length() == 0) {
				// Marks the plate field itself as well as showing a toast, so the error stays
				// visible after the toast disappears.
				number.setError(getString(R.string.licensePlate_not_entered));
				Toast.makeText(getActivity(),
						getString(R.string.licensePlate_not_entered),
						Toast.LENGTH_LONG).show();
				valid = false;
			} else {

				String carFuelTypeString = String.valueOf(fuelType
						.getSelectedItemId());

				if (carFuelTypeString == null
						|| carFuelTypeString.length() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.fuelType_not_entered),
							Toast.LENGTH_LONG).show();
					valid = false;
				}

			}
			return valid;

		}
	}

	/**
	 * Date dialog that writes the picked date as year-month-day text into the EditText given
	 * through setView.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		EditText editText;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens on the device's current date.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Must be called before the dialog is shown; otherwise onDateSet finds no field and the
		 * pick is discarded.
		 */
		public void setView(EditText v) {
			this.editText = v;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are zero-based
			month++;

			if (this.editText != null) {
				// No zero padding is added, so a pick in January on day 5 yields "year-1-5".
				this.editText.setText(year + "-" + month + "-" + day);
			}

		}
	}

}
