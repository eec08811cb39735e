/*
 * A list-screen base that puts a search box and a global-search banner above a list in a
 * TimedDualPaneActivity. onCreate(Bundle, int) sets the layout and shows or hides the banner by
 * the "globalSearch" feature flag. It then waits for two localized settings, a minimum length and
 * a delay, before attaching a debounced text watcher that stores filterText and calls the
 * subclass's filterList(). onResume rebuilds the banner labels and re-reads filterText from the
 * box. Subclasses group rows by setting currentSection and previousSection and asking
 * isListItemInNewSection() and getSectionTitle(), which pass a static flag between them.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.test_show.R;

import java.text.Normalizer;

public abstract class TimedSearchableListActivity extends TimedDualPaneActivity {
	
	public static String defaultProfilePhoto = "drawable://" + R.drawable.default_profile_photo;

	private String filterText = null;

	private RelativeLayout searchLayout;
	private EditText etSearchText;
	private String searchBoxHint;
	private boolean globalSearchEnabled = false;
	/**
	 * Tapping the banner opens a search URI built from the app's scheme and the URL-encoded
	 * filterText, for example "?query=a%20b" for "a b". It does nothing while the filter is null
	 * or empty.
	 */
	private View.OnClickListener universalSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (filterText != null && filterText.length()>0) {
				PanesURILauncher.launchUri(TimedSearchableListActivity.this, Uri.parse(SyncEngine.urlscheme(TimedSearchableListActivity.this) + "://search?query=" + Uri.encode(filterText)), null);
			}
		}
	};
	
	View separator = null;
	
	/**
	 * Each screen reads both values, then adds its one text watcher.
	 */
	int searchAutoStartLength;
	/**
	 * These flags record which localize callback has arrived, so the watcher is added only after
	 * both values are known, whichever callback comes first.
	 */
	boolean searchAutoStartLengthLocalized = false;
	int searchAutoStartDelay;
	boolean searchAUtoStartDelayLocalized = false;

	static final String FIRST_SECTION = "firstSection";
	String currentSection;
	String previousSection = FIRST_SECTION;
	boolean shouldNormalize = true;
	/**
	 * Static, so it is shared by every instance of this class. isListItemInNewSection() sets it
	 * and the next getSectionTitle() reads and clears it.
	 */
	private static boolean normalizeSectionTitle = false;
	
	public void onCreate(Bundle savedInstanceState, int contentViewID) {
		super.onCreate(savedInstanceState);
		setContentView(contentViewID);
		
		globalSearchEnabled = SyncEngine.isFeatureEnabled(this, "globalSearch", true);
		
		searchLayout = (RelativeLayout)findViewById(R.id.search_layout);

		try {
			separator = findViewById(R.id.search_separator);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);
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
		etSearchText = (EditText)findViewById(R.id.searchText);

		SyncEngine.localizeStringSync(this, "searchAutoStartLength", "3", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String id, String original, String localized) {
				// Integer.parseInt throws NumberFormatException if the localized value is not a
				// whole number.
				searchAutoStartLength = Integer.parseInt(localized);
				searchAutoStartLengthLocalized = true;
				setTextChangedListener();				
			}			
		});

		SyncEngine.localizeStringSync(this, "searchAutoStartDelay", "500", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String id, String original, String localized) {
				searchAutoStartDelay = Integer.parseInt(localized);
				searchAUtoStartDelayLocalized = true;
				setTextChangedListener();
			}			
		});

	}

	/**
	 * Both localize callbacks call this. Only a call made once both flags are true adds the
	 * watcher.
	 */
	private void setTextChangedListener() {
		if (searchAUtoStartDelayLocalized && searchAutoStartLengthLocalized) {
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
					// With a minimum length of 3, typing "ab" leaves the current filter in place.
					// "abc", or clearing the box to empty, schedules a filter after the delay.
					// Each keystroke removes the pending run, so with a 500 ms delay only text
					// that stays unchanged for 500 ms is filtered.
					if (e.toString().length() != 0 && e.toString().length() < searchAutoStartLength) {

					} else {
						if (delayedAction != null)
							handler.removeCallbacks(delayedAction);

						delayedAction = new Runnable() {
							@Override
							public void run() {
								// The Editable is live, so toString() here reads the text as it is
								// when the delay ends.
								filterText = e.toString();
								filterList();
								handleSearch();
							}
						};
						handler.postDelayed(delayedAction, searchAutoStartDelay);
					}
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.generic_list_with_search);
	}

	public abstract void filterList();

	public String getFilterText() {
		return filterText;
	}

	public void setSearchBoxHint(String searchBoxHint) {
		this.searchBoxHint = searchBoxHint;
		setEmptyText(searchBoxHint);
	}
	
	protected void resetSearchText() {
		filterText = null;
		filterList();
		handleSearch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSearchUI();
		// Reading the box on resume keeps filterText and the banner's visibility in step with any
		// text left in the box.
		filterText = etSearchText.getText().toString();
		handleSearch();
	}

	/**
	 * When global search is enabled, the banner and separator show only while the filter is
	 * non-empty.
	 */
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

	private void initSearchUI() {
		String tempTitle = searchBoxHint;
		searchLayout.setMinimumHeight(50);
		
		// With no hint set, the title is the localized timed action. Two nested localize calls
		// build "Searching <action>".
		if(tempTitle == null) {
			String tempAction = getTimedAction();
			SyncEngine.localizeStringSync(this, tempAction, tempAction, new SyncEngine.LocalizeStringListener() {
				@Override
				public void onStringLocalized(String id, String original, final String tempTitle) {
					SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Searching", "Searching", new SyncEngine.LocalizeStringListener() {
						@Override
						public void onStringLocalized(String id, String original, String localized) {
							((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localized + " " + tempTitle);
						}
					});
				}
			});
		}
		else {
			SyncEngine.localizeStringSync(this, "Searching", "Searching", new SyncEngine.LocalizeStringListener() {
				@Override
				public void onStringLocalized(String id, String original, String localized) {
					((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localized + " " + tempTitle);
				}
			});
		}
		SyncEngine.localizeStringSync(this, "Tap here to search across all data", "Tap here to search across all data", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String id, String original, String localized) {
				((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(localized);
			}
		});

		etSearchText = (EditText)findViewById(R.id.searchText);
		SyncEngine.localizeStringSync(this, "Search", "Search", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String id, String original, String localized) {
				etSearchText.setHint(localized);
			}
		});
		if(separator != null) {
			separator.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		}
		
		// The empty-list text is replaced only when a hint was set. Otherwise it keeps what
		// setSearchBoxHint or an earlier call left.
		if (tempTitle != null) {
			setEmptyText(tempTitle);
		}
	}
	
	/**
	 * Before the first row, previousSection holds the FIRST_SECTION sentinel, so the first row
	 * never starts a new section. Two titles that differ as strings but that the collator ranks
	 * equal share one section. They also set the flag, so the next title is normalized.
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
			// NFD splits accented letters into a base letter plus combining marks, and the regex
			// keeps only letters and decimal digits. For example "É-1" becomes "E1".
			return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
		} else {
			return previousSection;
		}
	}
	
	/**
	 * Call this before building a list so that its first row is not compared with the last row of
	 * an earlier pass.
	 */
	public void resetPreviousSection() {
		previousSection = FIRST_SECTION;
	}
	
	/*
	 * Set the text shown in the list if list is empty
	 * @param dataType a String, such as person to be displayed if list is empty, that will be prepended with the localized "There are no "
	 */
	@Override
	protected void setEmptyText(final String dataType) {
		SyncEngine.localizeStringSync(this, "There are no", "There are no", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String id, String original, String localized) {
				((TextView)findViewById(android.R.id.empty) ).setText(localized + " " + dataType);
			}
		});
	}
}
