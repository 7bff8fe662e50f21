package com.talvivel.android.invites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.helpers.ImageLoader;
import com.talvivel.android.helpers.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * This individual contacts selection list view fragment
 */
public class ContactsListFragment extends ListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private ImageLoader _imageLoader;
	private ContactsAdapter _contactsAdapter;
	private String _searchTerm;
	private OnContactsInteractionListener _onContactSelectedListener;
	/**
	 * Static, so it outlives this fragment. It is set only while still -1, so it keeps the row
	 * count of the first load that finishes in the process. Later filtered loads never change it.
	 */
	private static int totalCount = -1;
	/**
	 * Selections are keyed by email address or phone number. Two rows with the same value share
	 * one entry, and the contact put last under it wins. Both maps are written to the saved state
	 * and read back in onCreate.
	 */
	private HashMap<String, HashMap <String, String>> _selectedPhones = new HashMap<String, HashMap <String, String>>();
	private HashMap<String, HashMap <String, String>> _selectedEmails = new HashMap<String, HashMap <String, String>>();

	/**
	 * Binds rows of the loader cursor and serves fast-scroll sections from an AlphabetIndexer that
	 * follows the same cursor.
	 */
	public class ContactsAdapter extends CursorAdapter implements SectionIndexer {
		private final LayoutInflater _inflater;
		private final AlphabetIndexer _alphabetIndexer;
		private final TextAppearanceSpan _highlightTextSpan;

		private class ViewHolder {
			TextView text1;
			TextView text2;
			ImageView icon;
			TextView contactLabel;
			TextView contactValue;
			CheckBox checkbox;
		}

		public ContactsAdapter(Context context) {
			// Starts with no cursor; rows arrive through swapCursor once the loader finishes.
			super(context, null, 0);

			// inflater
			_inflater = LayoutInflater.from(context);
			// Stores the AlphabetIndexer instance
			String alphabet = context.getString(R.string.talvivel_alphabet);
			// Instantiates a new AlphabetIndexer bound to the column used to sort contact names.
			_alphabetIndexer = new AlphabetIndexer(null /**cursor*/, 11 /**sortedColumnIndex*/, alphabet);
			// defines a span for highlighting the part of a display name that matches the search
			// string
			_highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.talvivelSearchTextHiglight);
		}

		// returns the position of the search term in the display name, or -1 if not found
		private int indexOfSearchQuery(String displayName) {
			// Both sides are lower-cased with the default locale so the match ignores case. The
			// index found is used as the highlight start in the unchanged display name.
			if (!TextUtils.isEmpty(ContactsListFragment.this._searchTerm)) {
				return displayName.toLowerCase(Locale.getDefault()).indexOf(ContactsListFragment.this._searchTerm.toLowerCase(Locale
						.getDefault()));
			}
			return -1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// The holder is attached once here, so bindView, which runs for every recycled row,
			// skips the findViewById lookups.
			final View itemLayout = _inflater.inflate(R.layout.talvivel_contacts_list_item, viewGroup, false);
			final ViewHolder holder = new ViewHolder();
			holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
			holder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
			holder.icon = (ImageView) itemLayout.findViewById(android.R.id.icon);
			holder.contactLabel = (TextView) itemLayout.findViewById(R.id.talvivel_contact_label);
			holder.contactValue = (TextView) itemLayout.findViewById(R.id.talvivel_contact_value);
			holder.checkbox = (CheckBox) itemLayout.findViewById(R.id.talvivel_contact_checkbox);
			itemLayout.setTag(holder);

			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Column indices here and below must follow the order of ContactsQuery.PROJECTION,
			// since the loader queries with that projection.
			final ViewHolder holder = (ViewHolder) view.getTag();
			// column 3: photo thumbnail data, column 2: display name
			final String photoUri = cursor.getString(3);
			final String displayName = cursor.getString(2);

			// sets the text in the contact name
			final int startIndex = indexOfSearchQuery(displayName);
			// Example: name "Anna Smith" with term "smi" gives start 5, and the highlight span
			// covers characters 5 to 8.
			if (startIndex == -1) { // the contact doesn't contain the search string; no highlight
				holder.text1.setText(displayName);
				// if there is no search string, hides the second line of text
				if (TextUtils.isEmpty(ContactsListFragment.this._searchTerm)) {
					holder.text2.setVisibility(View.GONE);
				} else { // shows the second line of text
					holder.text2.setVisibility(View.VISIBLE);
				}
			} else { // the contact contains the search string; highlights the match
				// Wraps the display name in the SpannableString
				SpannableString highlightedName = new SpannableString(displayName);
				// Sets the span to start at the starting point of the match and end at "length"
				// characters beyond the starting point
				highlightedName.setSpan(_highlightTextSpan, startIndex, startIndex + ContactsListFragment.this._searchTerm
						.length(), 0);
				// Binds the SpannableString to the display name View object
				holder.text1.setText(highlightedName);
				// since the search string matched the name, the visibility of the second line of
				// text becomes gone
				holder.text2.setVisibility(View.GONE);
			}

			// get the mime type and the email / phone columns
			final String mimeType = cursor.getString(4);
			// Email and phone columns are read for every row; only the ones matching the row's
			// mime type are shown.
			final String emailAddress = cursor.getString(5);
			final String emailType = cursor.getString(6);
			final String emailLabel = cursor.getString(7);

			final String phoneNumber = cursor.getString(8);
			final String phoneType = cursor.getString(9);
			final String phoneLabel = cursor.getString(10);

			// check for email
			if (mimeType.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
				// sets the contact value
				holder.contactValue.setText(emailAddress);
				// The checkbox is set from the selection maps on every bind because rows are
				// recycled. Otherwise the view's own checked state would carry over to another
				// contact.
				holder.contactLabel.setText(ContactsHelper.getEmailType(emailType, emailLabel));
				// sets the checkbox
				holder.checkbox.setChecked(ContactsListFragment.this._selectedEmails.containsKey(emailAddress));
			} else {
				// so: phone number
				// sets the contact value
				holder.contactValue.setText(phoneNumber);
				// Any row whose mime type is not email is bound as a phone row.
				holder.contactLabel.setText(ContactsHelper.getPhoneType(phoneType, phoneLabel));
				// sets the checkbox
				holder.checkbox.setChecked(ContactsListFragment.this._selectedPhones.containsKey(phoneNumber));
			}
			// if contact image is not found, the default image is loaded
			ContactsListFragment.this._imageLoader.loadImage(photoUri, holder.icon);
		}

		/**
		 * Overrides swapCursor to move the new Cursor into the AlphabetIndex as well as the
		 * CursorAdapter.
		 */
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Update the AlphabetIndexer with new cursor as well
			_alphabetIndexer.setCursor(newCursor);
			// The indexer gets the same cursor first, so section positions always refer to the
			// rows the adapter shows. Null clears both.
			return super.swapCursor(newCursor);
		}

		/**
		 * An override to return 0 when there is no Cursor.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reports an empty list until the first load delivers a cursor.
			return (getCursor() == null) ? 0 : super.getCount();
		}

		/**
		 * Defines the SectionIndexer.getSections() interface.
		 */
		@Override
		public Object[] getSections() {
			return _alphabetIndexer.getSections();
		}

		/**
		 * Defines the SectionIndexer.getPositionForSection() interface.
		 */
		@Override
		public int getPositionForSection(int i) {
			// The fast scroller can ask for positions before any load; 0 is returned then instead
			// of querying the indexer.
			if (getCursor() == null) {
				return 0;
			}
			return _alphabetIndexer.getPositionForSection(i);
		}

		/**
		 * Defines the SectionIndexer.getSectionForPosition() interface.
		 */
		@Override
		public int getSectionForPosition(int i) {
			if (getCursor() == null) {
				return 0;
			}
			return _alphabetIndexer.getSectionForPosition(i);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create adapter
		this._contactsAdapter = new ContactsAdapter(getActivity());
		// Only present after a restore. onSaveInstanceState always writes both maps, so both come
		// back non-null. "query" is written only when non-empty, so an empty term comes back as
		// null.
		if (savedInstanceState != null) {
			// Restores the search term and the selections
			this._searchTerm = savedInstanceState.getString("query");
			this._selectedPhones = (HashMap<String, HashMap <String, String>>) savedInstanceState.getSerializable("_selectedPhones");
			this._selectedEmails = (HashMap<String, HashMap <String, String>>) savedInstanceState.getSerializable("_selectedEmails");
		}

		// setup thumbnail loader
		this._imageLoader = new ImageLoader(getActivity(), getListPreferredItemHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// data is the photo string passed to loadImage in bindView. This runs on a
				// background thread, hence the attached check in loadContactPhotoThumbnail.
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};

		// Set a placeholder loading image for the image loader
		this._imageLoader.setLoadingImage(R.drawable.talvivel_contact_picture_holo_light);
		this._imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

		// set query provider
		this._contactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			// Invoked by the adapter's filter, on its worker thread.
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return doSearch(constraint.toString());
			}
		});
	}

	/**
	 * The term is stored before the restart because onCreateLoader reads it to build the
	 * selection. The cursor returned is the one the adapter already holds; rows for the new term
	 * arrive later through onLoadFinished.
	 */
	public Cursor doSearch(CharSequence gridSearchString) {
		// save search text
		this._searchTerm = gridSearchString.toString();
		// A tracking event is sent for every search, including an empty term.
		TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SEARCH_TERM, _searchTerm, null, false);
		// restart the loader
		getLoaderManager().restartLoader(1, null, this);
		return _contactsAdapter.getCursor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.talvivel_contacts_list_fragment, container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 1 is the only id onCreateLoader, onLoadFinished and onLoaderReset handle. It
		// is started at the end of this method, after the adapter and listeners are in place.
		super.onActivityCreated(savedInstanceState);

		// set the adapter
		setListAdapter(this._contactsAdapter);

		// Set the scrolling listener and behavior for fast scrolling
		getListView().setFastScrollEnabled(true);
		// scrollbar position and always visible fast scroll need Honeycomb
		if (Utils.hasHoneycomb()) {
			getListView().setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
			getListView().setFastScrollAlwaysVisible(true);
		}
		// set the click listener
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause image loader to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					_imageLoader.setPauseWork(true);
				} else {
					_imageLoader.setPauseWork(false);
				}
				// Fling pauses thumbnail decoding and any other state resumes it. This event is
				// tracked on every state change, not only on flings.
				TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SCROLL, null, null, false);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// init the loader
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resumes work in case the fragment is paused mid-fling; otherwise thumbnail loading would
		// stay paused.
		this._imageLoader.setPauseWork(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty term is not saved, so after a restore it is null and the unfiltered query runs.
		if (!TextUtils.isEmpty(this._searchTerm)) {
			outState.putString("query", this._searchTerm);
		}
		outState.putSerializable("_selectedPhones", this._selectedPhones);
		outState.putSerializable("_selectedEmails", this._selectedEmails);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// One query for all contacts, and another with the search filter
		CursorLoader cursorLoader = null;
		// Any other id is logged and yields a null loader.
		if (id == 1) {
			// setup the base uri
			Uri baseUri = null;
			String selection = null;
			String[] selectionArgs = null;
			// if no query, use the base selection
			if (this._searchTerm == null) {
				// Only null means no search. An empty string takes the filtered branch and matches
				// every name through "%%".
				baseUri = ContactsQuery.CONTENT_URI;
				selection = ContactsQuery.SELECTION;
			} else {
				// if query, add the search filter to the base selection
				baseUri = ContactsQuery.CONTENT_URI;
				// DISPLAY_NAME_PRIMARY is only available from Honeycomb on, so older platforms
				// filter on Phone.DISPLAY_NAME.
				String displayNameColumn = Utils.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME;
				selection = ContactsQuery.SELECTION + " AND " + displayNameColumn + " like ?";
				// The term is bound as an argument; e.g. "an" becomes "%an%", matching any name
				// containing it.
				selectionArgs = new String[] { "%" + this._searchTerm + "%" };
			}
			// Returns a new CursorLoader for querying the Contacts table
			cursorLoader = new CursorLoader(getActivity(), baseUri, ContactsQuery.PROJECTION, selection, selectionArgs,
					ContactsQuery.SORT_ORDER);
		} else {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR,
					"ContactsListFragment - onCreateLoader - incorrect ID provided (" + id + ")");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// set the result cursor
		if (cursorLoader.getId() == 1) {
			// swapCursor leaves the old cursor open for the loader to close. The list's empty view
			// must be a TextView; its no-contacts text is set only after a load has finished.
			this._contactsAdapter.swapCursor(cursor);
			if (ContactsListFragment.totalCount == -1) {
				ContactsListFragment.totalCount = cursor.getCount();
			}
			// set text
			((TextView) getListView().getEmptyView()).setText(R.string.talvivel_no_contacts);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Delete the reference to the existing Cursor
		if (loader.getId() == 1) {
			// The loader is about to close its cursor, so the adapter and indexer must drop it
			// now.
			this._contactsAdapter.swapCursor(null);
		}
	}

	public void setSearchQuery(String query) {
		this._searchTerm = query;
		// doSearch stores the term again and restarts the loader, here on the main thread.
		doSearch(this._searchTerm);
	}

	/**
	 * This interface must be implemented by activities that contain this fragment to allow an
	 * interaction in this fragment to be communicated to the activity and potentially other
	 * fragments contained in that activity.
	 */
	public interface OnContactsInteractionListener {
		/**
		 * Callback for when an item in the ListView has been selected.
		 */
		public void onContactSelected(int totalSelected);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This ensures that the container activity has implemented the callback
		// interface. If not, it throws an exception
		try {
			// A failed cast is rethrown with a readable message; every click reports to this
			// listener.
			this._onContactSelectedListener = (OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener.");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the Cursor
		Cursor cursor = this._contactsAdapter.getCursor();
		// Move to the selected contact
		cursor.moveToPosition(position);

		// The checkbox in the clicked row decides whether this selects or unselects. bindView
		// keeps it equal to the selection maps.
		HashMap<String, String> contact = ContactsHelper.getContact(cursor);
		// get the selected contact
		String type = contact.get("type");
		// Type "email" goes to the email map; any other type is treated as a phone.
		String value = contact.get("value");
		// get the checkbox
		CheckBox cb = (CheckBox) view.findViewById(R.id.talvivel_contact_checkbox);
		// if the checkbox is already checked
		if (cb.isChecked()) {
			cb.setChecked(false);
			// unselect
			if (type.equalsIgnoreCase("email")) {
				this._selectedEmails.remove(value);
				TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_UNSELECT_INDIVIDUAL_EMAIL, null, null, false);
			} else {
				this._selectedPhones.remove(value);
				TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_UNSELECT_INDIVIDUAL_PHONE, null, null, false);
			}
		} else {
			// select
			cb.setChecked(true);
			// add to the selected
			if (type.equalsIgnoreCase("email")) {
				this._selectedEmails.put(value, contact);
				TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SELECT_INDIVIDUAL_EMAIL, null, null, false);
			} else {
				this._selectedPhones.put(value, contact);
				TalvivelService.getInstance().trackEvent(Constants.TALVIVEL_EVENT_NAME_USER_CONTACTS_LIST_SELECT_INDIVIDUAL_PHONE, null, null, false);
			}
		}
		// notify user interaction listeners
		this._contactsAdapter.notifyDataSetChanged(); 
		// Rebinding updates every visible row that shows the same value. The listener gets the
		// total across both maps.
		this._onContactSelectedListener.onContactSelected(this.getSelectedCount());
	}

	public void selectAllEntries() {
		// Get the Cursor
		Cursor cursor = this._contactsAdapter.getCursor();
		// The do-while below needs at least one row, hence the early return.
		if (cursor.getCount() == 0) {
			return;
		}
		// Save the current cursor position
		int lastPos = cursor.getPosition();
		// Move to the first
		cursor.moveToFirst();
		// The cursor is shared with the adapter, so its position is saved before the scan and put
		// back after it.
		do {
			// Rows with equal values collapse into one entry per map.
			HashMap<String, String> contact = ContactsHelper.getContact(cursor);
			// get the selected contact
			String type = contact.get("type");
			String value = contact.get("value");
			// add to the selected
			if (type.equalsIgnoreCase("email")) {
				this._selectedEmails.put(value, contact);
			} else {
				this._selectedPhones.put(value, contact);
			}
		} while (cursor.moveToNext());
		// Restore old cursor position
		cursor.moveToPosition(lastPos);
		// notify user interaction listeners
		this._contactsAdapter.notifyDataSetChanged();
	}

	public void deSelectAllEntries() {
		// get list 
		ListView view = getListView();
		
		// unselect on the ui
		view.clearChoices();
		// Checkboxes follow the maps, so clearing them and rebinding unchecks every row.
		this._selectedEmails.clear();
		this._selectedPhones.clear();
		// notify user interaction listeners
		this._contactsAdapter.notifyDataSetChanged();
	}

	/**
	 * Calculates and returns the height for contact list/grid view items, based on the
	 * android.R.attr.listPreferredItemHeight attribute.
	 * 
	 * @return The calculated height for list/grid view items.
	 */
	private int getListPreferredItemHeight() {
		// Example: a preferred height of 64dp on a display with density 2.0 resolves to 128
		// pixels.
		final TypedValue typedValue = new TypedValue();
		// Resolve list item preferred height theme attribute into typedValue
		getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		// Create a new DisplayMetrics object
		final DisplayMetrics metrics = new DisplayMetrics();
		// Populate the DisplayMetrics
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Return theme value based on DisplayMetrics
		return (int) typedValue.getDimension(metrics);
	}

	/**
	 * This method loads the contact photo thumbnail. If not found, then the default photo will be
	 * loaded.
	 * 
	 * Pre-Condition: The fragment is attached to the activity.
	 * 
	 * @param photoData
	 * @param imageSize
	 * @return
	 */
	private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
		// Ensures the Fragment is still added to an activity. As this method is called in a
		// background thread, there's the possibility the Fragment is no longer attached and
		// added to an activity. If so, no need to spend resources loading the contact photo.
		if (!isAdded() || getActivity() == null) {
			return null;
		}

		Bitmap thumbnailImage = null;
		AssetFileDescriptor fd = null;

		try {
			// Builds the thumbnail URI; its form depends on the platform version
			Uri thumbUri;
			if (Utils.hasHoneycomb()) { // Builds the URI from the incoming photoData (a URI in string form)
				thumbUri = Uri.parse(photoData);
			} else {
				// prior to Honeycomb
				Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
				thumbUri = Uri.withAppendedPath(contactUri, "photo");
			}

			// Retrieves an AssetFileDescriptor object for the thumbnail
			// URI
			// using ContentResolver.openAssetFileDescriptor. The "r" means
			// read-only mode
			fd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			// Gets a FileDescriptor from the AssetFileDescriptor. This object can be used
			// across processes.
			FileDescriptor fileDescriptor = fd.getFileDescriptor();
			// The thumbnail is decoded at imageSize in both directions.
			if (fileDescriptor != null) {
				// Decodes the bitmap using the passed down image size
				thumbnailImage = ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
			}
		} catch (FileNotFoundException e) {
			// If the file is not found, thumbnailImage stays null.
			TalvivelService.log(Constants.LOG_LEVEL.DEBUG,
					"ContactsListFragment - Contact photo thumbnail not found for contact " + photoData + ": " + e.toString());
		} finally {
			// The descriptor is closed whether decoding succeeded or threw. A failure while
			// closing is ignored because the result is already decided.
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
				}
			}
		}
		// Null when the fragment is detached or no photo file exists.
		return thumbnailImage;
	}

	/**
	 * 
	 * @return the contact's adapter
	 */
	public ContactsAdapter getContactsAdapter() {
		return this._contactsAdapter;
	}

	/**
	 * 
	 * @return the current search query
	 */
	public String getSearchQuery() {
		return this._searchTerm;
	}

	/**
	 * @return the static member totalCount
	 */
	public int getTotalCount() {
		// -1 until the first load finishes.
		return ContactsListFragment.totalCount;
	}

	/**
	 * Find the current selectable count on the screen (i.e. after search was done)
	 * 
	 * @return
	 */
	public int getCurrentSelectableCount() {
		// Get the Cursor
		Cursor cursor = this._contactsAdapter.getCursor();
		// Counts distinct values among the rows currently shown; e.g. three rows where two carry
		// the same email give 2. The shared cursor's position is restored after the scan.
		if (cursor.getCount() == 0) {
			return 0;
		}
		HashMap<String, HashMap<String, String>> selectableItems = new HashMap<String, HashMap<String, String>>();
		// Save the current cursor position
		int lastPos = cursor.getPosition();
		// Move to the first
		cursor.moveToFirst();
		do {
			HashMap<String, String> contact = ContactsHelper.getContact(cursor);
			// get the value
			String value = contact.get("value");
			// add to the selectables
			selectableItems.put(value, contact);
		} while (cursor.moveToNext());
		// Restore old cursor position
		cursor.moveToPosition(lastPos);
		// return the count
		return selectableItems.keySet().size();
	}

	/**
	 * 
	 * @return the current selected count
	 */
	public int getSelectedCount() {
		// Selections persist across searches, so this can exceed getCurrentSelectableCount.
		return this._selectedEmails.size() + this._selectedPhones.size();
	}

	/**
	 * @return the selectedEmails
	 */
	public HashMap<String, HashMap<String, String>> getSelectedEmails() {
		// The live map is returned, so changes by the caller alter the selection the list shows.
		return _selectedEmails;
	}

	/**
	 * @return the _selectedPhones
	 */
	public HashMap<String, HashMap<String, String>> getSelectedPhones() {
		return _selectedPhones;
	}
}
