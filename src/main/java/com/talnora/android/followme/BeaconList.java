/*
 * Loads every stored beacon off the UI thread and shows each one as a debug row in a
 * pull-to-refresh list. onCreate wires up the views and makes the first call to updateList, and
 * each swipe calls it again through onRefresh. Each call fetches the beacons in the background,
 * then on the UI thread stores them in showBeaconsList, rebuilds the adapter from that list, keeps
 * the scroll position and switches between the list and the empty message. Tapping a row reads
 * showBeaconsList at the tapped position and starts BeaconManualTrigger, which fetches that
 * beacon's alerts by serverId.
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

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconList extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{	
	ListView listView;
	TextView empty;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Written on the UI thread in updateList, with the adapter, and read by onItemClick. Row
	 * positions match it because the adapter is built from this same list.
	 */
	List<IBeacon> showBeaconsList;
	/**
	 * "hh" is the 12-hour field with no AM/PM marker, so 14:05:09 shows as 02:05:09. It is only
	 * used from getView on the UI thread.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat( "hh:mm:ss" );

	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The lookups below rely on this layout having the search_bar, list, empty and
		// swipeRefreshView ids.
		setContentView(R.layout.generic_list_with_search);
		defaultBar.setTitle( "Beacon List" );
		
		// Remove search bar
		findViewById( androidx.appcompat.R.id.search_bar ).setVisibility( View.GONE );	
		
		// Get and assign components
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		
		empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No Beacons in database");	
		
		swipeRefresh = (SwipeRefreshLayout) findViewById( R.id.swipeRefreshView );
		swipeRefresh.setOnRefreshListener( this );
		// First load; later loads come only from swipe gestures through onRefresh.
		updateList();
	}
	
	@Override
	public void onRefresh()
	{
		updateList();
	}
	
	/**
	 * Each call starts a new task. The beacons are read in doInBackground, and views are only
	 * touched in onPostExecute, which runs on the UI thread.
	 */
	protected void updateList()
	{
		new AsyncTask<Void, Void, List<IBeacon>>()
		{
			@Override
			public List<IBeacon> doInBackground( Void... params )
			{
				return IBeaconManger.getAllBeacons( BeaconList.this );
			}
			@Override
			public void onPostExecute( List<IBeacon> beaconsList )
			{
				// Stored before the adapter is built so that onItemClick positions index the same
				// list the rows came from.
				showBeaconsList = beaconsList;
				if ( beaconsList.size() > 0 )
				{
					empty.setVisibility( View.GONE );
					listView.setVisibility( View.VISIBLE );
					// The first visible position is read before setAdapter, which puts the list
					// back at the top. If row 12 was at the top, the new list is scrolled so row
					// 12 is first again. The offset of 0 drops any part-row scroll.
					int lastVisible = listView.getFirstVisiblePosition();
					listView.setAdapter( new BeaconAdapter( BeaconList.this, beaconsList ) );
					listView.setSelectionFromTop( lastVisible, 0 );
				}
				else
				{
					listView.setVisibility( View.GONE );
					empty.setVisibility( View.VISIBLE );
				}
				
				// Runs on both branches so the swipe spinner always stops, even when the list is
				// empty.
				swipeRefresh.setRefreshing( false );
			}			
		}.execute();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		new BeaconManualTrigger( this, showBeaconsList.get( position ) ).execute();
	}
	
	/**
	 * Looks up the alerts attached to one beacon, using its serverId, on a background thread.
	 */
	class BeaconManualTrigger extends AsyncTask<Void, Void, List<IBeaconAlert>>
	{
		Context ctx;
		IBeacon beacon;
		
		public BeaconManualTrigger( Context ctx, IBeacon beacon)
		{
			this.ctx = ctx;
			this.beacon = beacon;
		}
		
		@Override
		public List<IBeaconAlert> doInBackground( Void... params )
		{				
			return IBeaconManger.getBeaconAlertsById( ctx, beacon.serverId );
		}
		
		@Override
		protected void onPostExecute( List<IBeaconAlert> beaconAlertList )
		{
			if ( beaconAlertList != null )
			{
				if( beaconAlertList.size() > 0 )
				{
					// Do nothing
				}
			}
		}
	}
	
	private class BeaconAdapter extends ArrayAdapter<IBeacon>
	{
		
		List<IBeacon> beaconsList;
		Context ctx;
		
		public BeaconAdapter( Context ctx, List<IBeacon> beaconsList)
		{
			// The array given to ArrayAdapter sets the row count. getView reads the kept
			// beaconsList, which has the same order and size when the adapter is built.
			super(ctx, R.layout.beacon_debug_row, beaconsList.toArray( new IBeacon[beaconsList.size()] ) );
			this.beaconsList = beaconsList;
		}
		
		public View getView( int position, View convertView, ViewGroup parent )
		{			
			BeaconHolder holder;
			// Only freshly inflated rows get the unused fields hidden. A recycled row already has
			// them hidden and reaches its holder through the tag, so findViewById is skipped.
			if( convertView == null )
			{
				convertView = LayoutInflater.from( BeaconList.this ).inflate( R.layout.beacon_debug_row, null);
				holder = new BeaconHolder( convertView );
				holder.uuid.setVisibility( View.GONE );
				holder.max.setVisibility( View.GONE );
				holder.min.setVisibility( View.GONE );
				holder.range.setVisibility( View.GONE );
				holder.rssi.setVisibility( View.GONE );
				holder.bluetoothAddress.setVisibility( View.GONE );
				holder.distance.setVisibility( View.GONE );
				holder.typeCode.setVisibility( View.GONE );
				holder.txPower.setVisibility( View.GONE );
				convertView.setTag(holder);
			}
			else
			{
				holder = (BeaconHolder) convertView.getTag();
			}
			
			IBeacon beacon = beaconsList.get(position);			
			holder.serverId.setText( "ServerId: " + beacon.serverId );
			holder.name.setText( "Name: " + beacon.name );
			holder.physicalLabel.setText( "Physical label: " + beacon.physicalLabel );
			holder.groupName.setText( "Group name: " + beacon.groupName );
			// A null lastDetected shows just the label with nothing after it.
			holder.lastDetected.setText( "Last detected: " + ( beacon.lastDetected != null ? dateFormat.format( beacon.lastDetected ) : "" ) );
			holder.deleted.setText( "Deleted: " + beacon.deleted );
			holder.activated.setText( "Activated: " + beacon.activated );

			return convertView;
		}
		
	
	}
	
	/**
	 * Maps the shared beacon_debug_row ids to beacon fields. The ids do not follow field order;
	 * serverId, for example, is tv_16.
	 */
	class BeaconHolder
	{
		public TextView uuid;
		public TextView serverId;
		public TextView max;
		public TextView min;
		public TextView name;
		public TextView physicalLabel;
		public TextView groupName;
		public TextView range;
		public TextView distance;
		public TextView bluetoothAddress;
		public TextView typeCode;
		public TextView rssi;
		public TextView txPower;
		public TextView lastDetected;
		public TextView deleted;
		public TextView activated;
		
		public BeaconHolder(View v)
		{
			uuid = (TextView) v.findViewById(R.id.tv_1);
			serverId = (TextView) v.findViewById(R.id.tv_16 );
			max = (TextView) v.findViewById(R.id.tv_2);
			min = (TextView) v.findViewById(R.id.tv_3);
			name = (TextView) v.findViewById(R.id.tv_4);
			physicalLabel = (TextView) v.findViewById(R.id.tv_11);
			groupName = (TextView) v.findViewById(R.id.tv_12);
			range = (TextView) v.findViewById(R.id.tv_5);
			distance = (TextView) v.findViewById(R.id.tv_13);
			bluetoothAddress = (TextView) v.findViewById(R.id.tv_6);
			typeCode = (TextView) v.findViewById(R.id.tv_7);
			rssi = (TextView) v.findViewById(R.id.tv_8);
			txPower = (TextView) v.findViewById(R.id.tv_9);
			lastDetected = (TextView) v.findViewById(R.id.tv_10);
			deleted = (TextView) v.findViewById(R.id.tv_14);
			activated = (TextView) v.findViewById(R.id.tv_15);
		}
	}
}
