/*
 * Shows every stored beacon alert as a debug row, loaded off the UI thread. It reuses the
 * beacon_debug_row layout that BeaconList uses, but maps tv_1 to tv_13 to alert fields and hides
 * tv_14 to tv_16. onCreate turns off the swipe gesture, so the list loads once, when onCreate
 * calls updateList. The background step stores the fetched list in beaconAlertList and passes it
 * to onPostExecute, which builds the adapter, keeps the scroll position and switches between the
 * list and the empty message.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconMessagesList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{	
	ListView listView;
	TextView empty;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Assigned on the background thread in doInBackground. It is the same list that onPostExecute
	 * receives.
	 */
	List<IBeaconAlert> beaconAlertList;
	SimpleDateFormat dateFormat = new SimpleDateFormat( "hh:mm:ss" );

	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.generic_list_with_search);
		defaultBar.setTitle( "Beacon Messages List" );
		
		// Remove search bar
		findViewById( androidx.appcompat.R.id.search_bar ).setVisibility( View.GONE );	
		
		// Get and assign components
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		
		empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No beacon alerts in database");
		
		swipeRefresh = (SwipeRefreshLayout) findViewById( R.id.swipeRefreshView );
		swipeRefresh.setOnRefreshListener( this );
		// With the pull gesture off, onRefresh is not triggered by swiping, and the data loads
		// only from onCreate.
		swipeRefresh.setEnabled( false );
		updateList();
	}
	
	@Override
	public void onRefresh()
	{
		updateList();
	}
	
	protected void updateList()
	{
		new AsyncTask<Void, Void, List<IBeaconAlert>>()
		{
			@Override
			public List<IBeaconAlert> doInBackground( Void... params )
			{
				beaconAlertList = IBeaconManger.getAllBeaconAlerts( BeaconMessagesList.this, false, false );
				return beaconAlertList;
			}
			@Override
			public void onPostExecute( List<IBeaconAlert> beaconsList )
			{
				// The list must not be null here, since size() is called on it directly.
				if ( beaconsList.size() > 0 )
				{
					empty.setVisibility( View.GONE );
					listView.setVisibility( View.VISIBLE );
					// Reads the first visible row before setAdapter resets the scroll, then
					// restores it. For example, row 7 at the top stays at the top after a reload,
					// at offset 0.
					int lastVisible = listView.getFirstVisiblePosition();
					listView.setAdapter( new BeaconAlertAdapter( BeaconMessagesList.this, beaconsList ) );
					listView.setSelectionFromTop( lastVisible, 0 );
				}
				else
				{
					listView.setVisibility( View.GONE );
					empty.setVisibility( View.VISIBLE );
				}
				
				// Clears the spinner on both branches.
				swipeRefresh.setRefreshing( false );
			}			
		}.execute();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
	}
	
	private class BeaconAlertAdapter extends ArrayAdapter<IBeaconAlert>
	{
		
		List<IBeaconAlert> alertsList;
		Context ctx;
		
		public BeaconAlertAdapter( Context ctx, List<IBeaconAlert> alertsList )
		{
			// The row count comes from this array copy. getView indexes alertsList, which matches
			// it in order and size when the adapter is built.
			super(ctx, R.layout.beacon_debug_row, alertsList.toArray( new IBeaconAlert[alertsList.size()] ) );
			this.alertsList = alertsList;
		}
		
		public View getView( int position, View convertView, ViewGroup parent )
		{			
			BeaconAlertHolder holder;
			// A holder is created and tagged only on inflate. Recycled rows reuse the tagged
			// holder.
			if( convertView == null )
			{
				convertView = LayoutInflater.from( BeaconMessagesList.this ).inflate( R.layout.beacon_debug_row, null);
				holder = new BeaconAlertHolder( convertView );
				convertView.setTag(holder);
			}
			else
			{
				holder = (BeaconAlertHolder) convertView.getTag();
			}
			
			IBeaconAlert alert = alertsList.get(position);
			holder.serverId.setText( "ServerId: " + alert.serverId );
			holder.externalId.setText( "External id: " + alert.externalId );
			holder.exhibitorId.setText( "Exhibitor id: " + alert.exhibitorId );
			// The label is the negation of deleted: a non-deleted alert shows "Activated: true".
			holder.activated.setText( "Activated: " + !alert.deleted );
			holder.groupName.setText( "Group name: " + alert.groupName );
			holder.title.setText( "Title: " + alert.title );
			holder.message.setText( "Message: " + alert.description );
			holder.actionUrl.setText( "Action url: " + alert.actionUrl );
			// A null start or end time leaves the text after the label blank.
			holder.startTime.setText( "Start time: " + ( alert.startTime != null ? dateFormat.format( alert.startTime ) : "" ) );
			holder.endTime.setText( "End time: " + ( alert.endTime != null ? dateFormat.format( alert.endTime ) : "" ) );
			holder.triggerDistance.setText( "Trigger distance: " + alert.triggerDistance );
			holder.repeatDuration.setText( "Repeat duration: " + alert.repeatDuration );
			holder.extendedAttributes.setText( "Extended attributes: " + alert.extendedAttributes );
			// The holder does not map tv_14 to tv_16, so they are hidden on every bind. This
			// covers both fresh and recycled rows, and hiding again has no further effect.
			convertView.findViewById( R.id.tv_14 ).setVisibility( View.GONE );
			convertView.findViewById( R.id.tv_15 ).setVisibility( View.GONE );
			convertView.findViewById( R.id.tv_16 ).setVisibility( View.GONE );

			return convertView;
		}
	
	}
	
	/**
	 * Maps tv_1 to tv_13 of beacon_debug_row to alert fields, so their meaning differs from the
	 * same ids in BeaconList.
	 */
	class BeaconAlertHolder
	{
		public TextView subject;
		public TextView serverId;
		public TextView externalId;	
		public TextView exhibitorId;
		public TextView activated;
		public TextView groupName;
		public TextView title;
		public TextView message;
		public TextView actionUrl;
		public TextView startTime;
		public TextView endTime;
		public TextView triggerDistance;
		public TextView repeatDuration;
		public TextView extendedAttributes;

		public BeaconAlertHolder( View v )
		{
			serverId = (TextView) v.findViewById(R.id.tv_1);
			externalId = (TextView) v.findViewById(R.id.tv_2);
			exhibitorId = (TextView) v.findViewById(R.id.tv_3);
			activated = (TextView) v.findViewById(R.id.tv_4);
			groupName = (TextView) v.findViewById(R.id.tv_5);
			title = (TextView) v.findViewById(R.id.tv_6);
			message = (TextView) v.findViewById(R.id.tv_7);
			actionUrl = (TextView) v.findViewById(R.id.tv_8);
			startTime = (TextView) v.findViewById(R.id.tv_9);
			endTime = (TextView) v.findViewById(R.id.tv_10);
			triggerDistance = (TextView) v.findViewById(R.id.tv_11);
			repeatDuration = (TextView) v.findViewById(R.id.tv_12);
			extendedAttributes = (TextView) v.findViewById(R.id.tv_13);
		}
	}
}
