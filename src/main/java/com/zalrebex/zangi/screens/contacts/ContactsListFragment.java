/*
 * List fragment that shows the user's contacts, with avatars drawn by an AvatarLoader sized to the
 * theme's preferred list item height. onCreate builds the loader and then the adapter, and
 * building the adapter starts one background load: from the contact cache when alternateLoad is
 * set, otherwise from the contact service's full list. Loads run as AsyncTasks on the application
 * executor and hand their result to the adapter on the main thread. Each task holds the service
 * and adapter weakly and skips its work if either is gone. Tapping a row stores the chosen contact
 * in ContactManager and opens the contact info screen.
 */
package com.zalrebex.zangi.screens.contacts;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.screens.utils.AvatarLoader;
import com.pcglobalco.bingotelapp.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactsListFragment extends ListFragment {

	private static final String TAG = "d";

	public ContactsAdapter adapter;
	private AvatarLoader avatarLoader;

	private boolean clicksBlocked;
	/**
	 * Read only by initAdapter, so it must be set before onCreate to choose the cache-based load
	 * at startup.
	 */
	private boolean alternateLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		avatarLoader = AvatarLoader.create(getActivity(), getAvatarSize(), R.drawable.chat_default_avatar);
		initAdapter();
	}

	public void initAdapter() {
		// This guard keeps repeated calls from replacing the adapter or starting another load.
		if (adapter == null) {
			adapter = new ContactsAdapter(this, getActivity());
			setListAdapter(adapter);
			if(alternateLoad) {
				refreshContacts();
			} else {
				loadContacts();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		getListView().setOnItemClickListener(itemClickListener);
		getListView().setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatar loading is paused while the list is flinging
				if (scrollState == SCROLL_STATE_FLING) {
					avatarLoader.setPauseWork(true);
				} else {
					avatarLoader.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// A fling interrupted by leaving the screen would otherwise leave avatar loading paused.
		avatarLoader.setPauseWork(false);
	}
	
	private int getAvatarSize() {
		TypedValue result = new TypedValue();
		try {
			getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, result, true);
		} catch (Exception e) {
			getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, result, true);
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// getDimension converts the attribute to pixels for this display. For example, a 64dp
		// height at density 2.0 gives 128.0, and the int cast truncates any fraction.
		int metrics = (int) result.getDimension(displayMetrics);
		return metrics;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			ZangiContact contact = (ZangiContact) getListAdapter().getItem(position);
			// The row item is read before this check, so a blocked click fetches it but changes no
			// state.
			if(clicksBlocked) return;
			com.zalrebex.zangi.managers.ContactManager.INSTANCE.setFromConversation(false);
			// All three ContactManager writes are made before the activity starts, because
			// startContactInfoACtivity is given only a context and a flag, not the contact.
			com.zalrebex.zangi.managers.ContactManager.INSTANCE.setContact(Engine.getInstance().getContactService().getContactWithDetails(contact.getExtId()));
			com.zalrebex.zangi.managers.ContactManager.INSTANCE.setContactExtId(contact.getExtId());
			AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
		}
	};

	public void loadContacts() {
		if(adapter == null) return;
		// Each load method resets the adapter's search key to empty before the new list arrives.
		adapter.setSearchKey("");
		// This path asks the service for getAllContacts instead of copying the contact cache.
		new ContactsQueryTask(getContactService(), adapter).executeOnExecutor(MainApplication.Companion.getExecutor());
	}

	public void reloadContacts() {
		if(adapter == null) return;
		adapter.setSearchKey("");
		// Uses the cache-copy task, just as the alternate startup path does.
		new ContactsLoadTask(getContactService(), adapter).executeOnExecutor(MainApplication.Companion.getExecutor());
	}

	public void refreshContacts() {
		if(adapter == null) return;
		adapter.setSearchKey("");
		new ContactsReloadTask(getContactService(), adapter).executeOnExecutor(MainApplication.Companion.getExecutor());
	}

	private ContactService getContactService() {
		return Engine.getInstance().getContactService();
	}

	public void updateContacts(List<ZangiContact> list, String pattern){
		// Runs on the caller's thread with no null check, so initAdapter must already have created
		// the adapter.
		adapter.update(list, pattern);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the contact cache into a new ArrayList off the main thread, so later additions to or
	 * removals from the cache do not change the list handed to the adapter.
	 */
	private static final class ContactsReloadTask extends AsyncTask<Void, Void, List<ZangiContact>> {

		private final WeakReference<ContactService> serviceRef;
		private final WeakReference<ContactsAdapter> adapterRef;

		public ContactsReloadTask(ContactService service, ContactsAdapter adapter) {
			this.serviceRef = new WeakReference<>(service);
			this.adapterRef = new WeakReference<>(adapter);
		}

		@Override
		protected List<ZangiContact> doInBackground(Void... voids) {
			ContactService service = serviceRef.get();
			// A null result still reaches onPostExecute and is passed on to adapter.update.
			if(service == null) return null;
			return new java.util.ArrayList<>(service.getContactCache().getContacts());
		}

		@Override
		protected void onPostExecute(List<ZangiContact> zangiContacts) {
			applyContacts(zangiContacts);
		}

		protected void applyContacts(List<ZangiContact> contacts) {
			ContactsAdapter adapter = adapterRef.get();
			if(adapter == null) return;
			adapter.update(contacts);
		}
	}

	/**
	 * Performs the same cache copy as ContactsReloadTask and is started by reloadContacts.
	 */
	private static final class ContactsLoadTask extends AsyncTask<Void, Void, List<ZangiContact>> {

		private final WeakReference<ContactService> serviceRef;
		private final WeakReference<ContactsAdapter> adapterRef;

		public ContactsLoadTask(ContactService service, ContactsAdapter adapter) {
			this.serviceRef = new WeakReference<>(service);
			this.adapterRef = new WeakReference<>(adapter);
		}

		@Override
		protected List<ZangiContact> doInBackground(Void... voids) {
			ContactService service = serviceRef.get();
			if(service == null) return null;
			return new java.util.ArrayList<>(service.getContactCache().getContacts());
		}

		@Override
		protected void onPostExecute(List<ZangiContact> zangiContacts) {
			applyContacts(zangiContacts);
		}

		protected void applyContacts(List<ZangiContact> contacts) {
			ContactsAdapter adapter = adapterRef.get();
			if(adapter == null) return;
			adapter.update(contacts);
		}
	}

	/**
	 * Passes the list from getAllContacts to the adapter as returned, without copying it.
	 */
	private static final class ContactsQueryTask extends AsyncTask<Void, Void, List<ZangiContact>> {

		private final WeakReference<ContactService> serviceRef;
		private final WeakReference<ContactsAdapter> adapterRef;

		public ContactsQueryTask(ContactService service, ContactsAdapter adapter) {
			this.serviceRef = new WeakReference<>(service);
			this.adapterRef = new WeakReference<>(adapter);
		}

		@Override
		protected List<ZangiContact> doInBackground(Void... voids) {
			ContactService service = serviceRef.get();
			if(service == null) return null;
			return service.getAllContacts();
		}


		@Override
		protected void onPostExecute(List<ZangiContact> zangiContacts) {
			applyContacts(zangiContacts);
		}

		protected void applyContacts(List<ZangiContact> contacts) {
			ContactsAdapter adapter = adapterRef.get();
			if(adapter == null) return;
			adapter.update(contacts);
		}
	}

	/**
	 * Returns the loader built in onCreate; it is null before onCreate has run.
	 */
	public AvatarLoader getAvatarLoader() {
		return avatarLoader;
	}

	public void setAlternateLoad(boolean alternateLoad) {
		this.alternateLoad = alternateLoad;
	}
}
