/*
 * Shows a handout or document as a swipeable set of page images, with a note and a bookmark for
 * each page. onCreate loads the stored record into a HandoutWrapper, then GetPagesTask polls a
 * server split endpoint for page image URLs. Once the pages arrive, PDFViewerFragment fills the
 * left pane with a ViewPager over them. The activity's currentPageNo is shared state: the pager,
 * the notes fragment, the arrow menu items, the subtitle and the bookmark icons all read it, and
 * the note for the page being left is saved before it moves. PDFNotesFragment edits the current
 * page's note in the right pane on tablets or in place of the pager on phones, autosaves on a
 * timer and asks before dropping edits. Notes and bookmarks can be sent as a templated email body.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Document;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Activity that hosts the page viewer and the notes editor in the dual-pane layout inherited from
 * TimedDualPaneActivity; it owns the wrapper, the page index and the page-fetch task that both
 * fragments read.
 */
public class PDFViewer extends TimedDualPaneActivity
{
	/**
	 * Set once in onCreate by getHandout; its handoutPages list stays null until GetPagesTask
	 * succeeds, so the adapter, updateActionBar and addActionBarArrows can only run after the
	 * delegate callback.
	 */
	HandoutWrapper handoutWrapper;
	/**
	 * Icon sizes passed to Theming.getActionBarDrawable; the favorite icon is drawn at width + 5,
	 * which gives 20 by 20 with these values.
	 */
	int abIconWidth = 15;
	int abIconHeight = 20;
	/**
	 * Size for the left and right page arrows built in addActionBarArrows.
	 */
	int abArrowSize = 15;
	/**
	 * Zero-based index into handoutPages and the page key for notes and bookmarks; it is shown one
	 * higher, so index 0 reads as "Page 1".
	 */
	private int currentPageNo;
	private boolean isTablet;
	TextView doneButton;
	/**
	 * Kept so dismissAllCroutons can cancel the "Note Saved" message when the notes fragment opens
	 * again.
	 */
	Crouton noteSavedCrouton;
	/**
	 * Holds whichever progress dialog is on screen; the cancel listener replaces it with a
	 * "Cancelling..." dialog, and onPostExecute dismisses the current one.
	 */
	private ProgressDialog pd;
	/**
	 * Records that onStart hid the quick access bar, so onDestroy restores the bars only when it
	 * was this activity that hid them.
	 */
	boolean hidQuickAccessBar = false;
	/**
	 * Replaced each time either fragment populates its action bar items; onPageSelected reads it
	 * to swap the bookmark icon.
	 */
	ImageView favoriteMenuItem = null;
	/**
	 * Set on the UI thread when the loading dialog is cancelled, and read by GetPagesTask both in
	 * its polling loop and in onPostExecute.
	 */
	boolean cancelled = false;
	
	/**
	 * Request code passed to startActivityForResult by both handlePDFAction overloads.
	 */
	public final static int PDF_NAVIGATION_REQUEST = 9999;
	/**
	 * Type strings from the "type" extra; any type except document also names a table once an "s"
	 * is appended in getHandoutOwningName, so "event" is looked up in "events".
	 */
	public final static String TYPE_DOCUMENT = "document";
	public final static String TYPE_EXHIBITOR = "exhibitor";
	public final static String TYPE_EVENT = "event";
	public final static String TYPE_PRODUCT = "product";

	/**
	 * Title-bar icon handler with the same rule as onBackPressed: close the activity when only the
	 * pager shows, otherwise let the notes fragment check for unsaved text; finish is true when
	 * notes sit in the visible right pane.
	 */
	View.OnClickListener defaultBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!leftFragmentTag.equals(PDFNotesFragment.TAG) && rightFragment.getVisibility() != View.VISIBLE) {
				// The splash-skip preference is written before every finish on the back path;
				// closeNotes does the same.
				ShellUtils.getSharedPreferences(PDFViewer.this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
				finish();
			} else {
				PDFNotesFragment notesFrag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
				notesFrag.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE);
			}
		}
	};
	
	/**
	 * Flattened view of either a Document row or a Handout row, filled by getHandout; handoutPages
	 * is added later by the GetPagesTask callback.
	 */
	public static class HandoutWrapper {
		String handoutId;
		String name;
		String serverId;
		String owningId;
		String owningName;
		String permalink;
		/**
		 * True for every document; for a handout it is true only while removeAfter is null.
		 */
		boolean canTakeNotes;
		String type;
		ArrayList<HandoutPage> handoutPages;
		Date holdUntil;
		Date removeAfter;
	}

	/**
	 * Set in the constructor, so the flag already holds false when any lifecycle method runs.
	 */
	public PDFViewer() {
		quickAccessBarEnabled = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so it already holds false while the superclass does its
		// own setup.
		tabletModeEnabled = false;
		super.onCreate(savedInstanceState);
					
		// Both extras are put by handlePDFAction; handoutId is always passed as a string, even
		// from the long overload.
		Bundle extras = getIntent().getExtras();
		final String type = extras.getString("type");
		final String handoutId = extras.getString("handoutId");
		
		isTablet = Device.isTablet(this);
			
		// On tablets the left pane gets weight 2 and the right weight 1, so the page takes two
		// thirds of the width and the notes one third.
		if (isTablet) {
	        leftFragment.setLayoutParams(new LinearLayout.LayoutParams(0,
	               	LinearLayout.LayoutParams.FILL_PARENT, 2));
	        
	        rightFragment.setLayoutParams(new LinearLayout.LayoutParams(0,
	               	LinearLayout.LayoutParams.FILL_PARENT, 1));
		}
		// getHandout catches its own errors; if the record is missing, it returns a wrapper whose
		// type is still null, so logStats throws here and the error dialog below closes the
		// activity.
		try {
			handoutWrapper = getHandout(handoutId, type);
			logStats();

	        pd = ProgressDialog.show(this, ShellUtils.localizeString(this, "Please Wait"), ShellUtils.localizeString(this,"Loading PDF"));
            pd.setCancelable(true);
            // Cancelling does not stop the request in flight: it sets the flag the polling loop
            // checks between passes and shows a non-cancelable dialog until onPostExecute finishes
            // the activity.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	PDFViewer.this.cancelled = true;
                    pd = ProgressDialog.show(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Please wait..."), SyncEngine.localizeString(PDFViewer.this, "Cancelling..."), true);
                    pd.setCancelable(false);
                }
            });

			imageLoader = ImageLoader.getInstance();
	    	
	        // Page images are cached on disk in the app's files directory, under names built from
	        // the hash code of each URL.
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	        	.discCache(new UnlimitedDiscCache(this.getFilesDir()))
	        	.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();
	        
	        imageLoader.init(config);
	        
	        // The right pane stays hidden until loadNotesFrag shows the notes on a tablet.
	        rightFragment.setVisibility(View.GONE);
	        
            defaultBar.setTitle(handoutWrapper.name);
            
            // Runs asynchronously; the pager fragment is only added from the delegate once the
            // page list has been fetched.
            getPages(handoutWrapper);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			e.printStackTrace();
			//		Didn't find the handout or doc
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(SyncEngine.localizeString(this,"Error"));  
			alert.setMessage(SyncEngine.localizeString(this, "Error loading PDF"));
			alert.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
	            @Override public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	finish();
	            }
	        });
			alert.setCancelable(true);  
			alert.show();  
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Hides the quick access bar and, when it is enabled, the control bar, so the page image
		// gets the space.
		if (actionBar != null) {
			quickAccessBar.hide();
			if (actionBar.controlBarIsEnabled()) {
				actionBar.hideControlBar();
			}
			hidQuickAccessBar = true;
		}
	}

	@Override
	public void onResume() {
		// When nothing has focus, a new View stands in so there is still a view to post on and a
		// window token to pass.
		View focussedView = this.getCurrentFocus() == null ? new View(this) : this.getCurrentFocus();
        focussedView.post( new Runnable()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focussedView.getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS );
            }
        });
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Undoes onStart only when it actually hid the bars, then clears the flag so the restore
		// cannot run twice.
		if (hidQuickAccessBar) {
			quickAccessBar.show();
			if (actionBar.controlBarIsEnabled()) {
				actionBar.showControlBar();
			}
			hidQuickAccessBar = false;
		}
		super.onDestroy();
	}

	/**
	 * Lazily builds a white "Done" label that acts as back; it is detached from any earlier parent
	 * first, because Android's ViewGroup.addView throws if the child already has a parent.
	 */
	private void setDoneButton() {
		if (doneButton == null) {
	        doneButton = new TextView(this);
	        doneButton.setText(SyncEngine.localizeString(this, "Done"));
	        doneButton.setTextColor(Color.WHITE);
	        
	        doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
	        	
	        });
		}
		if (doneButton.getParent() != null) {
			((ViewGroup) doneButton.getParent()).removeView(doneButton);
		}
		// Both fragments reach this through toggleBackButton, so the label replaces the bar icon
		// for either pane.
		defaultBar.setIconEnabled(false);
		defaultBar.addViewToRight(doneButton);
	
	}

	/**
	 * Puts the pager fragment in the left pane; it shows currentPageNo, which is still 0 on first
	 * load, and leftFragmentTag is updated for the back-button checks.
	 */
	private void loadFirstPage() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
    	PDFViewerFragment firstFrag = new PDFViewerFragment();
    	 
    	transaction.replace(R.id.leftFragment, firstFrag, PDFViewerFragment.TAG);
    	leftFragmentTag = PDFViewerFragment.TAG;

    	// The back stack entry is what popNotesFragment later pops to return from a phone notes
    	// screen.
    	transaction.addToBackStack(null);
    	transaction.commit();
	}
	
	/**
	 * Tablets place the notes in the right pane beside the pager; phones replace the pager in the
	 * left pane. The page argument is not kept by the fragment, which reads currentPageNo from the
	 * activity instead.
	 */
	private void loadNotesFrag() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
    	PDFNotesFragment notesFrag = new PDFNotesFragment(handoutWrapper, currentPageNo);
    	if (isTablet) {
        	transaction.replace(R.id.rightFragment, notesFrag, PDFNotesFragment.TAG);
        	rightFragmentTag = PDFNotesFragment.TAG;
        	
        	rightFragment.setVisibility(View.VISIBLE);
    	} else {
        	transaction.replace(R.id.leftFragment, notesFrag, PDFNotesFragment.TAG);
        	leftFragmentTag = PDFNotesFragment.TAG;
    	}

    	// Added to the back stack so popNotesFragment's popBackStack removes only this notes
    	// transaction.
    	transaction.addToBackStack(null);
    	transaction.commit();
	}
	
	/**
	 * Static lookup by server id: documents are checked in the Document table and every other type
	 * in the Handout table; any exception is reported and counted as not found.
	 */
	public static boolean handoutExists(Context context, String handoutId, String type) {
		try {
			if (type.equals(TYPE_DOCUMENT)) {
				// daily/docs are stored as 'documents' type in the documents table
				Document doc = CoreAppsDatabase.getInstance(context).load(Document.class,
						"serverId = ?", new String[] {handoutId});
				if (doc != null) {
					return true;
				}
			} else {
				Handout handout = CoreAppsDatabase.getInstance(context).load(Handout.class,
						"serverId = ?", new String[] {handoutId});
				if (handout != null) {
					return true;
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return false;
	}
	
	/**
	 * Builds the wrapper from the stored row; errors are reported and the partly filled wrapper is
	 * returned, so callers must cope with null fields.
	 */
	private HandoutWrapper getHandout(String handoutId, String type) {
		HandoutWrapper wrapper = null;
			try {
				wrapper = new HandoutWrapper();
				wrapper.handoutId = handoutId;
				if (type.equals(TYPE_DOCUMENT)) {
					// daily/docs are stored as 'documents' type in the documents table
					Document doc = CoreAppsDatabase.getInstance(this).load(Document.class,
							"serverId = ?", new String[] {handoutId});
					// Documents have no owner, so owningId stays null and getHandoutOwningName
					// returns null for them.
					wrapper.permalink = doc.url;
					wrapper.name = doc.name;
					wrapper.serverId = doc.serverId;
					wrapper.canTakeNotes = true;
				} else {
					Handout handout = CoreAppsDatabase.getInstance(this).load(Handout.class,
							"serverId = ?", new String[] {handoutId});
					wrapper.permalink = handout.url;
					wrapper.name = handout.title;
					wrapper.serverId = handout.serverId;
					// The handout's assignedId is the server id of the owning event, exhibitor or
					// product row.
					wrapper.owningId = handout.assignedId;
					if (handout.holdUntil != null) {
						wrapper.holdUntil = handout.holdUntil;
					}
					// A handout with a removal date cannot take notes, and the date is kept on the
					// wrapper.
					if (handout.removeAfter != null) {
						wrapper.removeAfter = handout.removeAfter;
						wrapper.canTakeNotes = false;
					} else {
						wrapper.canTakeNotes = true;
					}
				}
				// Type is set before the owner lookup because getHandoutOwningName branches on it.
				wrapper.type = type;
				wrapper.owningName = PDFViewer.getHandoutOwningName(this, wrapper);
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		return wrapper;
	}

	/**
	 * Convenience overload that opens the show database and delegates.
	 */
	public static String getHandoutOwningName(Context context, HandoutWrapper handoutWrapper) {
		ShowDatabase db = FMDatabase.getDatabase(context);
		return getHandoutOwningName(handoutWrapper, db);
	}

	/**
	 * Builds the table name from the type; for type "exhibitor" and owningId "42" it runs SELECT
	 * name FROM exhibitors WHERE serverId = '42', while events read the title column and documents
	 * return null.
	 */
	public static String getHandoutOwningName(HandoutWrapper handoutWrapper, ShowDatabase db) {
		String owningName = null;
		if (!handoutWrapper.type.equals(TYPE_DOCUMENT)) {
			if (handoutWrapper.type.equals(TYPE_EVENT)) {
				QueryResults owner = db.rawQuery("SELECT title FROM " + handoutWrapper.type + 
						"s WHERE serverId = ?", new String[] {handoutWrapper.owningId});
				owner.moveToFirst();
				owningName = owner.getString(0);
			} else {
				QueryResults owner = db.rawQuery("SELECT name FROM " + handoutWrapper.type + 
						"s WHERE serverId = ?", new String[] {handoutWrapper.owningId});
				owner.moveToFirst();
				owningName = owner.getString(0);
			}
		}
		return owningName;
	}

	/**
	 * A new task is built only when none exists or the last one finished, because an AsyncTask
	 * instance can be executed only once; a call while one is running leaves it alone.
	 */
	private void getPages(HandoutWrapper handoutWrapper) {
		if (pagesTask == null || pagesTask.getStatus() == AsyncTask.Status.FINISHED) {
			pagesTask = new GetPagesTask(handoutWrapper.permalink, new GetPagesDelegate() {
				@Override
				public void onPagesReceieved(ArrayList<HandoutPage> pages) {
					PDFViewer.this.handoutWrapper.handoutPages = pages;
					loadFirstPage();
				}
			});
		}
		
		// Only a PENDING task is started, so a repeated call during loading does not start a
		// second request.
		if (pagesTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (pagesTask.getStatus() == AsyncTask.Status.PENDING) {
				pagesTask.execute();
			}
		}

	}

	ImageLoader imageLoader;
	GetPagesTask pagesTask;

	/**
	 * Called from onPostExecute on the UI thread with the list built in doInBackground.
	 */
	public interface GetPagesDelegate {
		public void onPagesReceieved(ArrayList<HandoutPage> pages);
	}
	
	/**
	 * Shared by every pager page and built on first use by the getter below.
	 */
	private static DisplayImageOptions pdfViewerDisplayImageOptions;

	/**
	 * Shows the badimage drawable while loading and for an empty URL; caches in memory and on
	 * disk, and decodes as RGB_565, which uses 2 bytes per pixel instead of 4.
	 */
	private static DisplayImageOptions getPDFViewerDisplayImageOptions() {
		if (pdfViewerDisplayImageOptions == null) {
	        pdfViewerDisplayImageOptions = new DisplayImageOptions.Builder()
        		.showImageOnLoading(R.drawable.badimage)
				.showImageForEmptyUri(R.drawable.badimage)
				.cacheInMemory(true)
			    .cacheOnDisc(true)
			    .considerExifParams(false)
			    .bitmapConfig(Bitmap.Config.RGB_565)
	        	.build();
		}
		return pdfViewerDisplayImageOptions;
	}
    
        
    /**
     * Supplies one zoomable page view per entry in the activity's handoutPages, loading each image
     * through the activity's ImageLoader.
     */
    public static class PDFViewerPagerAdapter extends PagerAdapter {
	
		PDFViewer viewer;
	
	    private LayoutInflater inflater;

	    public PDFViewerPagerAdapter(PDFViewer activity) {
	    	this.viewer = activity;    	    
	        inflater = LayoutInflater.from(activity);    
	    }    
	    
	    @Override    
	    public int getCount() {        
	    	// The count is read live from the wrapper, so the list must be set before the adapter
	    	// is attached; loadFirstPage only runs after the pages arrive.
	    	return viewer.handoutWrapper.handoutPages.size();
	        }    
	    
	    @Override    
	    public boolean isViewFromObject(View view, Object object) {        
	        // instantiateItem returns the inflated layout itself, so the key object and the page
	        // view are the same object.
	        return view.equals(object);    
	        }    
	    
	    @Override    
	    public Object instantiateItem(final ViewGroup view, int position) {        
	        View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);        
	        final PhotoView imageView = (PhotoView)imageLayout.findViewById(R.id.image);     
	        // Allows zooming up to 100 times, so small print on a split page can be read.
	        imageView.setMaximumScale(100f);
	        
	        final RelativeLayout loadingPanel = (RelativeLayout)imageLayout.findViewById(R.id.loadingPanel);        
	        final TextView photoCaption = (TextView) imageLayout.findViewById(R.id.photoCaption);
	        photoCaption.setVisibility(View.GONE);
	        
	        // show the loading panel while the page image loads
	        viewer.imageLoader.displayImage(viewer.handoutWrapper.handoutPages.get(position).url, imageView, PDFViewer.getPDFViewerDisplayImageOptions(), new ImageLoadingListener() {            
	            // The image is hidden behind the loading panel until a result arrives; the fail,
	            // complete and cancel callbacks each undo this, so the spinner does not stay after
	            // any outcome.
	            @Override            public void onLoadingStarted(String imageUri, View view) {
	                imageView.setVisibility(View.GONE);                
	                loadingPanel.setVisibility(View.VISIBLE);            
	            }            
	        
	            @Override            
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {                
	            	imageView.setVisibility(View.VISIBLE);                
	                loadingPanel.setVisibility(View.GONE);
	            }            
	            
	            @Override            
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {                
	            	imageView.setVisibility(View.VISIBLE);                
	                loadingPanel.setVisibility(View.GONE);            
	            }            
	            
	            @Override            
	            public void onLoadingCancelled(String imageUri, View view) {                
	            	imageView.setVisibility(View.VISIBLE);
	                loadingPanel.setVisibility(View.GONE);            
	            
	            }        });
	        
	        // The page view is added to the pager container at index 0 and returned as the key.
	        view.addView(imageLayout, 0);        
	        return imageLayout;    
	        }    
	    /**
	     * Removes the page view the pager no longer keeps around it.
	     */
	    @Override    
	    public void destroyItem(View container, int position, Object object) {        
	    	((ViewPager) container).removeView((View) object);    
	    }
	   
	}

	/**
	 * Left-pane fragment that shows the pages in a ViewPager and keeps currentPageNo, the
	 * subtitle, the arrows and the bookmark icon in step with the selected page.
	 */
	public static class PDFViewerFragment extends TimedFragment
	{
	    public static final String TAG = "PDFViewerFragment";
	    View mainLayout;
    	PDFViewer viewer;
    	PDFViewerPagerAdapter pdfViewerPagerAdapter;
    	ImageLoader imageLoader;
		ViewPager pager;
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	// The base class inflates pager_layout; the result is kept so the pager can be found
	    	// in onActivityCreated.
	    	mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.pager_layout);
	    	disableCustomBackground();
	        return mainLayout;
	    }
	    
	    @Override
	    protected void toggleBackButton() {
    		viewer.setDoneButton();
    	}

	    /**
	     * Back presses are routed to this fragment's onBackPressed, and the quick access bar stays
	     * hidden while it shows.
	     */
	    public PDFViewerFragment() {
	    	backButtonOverride = true;
	    	quickAccessBarVisible = false;
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	// The host is assumed to be a PDFViewer; the fields and the menu code below depend on
	    	// it.
	    	viewer = (PDFViewer) getActivity();
	    	setHasOptionsMenu(true);
    		
	    	imageLoader = ImageLoader.getInstance();
	    	
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
	        	.discCache(new UnlimitedDiscCache(activity.getFilesDir()))
	        	.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();
	        
	        // The activity normally initialised the loader in onCreate, so this only runs if that
	        // setup was skipped.
	        if (!imageLoader.isInited()) {
	        	imageLoader.init(config);
	        }
	        
	        pager = (ViewPager) mainLayout.findViewById(R.id.pager);
	        
			// The title-bar icon uses the activity's shared listener, so icon and back button make
			// the same decision.
			defaultBar.setTvIconAction(viewer.defaultBarListener);
            viewer.updateActionBar();
	        
            loadImage();
	    }
	
		@Override
		public void onBackPressed() {
			viewer.onBackPressed();
		}
	    
	    public void loadFirstImage() {
    		loadImage(0);
    	}
	
	    /**
	     * Sets the shared index before rebuilding, so the pager opens on that page and the notes
	     * pane reloads for it.
	     */
	    public void loadImage(int pageNo) {
			viewer.currentPageNo = pageNo;
			loadImage();
		}
	    
	    /**
	     * Each call builds a fresh adapter, so page views are recreated; the page index is set
	     * before any onPageSelected that setCurrentItem may trigger, so that event sees no change
	     * and saves nothing.
	     */
	    private void loadImage() {
	    	// Show the image corresponding to the current page
			pdfViewerPagerAdapter = new PDFViewerPagerAdapter(viewer);
	        pager.setAdapter(pdfViewerPagerAdapter);
	        pager.setCurrentItem(viewer.currentPageNo);
			// Refreshes the subtitle and invalidates the menu, so the arrows match the new index.
			viewer.updateActionBar();
			updateNotesFrag();
	        
	        // setOnPageChangeListener replaces the listener from an earlier call, so only one is
	        // active.
	        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override
	            public void onPageSelected(int pos) {
	            	// typed notes belong to the page being left; an arrow saved them before it moved
	            	// currentPageNo to pos
	            	if (pos != viewer.currentPageNo) {
	            		viewer.saveNotes();
	            	}
	            	viewer.currentPageNo = pos;
	    			viewer.updateActionBar();
	    			updateNotesFrag();
	    			
	    			// the current page is now viewed, so make sure the icon reflects current state
	    			Drawable favoriteDrawable;
	    			// The bookmark state is read again for the new page, and the icon is drawn at
	    			// the wider favorite size.
	    			boolean isBookmarked = UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo);
	    			if (isBookmarked) {
	    				favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar, viewer.abIconWidth + 5, 
	    					viewer.abIconHeight);
	    			} else {
	    				favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar, viewer.abIconWidth + 5, 
		    					viewer.abIconHeight);
	    			}
	            	viewer.favoriteMenuItem.setImageDrawable(favoriteDrawable);
	            }

	            @Override
	            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
	            	
	            }

	            @Override
	            public void onPageScrollStateChanged(int state) {
	            	
	            }

	         });
	    }

	    /**
	     * Returns the email label and, when notes are allowed, the take or edit notes label from
	     * getHandoutButtonText.
	     */
	    private String[] getOverflowMenuItems() {
	    	String emailString = SyncEngine.localizeString(viewer, "Email Notes");
	    	if (viewer.handoutWrapper.canTakeNotes) {
	    		String takeNoteString = getHandoutButtonText(activity, viewer.handoutWrapper.handoutId, 
	    				viewer.handoutWrapper.type);
	    		return new String[] {emailString, takeNoteString};
	    	} else {
	    		return new String[] {emailString};
	    	}
	    }
	    
	    /**
	     * Builds the custom bar's email, bookmark and take-notes views; take-notes is added only
	     * when canTakeNotes.
	     */
	    @Override 
	    protected void populateActionBarMenuItems(List<View>menuItems) {
	    	// email notes button
	    	ImageView emailNotesItem = new ImageView(activity);
	    	emailNotesItem.setClickable(true);	
			emailNotesItem.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_email_notes));
    		emailNotesItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewer.emailHandout();
				}
    		});
    		menuItems.add(emailNotesItem);

	    	// bookmark page button
    		viewer.favoriteMenuItem = new ImageView(activity);
    		viewer.favoriteMenuItem.setClickable(true);
    		
			Drawable favoriteDrawable;
			boolean isBookmarked = UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo);
			if (isBookmarked) {
				favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
			} else {
				favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
			}
			viewer.favoriteMenuItem.setImageDrawable(favoriteDrawable);
    		viewer.favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the stored bookmark and then reads it back, so the icon shows what
					// was saved, not a guess.
					UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
					Drawable favoriteDrawable;
					boolean isBookmarked = UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo);
					if (isBookmarked) {
						favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
					} else {
						favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
					}
					viewer.favoriteMenuItem.setImageDrawable(favoriteDrawable);
				}
    		});
    		menuItems.add(viewer.favoriteMenuItem);

	    	// take notes button
	    	ImageView takeNoteItem = new ImageView(activity);
	    	takeNoteItem.setClickable(true);
	    	takeNoteItem.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_edit_notes));
	        takeNoteItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewer.loadNotesFrag();
				}
	        });
	        if (viewer.handoutWrapper.canTakeNotes) menuItems.add(takeNoteItem);
	    }
	    
	    /**
	     * On tablets the notes pane sits beside the pager, so its text must be reloaded whenever
	     * the page changes; on phones it is not present and nothing happens.
	     */
	    private void updateNotesFrag() {
	    	PDFNotesFragment notesFrag = (PDFNotesFragment) viewer.getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
	    	if (notesFrag != null && notesFrag.isAdded()) {
	    		notesFrag.update();
	    	}
	    }
	    
	    /**
	     * The options menu is rebuilt from scratch on each invalidate; clear stops items piling
	     * up. Item titles act as ids for onOptionsItemSelected, and "Favorite" is the one title
	     * not localized.
	     */
	    @Override
	    public void onPrepareOptionsMenu(Menu menu) {
	    	menu.clear();

	    	MenuItem emailNotesItem = menu.add(SyncEngine.localizeString(viewer, "Email Notes"));
	    	emailNotesItem.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.messages, viewer.abIconWidth, viewer.abIconHeight));
    	    MenuItemCompat.setShowAsAction(emailNotesItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

	    	if (viewer.handoutWrapper.canTakeNotes) {
				MenuItem takeNotesItem = menu.add(SyncEngine.localizeString(viewer, "Take Notes"));
		    	takeNotesItem.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.notes_ab, viewer.abIconWidth, 
		    			viewer.abIconHeight));
	    	    MenuItemCompat.setShowAsAction(takeNotesItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
	    
    		MenuItem favoriteItem = menu.add("Favorite");
			if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
	    		favoriteItem.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar, viewer.abIconWidth + 5, viewer.abIconHeight));
			} else {
				favoriteItem.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar, viewer.abIconWidth + 5, viewer.abIconHeight));
			}
    	    MenuItemCompat.setShowAsAction(favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			
    	    viewer.addActionBarArrows(menu);
	    }
	    
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
    	    // Titles are compared with freshly localized strings, so they must come from the same
    	    // lookup used in onPrepareOptionsMenu.
    	    if (item.getTitle().equals("Favorite")) {
				UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
                viewer.supportInvalidateOptionsMenu();
				return true;
    	    } else if (item.getTitle().equals(SyncEngine.localizeString(viewer, "Take Notes"))) {
    	    	viewer.loadNotesFrag();
				return true;
    	    } else if (item.getTitle().equals(SyncEngine.localizeString(viewer, "Email Notes"))) {
    	    	viewer.emailHandout();
				return true;
    	    }  else if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
    	    	if (viewer.isTablet) {
    	    		viewer.saveNotes();
    	    	}
    	    	if (item.getTitle().equals("leftActive")) {
    	    		loadImage(viewer.currentPageNo - 1);
    	    	} else {
    	    		loadImage(viewer.currentPageNo + 1);
    	    	}

	    	    return true;
    	    } else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
    	    	return true;
    	    }
	    	
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Edits the note for currentPageNo; update loads it, saveNote stores it and broadcasts, and
	 * the back path compares the field with the stored row before closing.
	 */
	public static class PDFNotesFragment extends TimedFragment
	{
	    public static final String TAG = "PDFNotesFragment";
	    private HandoutWrapper handoutWrapper;
	    /**
	     * Text loaded by update for the current page, or null when none is stored; saveAndFinish
	     * compares the field with it to decide whether to write.
	     */
	    private String originalNoteText;
	
	    View mainLayout;
		PDFViewer viewer;
		/**
		 * Handler and task for the autosave loop; autoSaveActive stops a running pass from posting
		 * the next one after onDestroy.
		 */
		private Handler autoSaveHandler;
		private AutoSaveTask autoSaveTask;
		boolean autoSaveActive = false;

		public PDFNotesFragment() {
	    	backButtonOverride = true;
	    }
		
	    /**
	     * Only the wrapper is kept; the page comes from the activity's currentPageNo when update
	     * runs.
	     */
	    public PDFNotesFragment(HandoutWrapper handoutWrapper, int currentPage) {
			super();
			this.handoutWrapper = handoutWrapper;
	    	backButtonOverride = true;
		}

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.notes);
	    	disableCustomBackground();
	        return mainLayout;
	    }
		
		@Override
		public void onBackPressed() {
			viewer.onBackPressed();
		}
		
		@Override
		protected void toggleBackButton() {
    		viewer.setDoneButton();
    	}

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	viewer = (PDFViewer) getActivity();
	    	setHasOptionsMenu(true);
	    
	    	final EditText noteEditText = (EditText) mainLayout.findViewById(R.id.noteEditText);
		    noteEditText.setPadding(5, 5, 5, 5);
	    	
	    	// Posted so the field is attached before focus is requested; the keyboard is asked for
	    	// only when focus was granted.
	    	noteEditText.post(new Runnable() {
	    	    @Override
	    	    public void run() {
	    	        if (noteEditText.requestFocus()) {
	    	            InputMethodManager imm = (InputMethodManager) activity
	    	                    .getSystemService(Context.INPUT_METHOD_SERVICE);
	    	            imm.showSoftInput(noteEditText,
	    	                    InputMethodManager.SHOW_IMPLICIT);
	    	        }
	    	    }
	    	});

	    	update();
	    	
	    	// Hides a "Note Saved" message left from the last close so it does not cover the
	    	// editor.
	    	viewer.dismissAllCroutons();
	        
			defaultBar.setTvIconAction(viewer.defaultBarListener);
	    }
	    

	    @Override
	    public void onStart() {
	    	super.onStart();
	    	
	    	// Scheduled only on the first start; the loop keeps the same handler across stop and
	    	// start until onDestroy clears it.
	    	if (autoSaveHandler == null) { 
				autoSaveHandler = new Handler();
				autoSaveTask = new AutoSaveTask();
				autoSaveHandler.postDelayed(autoSaveTask, getAutoSaveInterval());
				autoSaveActive = true; 
			}
	    }
	    
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
			
	    	// Clearing the flag stops a pass already running from posting again, and
	    	// removeCallbacks drops the one queued.
	    	if (autoSaveHandler != null) {
				autoSaveActive = false;
				autoSaveHandler.removeCallbacks(autoSaveTask);
				autoSaveHandler = null;
	    	}
	    }
	    
	    /**
	     * Loads the stored note for the current page and builds the hint; for a handout named
	     * "Guide" at index 2 the hint reads "Guide Page 3 notes".
	     */
	    public void update() {
	    	 // Set the text in the EditText view corresponding to what page the user is currently viewing
	    	 EditText noteEditText = (EditText) mainLayout.findViewById(R.id.noteEditText);
	            originalNoteText = UserDatabase.getHandoutNoteText(viewer, handoutWrapper, viewer.currentPageNo);
	            noteEditText.setHint(handoutWrapper.name + " " + SyncEngine.localizeString(viewer, "Page") + " " + (viewer.currentPageNo + 1) + 
	            	" " + SyncEngine.localizeString(viewer, "notes"));
				if (originalNoteText != null) {
					noteEditText.setText(originalNoteText);
					// The cursor is placed after the loaded text, so typing goes on from the end.
					noteEditText.setSelection(originalNoteText.length());
				} else {
					noteEditText.setText("");
				}
	    }

	    /**
	     * Stores the trimmed text together with the current page's image URL, then tells listeners
	     * by type: exhibitor and event send the handout's serverId, product sends handoutId, and
	     * documents are saved with no broadcast.
	     */
	    public void saveNote() {
	    	String noteText = ((EditText)mainLayout.findViewById(R.id.noteEditText)).getText().toString().trim();
    		UserDatabase.saveHandoutNotes(activity, handoutWrapper, viewer.currentPageNo, noteText, 
    				viewer.handoutWrapper.handoutPages.get(viewer.currentPageNo).url);
            
    		String objectId;
    		String broadcastString;
            if (handoutWrapper.type.equals("exhibitor")) {
        		objectId = handoutWrapper.serverId;
        		broadcastString = "exhibitorHandoutNotesUpdated";
            } else if (handoutWrapper.type.equals("event")) {
        		objectId = handoutWrapper.serverId;
        		broadcastString = "sessionHandoutNotesUpdated";
            } else if (handoutWrapper.type.equals("product")) {
            	objectId = viewer.handoutWrapper.handoutId;
        		broadcastString = "productHandoutNotesUpdated";       
        	} else {
        		return;
        	}
            Intent broadcast = new Intent(broadcastString);
      		broadcast.putExtra("id", objectId);
    		LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
    	}
	    
	    /**
	     * Compares the trimmed field with the stored row for this handout, page and type. A
	     * difference, or new text where no row exists, opens the save prompt; a match, an empty
	     * field with no row, or a query error saves if needed and closes.
	     */
	    public void validateAndSave(final boolean finish) { 
		  	String noteText = ((EditText)mainLayout.findViewById(R.id.noteEditText)).getText().toString().trim();
    		Cursor oldNotes = null;
    		boolean saveAndClose = false;
    		try {
    			oldNotes = UserDatabase.getDatabase(activity).rawQuery("SELECT notes FROM userHandoutNotes " +
    				"WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[] {handoutWrapper.handoutId, 
    				Integer.toString(viewer.currentPageNo), handoutWrapper.type});
    			if (!oldNotes.moveToFirst()) {
    				if (noteText.length() > 0) {
	    				displayNoteValidationError(finish);
    				} else {
    					// no old note and the new note is empty, nothing to ask about
    					saveAndClose = true;
    				}
    			} else {
        			// Both sides are trimmed text, so "abc" stored and "abc " typed count as equal
        			// and close without a prompt.
        			if (!oldNotes.getString(0).equals(noteText)) {
	    				displayNoteValidationError(finish);
    				} else {
    					// the old note matches the new note, nothing to ask about
    					saveAndClose = true;
    				}
    			} 
    		} catch (Exception e) {
    			e.printStackTrace();
    			FMApplication.handleSilentException(e);
    			saveAndClose = true;
    		} finally {
    			// The cursor is closed on every path, including after an exception.
    			if (oldNotes != null) {
    				oldNotes.close();
    			}
    		}
    		if (saveAndClose) {
    			saveAndFinish(finish);
    		}
	    }
	    
	    /**
	     * Writes only when the field differs from the text loaded by update: either something was
	     * typed where no note existed, or a stored note was changed. Then it closes.
	     */
	    protected void saveAndFinish(boolean finish) {
	    	String noteText = ((EditText)mainLayout.findViewById(R.id.noteEditText)).getText().toString().trim();
	    	if (originalNoteText == null && noteText != null && noteText.length() > 0) {
	    		saveNote();
	    	} else if (originalNoteText != null && !originalNoteText.equals(noteText)) {
	    		saveNote();
	    	}

	    	closeNotes(finish);
	    }
	    
	    /**
	     * Cancel keeps editing, No closes without saving, and Yes saves if changed and then
	     * closes.
	     */
	    protected void displayNoteValidationError(final boolean finish) {
	    	Dialog dialog = new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", "Notes"))
			.setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setNeutralButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					closeNotes(finish);
				}
			})
			.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveAndFinish(finish);
				}
			})
        	.create();
    	
	    	dialog.show();
	    }
	    
	    /**
	     * With finish true, set when the notes sat in the visible tablet right pane, the whole
	     * activity closes; otherwise the notes transaction is popped back to the pager.
	     */
	    protected void closeNotes(boolean finish) {
	    	if (finish) {
	    		ShellUtils.getSharedPreferences(viewer, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
	    		viewer.finish();
	    	} else {
		    	viewer.popNotesFragment(false);
	    	}
	    }

	    /**
	     * Same bookmark view as the pager fragment; email and save write the note first, so the
	     * emailed body and the saved state include the text on screen.
	     */
	    @Override
	    protected void populateActionBarMenuItems(List<View> menuItems) {
	    	// email notes button
	    	ImageView emailNotesItem = new ImageView(activity);
	    	emailNotesItem.setClickable(true);	
			emailNotesItem.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_email_notes));
    		emailNotesItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					saveNote();
					viewer.emailHandout();
				}
    		});
    		menuItems.add(emailNotesItem);

	    	// bookmark page button
    		viewer.favoriteMenuItem = new ImageView(activity);
    		viewer.favoriteMenuItem.setClickable(true);

			Drawable favoriteDrawable;
			boolean isBookmarked = UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo);
			if (isBookmarked) {
				favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
			} else {
				favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
			}
			viewer.favoriteMenuItem.setImageDrawable(favoriteDrawable);
    		viewer.favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
					Drawable favoriteDrawable;
					boolean isBookmarked = UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo);
					if (isBookmarked) {
						favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
					} else {
						favoriteDrawable = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
					}
					viewer.favoriteMenuItem.setImageDrawable(favoriteDrawable);
				}
    		});
    		menuItems.add(viewer.favoriteMenuItem);

	    	// save notes button
	    	ImageView saveNotesItem = new ImageView(activity);
	    	saveNotesItem.setClickable(true);
	    	saveNotesItem.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_edit_notes));
	    	saveNotesItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					saveNote();
					viewer.popNotesFragment(true);
				}
	    	});
	    	menuItems.add(saveNotesItem);
	    }
	    
	    /**
	     * Shows only Save and the arrows, so the other items are not offered while editing.
	     */
	    @Override
	    public void onPrepareOptionsMenu(Menu menu) {
	    	menu.clear();

	    	MenuItem save = menu.add(SyncEngine.localizeString(activity, "Save"));
	    	MenuItemCompat.setShowAsAction(save, MenuItem.SHOW_AS_ACTION_ALWAYS);

    	    viewer.addActionBarArrows(menu);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
    	    if (item.getTitle().equals(SyncEngine.localizeString(activity, "Save"))) {
				hideKeyboard();
				saveNote();
				viewer.popNotesFragment(true);
				return true;
    	    } else if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
    	    	viewer.saveNotes();
    	    	if (item.getTitle().equals("leftActive")) {
    	    		viewer.currentPageNo--;
    	    	} else {
    	    		viewer.currentPageNo++;
    	    	}
    			// The lookup normally finds this fragment, so update reloads its own field.
    			PDFNotesFragment notesFrag = (PDFNotesFragment) viewer.getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
    	    	if (notesFrag != null && notesFrag.isAdded()) {
    	    		notesFrag.update();
    	    		viewer.supportInvalidateOptionsMenu();
    	    		viewer.updateActionBar();
    	    	}

	    	    return true;
    	    } else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
    	    	return true;
    	    }
	    	
	    	return super.onOptionsItemSelected(item);
	    }
	    
	    /**
	     * Uses the note field's window token, so the keyboard opened for it is closed.
	     */
	    @Override
	    public void hideKeyboard()
	    {
	        EditText noteText = (EditText) mainLayout.findViewById(R.id.noteEditText);
	        InputMethodManager imm = (InputMethodManager) viewer.getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
	    }

	    /**
	     * Entry point for the activity's back handling; it goes through the unsaved-changes check.
	     */
	    public void backButtonPressed(boolean finish) {
	    	validateAndSave(finish);
	    }
	    
		/**
		 * Each pass saves, then posts itself again in finally, so one failed save does not end the
		 * loop; it stops once onDestroy clears the flag or the handler.
		 */
		class AutoSaveTask implements Runnable {
			@Override
			public void run() {
				try {
					autoSave();
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (autoSaveHandler != null && autoSaveActive) {
						autoSaveHandler.postDelayed(this, getAutoSaveInterval());
					}
				}
			}
		}
		
		/**
		 * Empty text is skipped, so clearing a note is not autosaved; any non-empty text is saved
		 * on every pass, even when unchanged.
		 */
		private void autoSave() {
			try {
				EditText noteEditText = (EditText) mainLayout.findViewById(R.id.noteEditText);
				String noteText = noteEditText.getText().toString().trim();
				if (noteText.isEmpty()) {
					return;
				}
				
				saveNote();
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		/**
		 * The show record gives seconds, with 10 when the key is missing; 10 becomes 10000 ms and
		 * 2.5 becomes 2500 ms.
		 */
		private long getAutoSaveInterval() {
			return (long) (SyncEngine.getShowRecord(activity).optDouble("noteSaveInterval", 10) * 1000);
		}
	}
	
	/**
	 * One split page; pageNumber is its zero-based position in the server's list, and bookmarked
	 * and noteText are not filled by GetPagesTask.
	 */
	public static class HandoutPage {
		public String url;
		public int pageNumber;
		public boolean bookmarked;
		public String noteText;
	}

	/**
	 * Fetches the page image URLs for the handout's PDF from the server split endpoint and hands
	 * them to the delegate on success.
	 */
	private class GetPagesTask extends AsyncTask<Void, Boolean, Boolean> {
		private String url;
		private ArrayList<HandoutPage> handoutPages;
		private GetPagesDelegate delegate;
		
		public GetPagesTask(String permalink, GetPagesDelegate delegate) {
			super();
			// The permalink is URL-encoded into the query string, so a space becomes %20 and a '&'
			// inside it cannot split the parameter.
			url = SyncEngine.getServerUrl(PDFViewer.this) + "/pdf/split?url=" + Uri.encode(permalink);
			this.delegate = delegate;
		}

		@Override
	    public void onPreExecute() {
		}

		/**
		 * Polls the split service, once a second, until its status is no longer "processing". The
		 * loop ends early when the user cancels the progress dialog or any request or parse throws.
		 * Each pass opens a fresh connection.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean didFail = false;
			JSONObject response = null;
			// Starts as processing, so the loop only ends on a reply whose status is something
			// else.
			boolean isProcessing = true;
			// poll until the server has finished splitting the PDF
			do {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
			        InputStream is = conn.getInputStream();
			
			        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			       
			        byte[] buffer = new byte[1024];
			        int read;
			        // Reads until the stream reports its end; the whole body is buffered before
			        // JSON parsing.
			        while ((read = is.read(buffer)) > 0) {
			            responseBytes.write(buffer, 0, read);
			        }
			       
					response = new JSONObject(responseBytes.toString("UTF-8"));
					// A missing status counts as finished, so a reply without it goes straight to
					// reading the pages.
					isProcessing = response.optString("status", "").equals("processing");
					// Waits one second only while the server is still working, so a finished reply
					// returns at once.
					if (isProcessing) Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including an interrupted sleep or bad JSON, ends the loop and
					// the task reports failure.
					didFail = true;
				} finally {
					// also closes the response stream
					if (conn != null) conn.disconnect();
				}
			} while (isProcessing && !cancelled && !didFail);
			
			// Cancellation is checked before the response, so a cancelled load never reaches the
			// delegate.
			if (cancelled || didFail) {
				return false;
			}
			
			JSONArray pages;
			try {
				// Each array element is a page image URL and its index becomes pageNumber; a
				// missing "pages" key returns false, while an empty array succeeds with an empty
				// list.
				pages = response.getJSONArray("pages");
		        handoutPages = new ArrayList<HandoutPage>();
		        for (int i = 0; i < pages.length(); i++) {
		        	HandoutPage handoutPage = new HandoutPage();
		        	handoutPage.pageNumber = i;
		        	handoutPage.url = pages.getString(i);
		        	handoutPages.add(handoutPage);
		        }
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean success) {
	         // Dismisses whichever dialog is current, the loading one or the "Cancelling..." one.
	         if (pd != null && pd.isShowing()) pd.dismiss();
			if (success) {
				// On failure without a cancel, only a toast is shown and the activity stays open
				// with no pager.
				delegate.onPagesReceieved(handoutPages);
			} else if (cancelled) { 
				finish();
			} else {
				Toast.makeText(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Error"), Toast.LENGTH_SHORT).show();
			}
		}

	}


	private final static String getHandoutEmailBody(Context context, HandoutWrapper handoutWrapper) {
		return getHandoutEmailBody(context, handoutWrapper, null);
	}
	
	/**
	 * Collects bookmarked pages, leaving out soft-deleted rows, and non-empty notes by page index,
	 * and emits one template block per page that has either. With 3 pages, a bookmark on 0 and a
	 * note on 2, it writes two blocks: "Name page 1" with empty text, and "Name page 3" with the
	 * note.
	 */
	private final static String getHandoutEmailBody(Context context, HandoutWrapper handoutWrapper, String pageId) {
		ArrayList<HandoutPage> handoutPages = handoutWrapper.handoutPages;

		// Returns an empty body when the pages have not been fetched yet, since page URLs are
		// needed for the links.
		if (handoutWrapper == null || handoutPages == null || handoutPages.isEmpty()) {
			return "";
		}
		
		HashMap<Integer, Boolean> bookmarks = new HashMap<Integer, Boolean>();
		HashMap<Integer, String> notes = new HashMap<Integer, String>();
		
		String [] args = new String[] {handoutWrapper.handoutId, handoutWrapper.type};

		Cursor notesCursor = UserDatabase.getDatabase(context).rawQuery("SELECT page FROM userHandoutBookmarks WHERE " + 
			"handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", args);
		while (notesCursor.moveToNext()) {
			// the bookmarks map is used as a set of bookmarked page numbers
			bookmarks.put(notesCursor.getInt(0), true);
		}
		notesCursor.close();
		
		notesCursor = UserDatabase.getDatabase(context).rawQuery("SELECT handoutPage, notes FROM userHandoutNotes WHERE " + 
			"handoutId = ? AND type = ? ORDER BY handoutPage ASC", args);
		while (notesCursor.moveToNext()) {
			// Null and empty notes are left out, so a cleared note alone does not put its page in
			// the email.
			if (!notesCursor.isNull(1) && notesCursor.getString(1).length() > 0) {
				notes.put(notesCursor.getInt(0), notesCursor.getString(1));
			}
		}
		notesCursor.close();
		
		// if there are no bookmarks and no notes, there's no point in continuing
		if (bookmarks.isEmpty() && notes.isEmpty()) {
			return "";
		}
		
		Template template = FMTemplateTheme.getTemplate(context, pageId, "notes_email", null, false);
		template.assign("TITLE", handoutWrapper.name);
		if (handoutWrapper.owningName != null) {
			template.assign("SUBTITLE", handoutWrapper.owningName);
		} else {
			template.assign("SUBTITLE", "");
		}
		
		boolean thisPageHasBookmarkToShare;
		boolean thisPageHasNoteToShare;
		// Page indexes here match the page column in both tables because both use the zero-based
		// currentPageNo.
		for (int i = 0; i < handoutPages.size(); i++) {
			thisPageHasBookmarkToShare = bookmarks.containsKey(i);
			String note = notes.get(i);
			thisPageHasNoteToShare = note != null;
			if (thisPageHasBookmarkToShare || thisPageHasNoteToShare) {
				HandoutPage handoutPage = handoutPages.get(i);
				template.assign("IMAGEURL", handoutPage.url);
				template.assign("IMAGELINKTEXT", handoutWrapper.name + " " + SyncEngine.localizeString(context,"page") + 
					" " + (handoutPage.pageNumber + 1));
				// The inner imagelink block is parsed before its note_page parent, and after the
				// loop the outer blocks follow, innermost first.
				template.parse("main.note.note_page.imagelink");
				if (thisPageHasNoteToShare) {
					template.assign("TEXT", note);
				} else {
					// explicitly assign an empty string for pages without a note
					template.assign("TEXT", "");
				}
				template.parse("main.note.note_page");
			}
		}
		template.parse("main.note");
		template.parse("main");
		
		String message = template.out();
		// A null template result becomes an empty string, so the email intent always gets a body.
		if (message == null) {
			message = "";
		}
		return message;
	}
	
	private void emailHandout() {
		// Logged with the permalink and current page index through logAction.
		logAction("Handout Note Emailed");
		
		//generate the email string
		String message = getHandoutEmailBody(this, handoutWrapper);
		
		Email.startEmailIntent(this, message);
	}

	/**
	 * Same as the String overload; the id extra is stored as its text, as the viewer reads it.
	 */
	public static void handlePDFAction(final Context ctx, final long handoutId, final String type) {
		// Opens the viewer only when a connection exists and is not restricted; ctx is cast to
		// Activity, so callers must pass one.
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isConnectionRestricted) {
			    if (isConnected && !isConnectionRestricted) {
			    	Intent intent = new Intent(ctx, PDFViewer.class);
			    	// The id is stored as text because onCreate reads it with getString.
			    	intent.putExtra("handoutId", Long.toString(handoutId));
					intent.putExtra("type", type);
					Activity activity = (Activity) ctx;
					activity.startActivityForResult(intent, PDF_NAVIGATION_REQUEST);
			    } else {
			    	showPDFConnectivityError(ctx);
			    }
			}
		});
	}
	
	/**
	 * Same flow as the long overload, passing the id as given.
	 */
	public static void handlePDFAction(final Context ctx, final String handoutId, final String type) {
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isConnectionRestricted) {
			    if (isConnected && !isConnectionRestricted) {
			    	Intent intent = new Intent(ctx, PDFViewer.class);
			    	intent.putExtra("handoutId", handoutId);
					intent.putExtra("type", type);
					Activity activity = (Activity) ctx;
					activity.startActivityForResult(intent, PDF_NAVIGATION_REQUEST);
			    } else {
			    	showPDFConnectivityError(ctx);
			    }
			}
		});
	}
	
	public static String getHandoutButtonText(Context context, String handoutId, String type) {
		return getHandoutButtonText(context, handoutId, type, null);
	}
	
	/**
	 * Returns the edit label when the handout already has any bookmark or note, and the take label
	 * otherwise; pageId is passed on to the localization lookup.
	 */
	public static String getHandoutButtonText(Context context, String handoutId, String type, String pageId) {
		String buttonText;
		if (UserDatabase.handoutHasPageBookmark(context, handoutId, type) || 
			UserDatabase.handoutHasNotes(context, handoutId, type)) {
			buttonText = SyncEngine.localizeString(context, "Edit Notes on Handout", "Edit Notes on Handout"
				, pageId);
		} else {
			buttonText = SyncEngine.localizeString(context, "Take Notes on Handout", "Take Notes on Handout" 
				, pageId);
		}
		return buttonText;
	}


	/**
	 * Adds arrows only for more than one page; the left arrow is active above index 0 and the
	 * right one below the last index. With 3 pages at index 2, left is "leftActive" and right is
	 * "rightDeactivated".
	 */
	private void addActionBarArrows(Menu menu) {
		MenuItem leftItem = null;
		MenuItem rightItem = null;
		
		//if there's more than one page
		if (handoutWrapper.handoutPages.size() > 1) {
			if (currentPageNo > 0) {
				// The titles are the keys both fragments' onOptionsItemSelected match on, so they
				// must stay in step.
				leftItem = menu.add("leftActive");
				leftItem.setIcon(Theming.getActionBarDrawable(this, R.drawable.back_small_white_2x, abArrowSize));
			} else {
				leftItem = menu.add("leftDeactivated");
				leftItem.setIcon(Theming.getActionBarDrawable(this, R.drawable.back_small_gray_2x, abArrowSize));
			}
			MenuItemCompat.setShowAsAction(leftItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (currentPageNo < (handoutWrapper.handoutPages.size() - 1)) {
				rightItem = menu.add("rightActive");
				rightItem.setIcon(Theming.getActionBarDrawable(this, R.drawable.forward_small_white_2x, abArrowSize));
			} else {
				rightItem = menu.add("rightDeactivated");
				rightItem.setIcon(Theming.getActionBarDrawable(this, R.drawable.forward_small_gray_2x, abArrowSize));
			}
			MenuItemCompat.setShowAsAction(rightItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}


	/**
	 * Pops the notes transaction and goes back to the pager; on tablets it also hides the right
	 * pane.
	 */
	private void popNotesFragment(boolean showNoteSavedCrouton) {
		// Keeps the soft keyboard hidden once the editor is gone.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportFragmentManager().popBackStack();
		hideKeyboard();

		// The pager is in the left pane again, so back and the title icon go back to closing the
		// activity.
		leftFragmentTag = PDFViewerFragment.TAG;
    	if (showNoteSavedCrouton) {
	  		noteSavedCrouton = Crouton.makeText(this, SyncEngine.localizeString(this, "Note Saved"), Style.CONFIRM);
	  		noteSavedCrouton.show();
    	}
       	
      	PDFViewerFragment pdfFrag = (PDFViewerFragment)getSupportFragmentManager().findFragmentByTag(PDFViewerFragment.TAG);
    	// Drops the notes fragment's bar items so the pager's own items can be put back.
    	pdfFrag.clearMenuItems();
      
    	if (isTablet) {
    		rightFragment.setVisibility(View.GONE);
    		// On tablets the pager fragment was never replaced, so the pop does not restart it;
    		// its start and resume steps are run directly to rebuild its bar.
    		pdfFrag.onStart();
    		pdfFrag.onResume();
    	}
	}

	/**
	 * Only acts in the phone layout, where the notes fragment occupies the left pane.
	 */
	public void hideKeyboard() {
		if (leftFragmentTag.equals(PDFNotesFragment.TAG)) {
			PDFNotesFragment notesFrag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			if (notesFrag != null && notesFrag.isAdded()) {
				notesFrag.hideKeyboard();
			}
		}
	}

	private void dismissAllCroutons() {
		if (noteSavedCrouton != null) {
			noteSavedCrouton.cancel();
		}
	}

	/**
	 * Closes the activity when only the pager shows; otherwise the notes fragment checks for
	 * unsaved text first. On a tablet with notes open, finish is true and the activity closes
	 * after the check; on a phone, it returns to the pager.
	 */
	@Override
	public void onBackPressed() {
		if (!leftFragmentTag.equals(PDFNotesFragment.TAG) && rightFragment.getVisibility() != View.VISIBLE) {
			ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
			finish();
		} else {
			PDFNotesFragment notesFrag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			notesFrag.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE);
		}
	}

	/**
	 * For index 0 of 12 pages the subtitle reads "Page 1 of 12"; invalidating the menu rebuilds
	 * the arrows and bookmark icon for the new page.
	 */
	private void updateActionBar() {
        defaultBar.setSubtitle(SyncEngine.localizeString(this,"Page") + " " + (this.currentPageNo + 1) + " " + SyncEngine.localizeString(this,"of")+ " " + this.handoutWrapper.handoutPages.size());
        supportInvalidateOptionsMenu();
	}
	
	/**
	 * Does nothing unless a notes fragment is attached, so the pager can call it on every page
	 * change.
	 */
	public void saveNotes() {
    	PDFNotesFragment notesFrag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
    	if (notesFrag != null && notesFrag.isAdded()) {
    		notesFrag.saveNote();
    	}	
	}

	/**
	 * Shown by handlePDFAction when there is no usable connection; OK just dismisses it.
	 */
	private static void showPDFConnectivityError(Context ctx) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    	alert .setTitle(SyncEngine.localizeString(ctx,"Error"));
    	alert .setMessage(SyncEngine.localizeString(ctx,"You must be connected to the internet to download the PDF."));
    	alert .setPositiveButton(
    			SyncEngine.localizeString(ctx,"OK"), 
			     new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	dialog.dismiss();
			            }
	    	});
    	alert.setCancelable(true);  
    	alert.show();
    }

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Recomputes the bar's maximum width for the new screen size, for example after rotation.
		if (defaultBar != null) {
    		defaultBar.updateMaxWidth();
		}
		
	}


	/**
	 * Logs with the permalink and the zero-based page index as its two extra values.
	 */
	private void logAction(String action) {
		UserDatabase.logAction(this, action, handoutWrapper.permalink, Integer.toString(currentPageNo));
	}

	/**
	 * The two values logged differ by type: exhibitor and event send serverId and owningId,
	 * product sends owningId and permalink, document sends serverId and permalink, and any other
	 * type logs nothing.
	 */
	private void logStats() {
		String type = handoutWrapper.type;

		if (type.equals("exhibitor")) {
			UserDatabase.logAction(this, "Taking Notes On Exhibitor Handout", handoutWrapper.serverId, handoutWrapper.owningId);
		} else if (type.equals("event")) {
			UserDatabase.logAction(this, "Taking Notes On Event Handout", handoutWrapper.serverId, handoutWrapper.owningId);
		} else if (type.equals("product")) {
			UserDatabase.logAction(this, "Taking Notes On Product Handout", handoutWrapper.owningId, handoutWrapper.permalink);
		} else if (type.equals("document")) {
			UserDatabase.logAction(this, "Taking Notes On Daily/Doc", handoutWrapper.serverId, handoutWrapper.permalink);
		} 
}
}
