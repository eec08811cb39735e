/*
 * Shows exhibitor categories from the local database as a single-choice filter, saves the choice
 * in the "FM_Filters" shared preferences and sends a local broadcast so listeners can refilter. On
 * creation a background task reads the arguments, loads the stored selection and queries either
 * root or child categories; its post-execute step then attaches the adapter and the click listener
 * on the UI thread. One class serves both levels: an instance without parentId writes the primary
 * key, and choosing a root category that has visible children pushes a new instance for those
 * children, which writes the secondary key. previouslySelectedId is shared by click handling and
 * the adapter, which draws its checkmarks from it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.DataClasses.Category;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlacesFilterSelectionFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "PlacesFilterSelectionFragment";
	
	/**
	 * Special mockup category id that designates all_categories/no_category_exists 
	 */
	public static final String NO_CATEGORY = "NO_CATEGORY_NULL_VALUE";
	
	/**
	 * Constant used for registering filter update broadcast.
	 */
	public static final String UPDATE_EXHIBITOR_FILTER = "updateExhibitorFilter";
	/**
	 * Preference keys under which the root-level and child-level selections are stored; a stored
	 * null means "No Category".
	 */
	public static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
	public static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
	
	/**
	 * Server id of current parent category the list belongs to.
	 */
	String parentId = null;
	
	/**
	 * Server id of previously selected category.
	 */
	String previouslySelectedId = null;
	
	/**
	 * Adapter used for category list.
	 */
	ListAdapter adapter = null;
	
	/**
	 * Caption context used for localization.
	 */
	String captionContext;
	
	/**
	 * Filled from the "default" list metrics in the background task; the table and row entries
	 * come from optJSONObject, so either may be null.
	 */
	JSONObject listMetrics, tableMetrics, rowMetrics;
	
	/**
	 * List containing all the items to be displayed.
	 */
	List<Category> categoryList;

	public PlacesFilterSelectionFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		disableCustomBackground();
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.filter_selection);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Filters");
		init();
	}

	private void init() {
		new InitializeFilterSelectionTask().execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SharedPreferences sharedPreferences = 
                ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Save new selection.
        Category category = categoryList.get(position);
        // Compared before previouslySelectedId is overwritten. Tapping "No Category" while the
        // stored id is null gives false, because a null argument never equals a string.
        boolean reselected = category.serverId.equals(previouslySelectedId);
        // "No Category" is kept as null, so the preferences and the adapter's null check treat it
        // the same way.
        previouslySelectedId = category.serverId.equals(NO_CATEGORY)? null: category.serverId;
        
        // Redraws the visible rows so the checkmark follows the new selection.
        updateList();
        
        if (parentId == null) {
        	if (!reselected) {
	        	// No parent is set. That implies that this is root category list and we
        		// only uncheck secondary category which is a list of children of this category.
        		editor.putString(PRIMARY_CATEGORY, previouslySelectedId);
        		// The child selection belongs to the old primary category, so it is cleared only
        		// when the primary actually changes; reselecting the same primary keeps it.
        		editor.putString(SECONDARY_CATEGORY, null);
        	}
        	// Top level category, check if it has any children.
        	if (!category.serverId.equals(NO_CATEGORY)) {
        		boolean hasSubcategories = false;
		        try {
		        	// LIMIT 1 with moveToFirst is true only if at least one matching child row
		        	// exists. If the query throws, hasSubcategories stays false and no child list
		        	// is opened.
		        	hasSubcategories = FMDatabase.getDatabase(activity).rawQuery(
		        		"SELECT serverId AS _id FROM categories " + 
		        			"WHERE parentId = ? AND itemCount > 0 AND hidden = 0 AND categoryType = 'exhibitor' " +
		        			"LIMIT 1", 
		        			new String[]{previouslySelectedId}).moveToFirst();
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
		        if (hasSubcategories) {
		        	Bundle args = new Bundle();
		        	// The child instance's background task reads these two keys to query the
		        	// children and to localize its captions in the same context.
		        	args.putString("parentId", previouslySelectedId);
		        	args.putString("context", captionContext);
		        	PlacesFilterSelectionFragment fragment = new PlacesFilterSelectionFragment();
		        	fragment.setArguments(args);
		        	addFragment(fragment);
		        }
        	}
        } else {
        	// We're in secondary category list. Save selection in correct property.
        	editor.putString(SECONDARY_CATEGORY, previouslySelectedId);
        }
        // commit writes synchronously before the broadcast, so receivers that read the preferences
        // see the new values.
        editor.commit();
        // Sent on every click, including reselection.
        updateExhibitorFilter();
	}

	/**
	 * Broadcast that the exhibitor filter has changed.
	 */
	public void updateExhibitorFilter() {
		Intent intent = new Intent(UPDATE_EXHIBITOR_FILTER);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * Refresh filter list display when any category is re-selected. 
	 */
	protected void updateList() {
		ListView listView = ((ListView) parentView.findViewById(R.id.category_list));
		listView.invalidateViews();
	}

	/**
	 * Return boolean indicating whether there are any categories to choose from on the db
	 */
	public static boolean hasCategories(Context context) {
		// Uses the same visibility conditions as the list query but ignores the parent, so it is
		// true if any category at any level would be listed.
		return FMDatabase.queryHasResults(context, 
	    		"SELECT serverId as _id, name "+
	    		"FROM categories " +
	    		"WHERE itemCount > 0 AND hidden = 0 AND categoryType = 'exhibitor' " +
	    		"LIMIT 1", null);
	}
	
	private class InitializeFilterSelectionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey("context")) {
					captionContext = args.getString("context");
				}
				if (args.containsKey("parentId")) {
					parentId = args.getString("parentId", null);
				}
			}
			setActionBarTitle(SyncEngine.localizeString(activity, "Category Filter", "Category Filter", captionContext));
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			SharedPreferences sharedPreferences = 
		            ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE);
			// Reset first, then read the key for this level: the primary key with no parent, the
			// secondary key with a parent.
			previouslySelectedId = null;
			if (parentId == null && sharedPreferences.contains(PRIMARY_CATEGORY)) {
				previouslySelectedId = sharedPreferences.getString(PRIMARY_CATEGORY, null);
			} else if (parentId != null && sharedPreferences.contains(SECONDARY_CATEGORY)) {
				previouslySelectedId = sharedPreferences.getString(SECONDARY_CATEGORY, null);
			}
			// The "No Category" entry always sits at position 0, so database rows start at
			// position 1.
			categoryList = new ArrayList<Category>();
	        // Add no category item.
			Category noCategory = new Category();
	        String noCategoryText = SyncEngine.localizeString(activity, "No Category", "No Category", captionContext);
	        noCategory.name = noCategoryText;
	        noCategory.serverId = NO_CATEGORY;
	        categoryList.add(noCategory);
	        // Initialize actual categories.
	        try {
	        	// SQL's "= NULL" never matches, so root lists need IS NULL. With parentId "42" the
	        	// clause becomes "parentId  = ? " with "42" bound to the placeholder.
	        	String where = "parentId ";
	        	String[] selectionArgs = null;
	        	if (parentId != null) {
	        		where += " = ? ";
	        		selectionArgs = new String[]{parentId};
	        	} else {
	        		where += " IS NULL ";
	        	}
	        	QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
		        	 "SELECT serverId as _id, name "+
		        	    		"FROM categories " +
		        	    		"WHERE " + where + " AND itemCount > 0 AND hidden = 0 AND categoryType = 'exhibitor' " +
		        	    		"ORDER BY sortText, upper(name)",
		        	    		selectionArgs);
	        	  
	        	    while (qr.moveToNext()) {
	        	    	Category category = new Category();
	        	        category.serverId = qr.getString(0);
	        	        category.name = qr.getString(1);
	        	        categoryList.add(category);
	        	    }
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        // The adapter is built on the background thread but is attached to the ListView only
	        // in onPostExecute, on the UI thread.
	        adapter = new ExhibitorCategoryAdapter();
	        return null;
		}
		
		@Override
		public void onPostExecute(Void unused) {
			// Set the obtained values to the views.
			ListView listView = ((ListView) parentView.findViewById(R.id.category_list));
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(PlacesFilterSelectionFragment.this);
	        helpManager.trigger("ch_tmpl_places_exhibitor_categories");
		}

	}
	
	private class ExhibitorCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not server ids; onItemClick maps the position back through
			// categoryList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Category category = categoryList.get(position); 
			View view = convertView;
			ListViewHolder holder;
			// A recycled row keeps its ListViewHolder in the view tag, so the child views are
			// looked up only when a row is first inflated.
			if (view == null) {
				view = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			holder.listTitle.setText(category.name);
			// The row is checked if its id matches the selection, or if nothing is selected and it
			// is the "No Category" row. With previouslySelectedId null, only position 0 shows as
			// checked.
			if (category.serverId.equals(previouslySelectedId) || 
					(previouslySelectedId == null && category.serverId.equals(NO_CATEGORY))) {
				holder.arrow.setImageResource(R.drawable.checked);
			} else {
				holder.arrow.setImageResource(R.drawable.unchecked);
			}
			return view;
		}

	}
}
