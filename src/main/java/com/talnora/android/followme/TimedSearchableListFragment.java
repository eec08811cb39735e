/*
 * The Fragment counterpart of the searchable list. Each time a view is created, it wires up the
 * search box, the global-search banner, the cancel and help controls and swipe-to-refresh. The
 * subclass's filterList() runs on debounced text changes, on the keyboard's search action and on
 * swipe refresh. Section grouping works as in the activity version. When a subclass calls
 * setupBroadcastListener, a local broadcast receiver listens for INVALIDATE_LIST broadcasts that
 * name its list and sets listInvalidated.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;

import java.text.Normalizer;

import org.json.JSONObject;

public abstract class TimedSearchableListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {

	public static String defaultProfilePhoto = "drawable://" + R.drawable.default_profile_photo;

	protected String filterText = null;

	protected RelativeLayout searchLayout;
	protected EditText etSearchText;
        protected ImageView searchHelp;
        protected ProgressBar searchProgress;
        protected TextView searchCancel;
	protected String searchBoxHint;
	protected boolean globalSearchEnabled = false;
	/**
	 * Unlike the activity version, this passes the fragment itself as the third launchUri
	 * argument.
	 */
	protected View.OnClickListener universalSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
                        
			if (filterText != null && filterText.length() > 0) {
                                Uri uri = Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText));

                                PanesURILauncher.launchUri(activity, uri, TimedSearchableListFragment.this);
			}
		}
	};

	/**
	 * Only the scroll listener installed by initSearchUI(JSONObject) updates this.
	 */
	protected int scrollPosition = 0;
	protected boolean scrolling = false;
	
	View separator = null;

	static final String FIRST_SECTION = "firstSection";
	protected String currentSection;
	protected String previousSection = FIRST_SECTION;
	protected boolean shouldNormalize = true;
	/**
	 * Static, so it is shared across all instances of this class and its subclasses.
	 * isListItemInNewSection() sets it and getSectionTitle() clears it.
	 */
	protected static boolean normalizeSectionTitle = false;
        
        protected SwipeRefreshLayout swipeView;
        
	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                return onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
        }
        
        @Override
        public void onRefresh() {
            // Refresh reruns filterList(). The swipe gesture stays off until something calls
            // swipeView.setEnabled(true).
            filterList();
        }
	
        /**
         * Swipe-to-refresh starts disabled. initSearch() runs for every new view, whose box has no
         * text watcher yet.
         */
        @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resourceId) {
            // This runs before initSearch(), which looks up the search views inside the view this
            // call returns.
            View view = super.onCreateView(inflater, container, savedInstanceState, resourceId);
            swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
            swipeView.setOnRefreshListener(this);
            swipeView.setEnabled(false);
            
            initSearch();

            return view;
	}

	public abstract void filterList();

	public String getFilterText() {
		return filterText;
	}

	public void setSearchBoxHint(String searchBoxHint) {
		this.searchBoxHint = searchBoxHint;
		updateSearchBoxHint();
	}
        
        /**
         * The hint is set on the UI thread, so this may be called from other threads. It does
         * nothing until initSearch has found the box.
         */
        public void updateSearchBoxHint() {
            if (etSearchText != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        etSearchText.setHint(searchBoxHint);
                    }
                });
            }
        }

	protected void resetSearchText() {
		filterText = null;
                // Clearing the search also dismisses the keyboard before the list is refiltered.
                hideKeyboard();
		filterList();
		handleSearch();
	}

	/**
	 * Registers again (in place of the earlier registration) only for fragments that called
	 * setupBroadcastListener(), since listName is null otherwise.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (listName != null) {
			// Unregistering first stops the same receiver from being registered twice across
			// repeated resumes.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(INVALIDATE_LIST));
		}
	}
	
	/**
	 * This needs the help, progress and cancel views that initSearch looks up, so call it only
	 * after a view has been created.
	 */
	public void cancelSearch() {
                searchProgress.setVisibility(View.GONE);
                searchCancel.setVisibility(View.GONE);
                searchHelp.setVisibility(View.VISIBLE);
	}
        
	private void handleSearch() {
		if(globalSearchEnabled) {
			if(filterText != null && filterText.length() > 0) {
				searchLayout.setVisibility(View.VISIBLE);
				if(separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
			} else {
				searchLayout.setVisibility(View.GONE);
				if(separator != null) {
					separator.setVisibility(View.GONE);
				}
			}
		}
	}

	protected void initSearchUI() {
		String tempTitle = searchBoxHint;
		// The title falls back to the localized timed action when no hint was set.
		if(tempTitle == null && getTimedAction() != null) {
			tempTitle = SyncEngine.localizeString(activity, getTimedAction());
		}
		searchLayout.setMinimumHeight(50);
		
		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + tempTitle);
		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));

		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
                
                etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + tempTitle);
                
                // The keyboard's search key filters at once, bypassing the debounce delay. Other
                // actions return false, so the editor's default handling still runs.
                etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            hideKeyboard();
                            filterList();
                            return true;
                        }
                        return false;
                    }
                });
                                
		setEmptyText(tempTitle);
	}
        
        @Override
        public void onBackPressed() {
            // The first back press only takes focus from the search box and hides the keyboard. A
            // press without focus goes to the usual back handling.
            if (etSearchText.hasFocus()) {
                etSearchText.clearFocus();
                hideKeyboard();
            } else {
                super.onBackPressed();
            }
        }
        
        /**
         * Same as initSearchUI(), plus separator styling from properties, a scroll listener and
         * fast scroll. properties must contain a "row" object holding a "separator" object, or the
         * chained optJSONObject calls yield null.
         */
        protected void initSearchUI(JSONObject properties) {
		String tempTitle = searchBoxHint;
		if(tempTitle == null && getTimedAction() != null) {
			tempTitle = SyncEngine.localizeString(activity, getTimedAction());
		}
		searchLayout.setMinimumHeight(50);
		
		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + tempTitle);
		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));

		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
                
                etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + tempTitle);
                
                etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            hideKeyboard();
                            filterList();
                            return true;
                        }
                        return false;
                    }
                });
                
                LinearLayout searchBar = (LinearLayout) parentView.findViewById(R.id.search_bar);
                ListUtils.applySearchBarMetrics(activity, searchBar);

                // Separator
                View separator = parentView.findViewById(R.id.search_separator);
                separator.setVisibility(View.VISIBLE);
                JSONObject sepProps = properties.optJSONObject("row").optJSONObject("separator");
                // Layout
                LinearLayout.LayoutParams sepParams;
                if (separator.getLayoutParams() != null)
                        sepParams = (LinearLayout.LayoutParams) separator.getLayoutParams();
                else
                        sepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

                // Thickness is given in dp and converted to pixels. A missing thickness reads as
                // 0, giving a zero-height separator.
                sepParams.height = Graphics.dpToPx(activity, sepProps.optInt("thickness"));

                separator.setLayoutParams(sepParams);

                // Color.parseColor throws IllegalArgumentException on an unparsable value,
                // including the empty string optString returns when "color" is missing.
                separator.setBackgroundColor(Color.parseColor(sepProps.optString("color")));
                
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Any change of scroll state, such as the start of a fling, hides the
                        // keyboard.
                        hideKeyboard();
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        scrollPosition = view.getFirstVisiblePosition();
                    }
                });
                // setListAdapter turns fast scroll off again, so fast scroll stays on only if no
                // adapter is set after this call.
                getListView().setFastScrollEnabled(true);
	}
	
	/**
	 * The first row after resetPreviousSection never starts a section. Titles that the collator
	 * ranks equal but that differ as strings stay together and flag the next title for
	 * normalization.
	 */
	public boolean isListItemInNewSection() {
		if(previousSection.equals(FIRST_SECTION)) {
			return false;
		} else {
			boolean returnValue = ListUtils.getCollator().compare(currentSection, previousSection) != 0;
			if (shouldNormalize && !returnValue && !(currentSection.equals(previousSection))) {
				normalizeSectionTitle = true;
			}
			return returnValue;
		}
	}
	
	public String getSectionTitle() {
		if (normalizeSectionTitle) {
			normalizeSectionTitle = false;
			// Example: "É-1" becomes "E1", because NFD splits off accents and the regex drops
			// everything but letters and digits.
			return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
		} else {
			return previousSection;
		}
	}
	
	public void resetPreviousSection() {
		previousSection = FIRST_SECTION;
	}
	
	protected ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}
	
	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
                // Each new adapter disables fast scroll. updateEmptyTextView is a hook that does
                // nothing here.
                getListView().setFastScrollEnabled(false);
                updateEmptyTextView(adapter);
	}

	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}
        
        protected void updateEmptyTextView(ListAdapter adapter) {
            
        }
	
	/*
	 * Set the text shown in the list if list is empty
	 * @param dataType a String, such as person to be displayed if list is empty, that will be prepended with the localized "There are no "
	 */
	protected void setEmptyText(final String dataType) {
		((TextView)parentView.findViewById(android.R.id.empty) ).setText(SyncEngine.localizeString(activity, "There are no") + " " + dataType);		
	}

	/**
	 * Runs once per created view, so each new search box gets exactly one text watcher.
	 */
	private void initSearch() {               
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		
		searchLayout = (RelativeLayout)parentView.findViewById(R.id.search_layout);

		try {
			separator = parentView.findViewById(R.id.results_separator);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);

                        LinearLayout.LayoutParams params;
                        if (searchLayout.getLayoutParams() != null)
                            params = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
                        else 
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        
                        // The banner's top and bottom margins come from the "default" list
                        // metrics' table padding. Missing padding values read as 0.
                        JSONObject tableProps = SyncEngine.getListMetrics(activity, "default").optJSONObject("table");
                        JSONObject tablePadding = tableProps.optJSONObject("padding");
                        
                        params.setMargins(0, tablePadding.optInt("top"), 0, tablePadding.optInt("bottom"));
                        
                        ListUtils.applySearchLayoutMetrics(activity, searchLayout, params);
		} else {
			searchLayout.setVisibility(View.GONE);
			if(separator != null) {
				separator.setVisibility(View.GONE);
			}
		}
		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
                
                // Both values are read once, when the view is created, and captured by the
                // watcher.
                final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
                final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
                
                etSearchText.addTextChangedListener(new TextWatcher() {
                    Handler handler = new Handler();
                    Runnable delayedAction = null;

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Do nothing
                    }

                    @Override
                    public void afterTextChanged(final Editable e) {
                            // With a minimum length of 3, "ab" is ignored, while "abc" or an empty
                            // box schedules a filter after the delay. Each newer keystroke removes
                            // the earlier pending run.
                            if (e.toString().length() != 0 && e.toString().length() < searchAutoStartLength) {

                            } else {
                                    if (delayedAction != null)
                                            handler.removeCallbacks(delayedAction);

                                    delayedAction = new Runnable() {
                                            @Override
                                            public void run() {
                                                    // The Editable is live, so the filter uses the text
                                                    // present when the delay ends.
                                                    filterText = e.toString();
                                                    filterList();
                                                    handleSearch();
                                            }
                                    };
                                    handler.postDelayed(delayedAction, searchAutoStartDelay);
                             }
                    }
                });
                
                
                searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);
                
                searchProgress = (ProgressBar) parentView.findViewById(R.id.searchProgress);
                
                searchCancel = (TextView) parentView.findViewById(R.id.search_cancel_button);
                // The cancel button's label is localized, and tapping it runs cancelSearch(),
                // which restores the help icon.
                searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
                searchCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelSearch();
                    }
                });
	}
        
        @Override
        public void onPause() {
            super.onPause();
        }

        private boolean fragmentInitialized = false;
        @Override
        protected void initializationComplete() {
            fragmentInitialized = true;
        }
        
        /**
         * Becomes true once initializationComplete() runs.
         */
        private boolean isInitialized() {
            return fragmentInitialized;
        }
        
	public static final String INVALIDATE_LIST = "invalidateList";
	protected boolean listInvalidated = false;
	private String listName;
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the action and the "list" extra must match. A broadcast naming another list is
			// ignored, and this class never sets the flag back to false.
			if (intent.getAction().equals(INVALIDATE_LIST) && listName.equals(intent.getStringExtra("list")))
				listInvalidated = true;
		}
	};

	protected void hideSearchUI() {
            // Both views are looked up or checked for null, so this can be called whether or not
            // initSearch has run.
            if (searchLayout != null)
                searchLayout.setVisibility(View.GONE);
            
            View searchBarView = findViewById(R.id.search_bar);
            if (searchBarView != null) {
                searchBarView.setVisibility(View.GONE);
            }
	}
	
	/**
	 * Registers at once. onResume() replaces the registration whenever listName is set.
	 */
	protected void setupBroadcastListener(String list) {
		// listName is set before registering, because onReceive compares the broadcast's "list"
		// extra against it.
		listName = list;
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(INVALIDATE_LIST));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here ends the registration made in setupBroadcastListener or onResume.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
}
