package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.Book;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Html;

public class BookFragment extends FMTemplateFragment
{
	public static final String TAG = "BookFragment";
	/**
	 * Passed to FMTemplateTheme.getTemplate as the template's context name.
	 */
	public static final String CAPTION_CONTEXT = "Books";
	
	/**
	 * These four fields are written by InitializeBookTask on its background thread and read by
	 * shareBook on the UI thread.
	 */
	String bookId;
	String imageUrl;
	String name;
	String type;
	
	public BookFragment()
	{
		fragmentTag = TAG;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The load starts here, after the activity is attached, because the task uses activity for
		// database and template access.
		init();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		// Relative URLs have a null scheme and go straight to the superclass. Only the "sharebook"
		// scheme, emitted by the task's share item, is handled here; returning true stops the
		// WebView from navigating to it.
		Uri urlUri = Uri.parse(url);
		String scheme = urlUri.getScheme();
		if( scheme != null )
		{
			if( "sharebook".equals( scheme ) )
			{
				shareBook();
				return true;
			}
		}
		return super.shouldOverrideUrlLoading( view, url );
	}
	
	private void init()
	{
		new InitializeBookTask().execute();
	}
	
	/**
	 * Builds an HTML email body. It has an optional image tag, a localized lead-in with the book
	 * type (or "Book"), and then one line per non-deleted link in the form "name - <a>url</a>".
	 * For example, type "Novel" with one link named Store gives the lead-in, " Novel", a "Links:"
	 * line and "Store - " followed by the linked URL.
	 */
	private void shareBook()
	{
		StringBuilder builder = new StringBuilder();
		
		if( imageUrl != null )
		{
			builder.append( "<img src=\"" ).append( imageUrl ).append( "\"/>" );
		}
		
		builder.append( SyncEngine.localizeString( activity, "libraryShareMessage", "Check out this" ) ).append(  " " );
		
		if( type != null )
		{
			builder.append( type );
		}
		else
		{
			builder.append( SyncEngine.localizeString( activity, "Book" ) );
		}
		
		builder.append( "<br/>" );
		builder.append( "Links:" ).append( "<br/>" );
		
		try
		{
			ShowDatabase database = FMDatabase.getDatabase( activity );
		
			// Links are queried again at share time. Unlike the page's list, rows with an empty
			// name or url are not filtered out here.
			QueryResults results = database.rawQuery( "SELECT name, url FROM bookLinks WHERE bookId = ? AND deleted <> 1", new String[]{ bookId } );
			while( results.moveToNext() )
			{
				builder.append( results.getString( 0 ) ).append( " - " ).append( "<a href=\"" ).append( results.getString( 1 ) ).append( "\">" ).append( results.getString( 1 ) ).append( "</a>" ).append( "<br/>" );
			}
			
			// The stored book name and the built body are handed to Email.startEmailIntent.
			Email.startEmailIntent( activity, name, builder.toString() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			FMApplication.handleSilentException( e );
		}
	}
	
	private class InitializeBookTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground( Void... params )
		{
			Bundle args = getArguments();
			bookId = args.getString( "id" );
			
			ShowDatabase database = FMDatabase.getDatabase( activity );
			Book book = null;
			try
			{
				// A load error is logged and then treated the same as a missing book.
				book = CoreAppsDatabase.getInstance( activity ).load( Book.class, "serverId = ? AND deleted <> 1", new String[]{ bookId } ); 
			}
			catch( Exception e )
			{
				e.printStackTrace();
				FMApplication.handleSilentException( e );
			}
			if( book == null )
			{
				// An empty string makes onPostExecute load a blank page.
				return "";
			}
			
			// Kept for shareBook, which runs later on the UI thread.
			imageUrl = book.imageUrl;
			name = book.name;
			type = book.type;
			if( book.type != null )
			{
				setActionBarTitle( SyncEngine.localizeString( activity, book.type ) );
			}
			else
			{
				setActionBarTitle( SyncEngine.localizeString( activity, "Book" ) );
			}
			
			// Records this screen as a "Book" view for this serverId through the parent's
			// timed-action fields.
			setTimedAction( "Book" );
			setTimedId( book.serverId );
			
			Template bookTemplate = FMTemplateTheme.getTemplate( activity, CAPTION_CONTEXT, null, book.serverId );
			
			try
			{
				// Variables are assigned, then the dotted blocks are parsed from the innermost
				// outward, so each outer block takes the inner ones filled so far. SECTIONCLASS is
				// reset to "" after each section so the next section does not keep "header".
				bookTemplate.assign( "SECTIONCLASS", "header" );
				
				if( book.imageUrl != null )
				{
					// A local cached copy is used when one exists. Otherwise the remote URL is
					// shown and caching is requested for later loads.
					Uri imageUri = ImageCaching.localURLForURL( activity, book.imageUrl, false );
					if( imageUri != null )
					{
						bookTemplate.assign( "IMAGEURL", imageUri.toString() );
					}
					else
					{
						if( book.imageUrl.startsWith( "http://" ) )
						{
							bookTemplate.assign( "IMAGEURL", "https" + book.imageUrl.substring( 4 ) );
						}
						else
						{
							bookTemplate.assign( "IMAGEURL", book.imageUrl );
						}
						ImageCaching.cacheURL( activity, book.imageUrl, null );
					}
					bookTemplate.parse( "main.content.section.item.image" );
					bookTemplate.parse( "main.content.section.item" );
				}
				
				// The title item is always added, whether or not an image was.
				bookTemplate.assign( "TEXT", book.name );
				bookTemplate.parse( "main.content.section.item.title" );
				bookTemplate.parse( "main.content.section.item" );
				
				bookTemplate.parse( "main.content.section" );
				bookTemplate.assign( "SECTIONCLASS", "" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				FMApplication.handleSilentException( e );
			}
			
			
			try
			{
			
				// Put the rest of the header inside a section-about
				if( book.description != null )
				{
					if( book.description != null )
					{
						// The plain-text description is converted to HTML before it goes into the
						// paragraph block.
						bookTemplate.assign( "TEXT", Html.convertPlainTextToHtml( activity, book.description, 2 ) );
						bookTemplate.parse( "main.content.section.item.paragraph" );
						bookTemplate.parse( "main.content.section.item" );
					}
					bookTemplate.assign( "SECTIONCLASS", "section-about" );
					bookTemplate.parse( "main.content.section" );
					bookTemplate.assign( "SECTIONCLASS", "" );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
				FMApplication.handleSilentException( e );
			}
			
			try
			{
				// Only rows with both a non-empty name and a non-empty url become list items.
				QueryResults bookLinks = database.rawQuery( "SELECT name, url, price FROM bookLinks WHERE bookId = ? AND deleted <> 1", new String[]{ book.serverId } );
				// With no link rows at all, the whole links section is skipped, including the
				// share item.
				if( bookLinks.getCount() > 0 )
				{
					int numLinks = 0;
					while( bookLinks.moveToNext() )
					{
						if( ( bookLinks.getString( 0 ) != null && bookLinks.getString( 0 ).length() > 0 ) && ( bookLinks.getString( 1 ) != null && bookLinks.getString( 1 ).length() > 0 ) )
						{
							bookTemplate.assign( "LINEONE", bookLinks.getString( 0 ) );
							bookTemplate.assign( "ITEMURL", bookLinks.getString( 1 ) );
							bookTemplate.parse( "main.content.section.item.list.list_item.lineone" );
							bookTemplate.parse( "main.content.section.item.list.list_item" );
							numLinks++;
						}
					}
					
					if( FMApplication.isIntentAvailable( activity, android.content.Intent.ACTION_VIEW ) )
					{
						bookTemplate.assign( "LINEONE", new StringBuilder().append( SyncEngine.localizeString( activity, "Share this" ) ).append( " " ).append( type != null ? type : SyncEngine.localizeString( activity, "Book" ) ).toString() );
						bookTemplate.assign( "ITEMURL", "sharebook://" );
						bookTemplate.parse( "main.content.section.item.list.list_item.lineone" );
						bookTemplate.parse( "main.content.section.item.list.list_item" );
						numLinks++;
					}
					// Stops an empty list section from being emitted when no link qualified and no
					// share item was added.
					if( numLinks > 0 )
					{
						bookTemplate.parse( "main.content.section.item.list" );
						bookTemplate.parse( "main.content.section.item" );
						bookTemplate.assign( "SECTIONCLASS", "section-about" );
						bookTemplate.parse( "main.content.section" );
						bookTemplate.assign( "SECTIONCLASS", "" );
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
				FMApplication.handleSilentException( e );
			}
			
			try
			{
				bookTemplate.parse( "main.content" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				FMApplication.handleSilentException( e );
			}
			
			// finishParsingTemplate turns the filled template into the HTML string that
			// onPostExecute loads.
			return finishParsingTemplate( bookTemplate );
		}
		
		public void onPostExecute( String result )
		{
			// Runs on the UI thread. The HTML is loaded with a null base URL.
			webView.loadDataWithBaseURL( null, result, "text/html", "UTF-8", null );
		}
		
	}

}
