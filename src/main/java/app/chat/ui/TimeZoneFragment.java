/*
 * Lists time zones for picking, filters them as the user types in a toolbar search view, and
 * reports the tapped zone to a ZoneListener. The shared zones list is loaded from TimeZoneUtils
 * when the view is created and replaced on every query change. The inner adapter reads that list
 * directly, so each replacement is followed by notifyDataSetChanged. A tap calls the listener,
 * hides the keyboard and goes back, so setZoneListener must be called before the picker is shown.
 */
package app.chat.ui;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.articles.TimeZoneUtils;

import app.chat.listener.ZoneListener;

import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.MenuRes;
import sdk.StringRes;
import sdk.ViewIds;

import ui.UiUtils;

public class TimeZoneFragment extends androidx.fragment.app.DialogFragment implements SearchView.OnQueryTextListener
{
    /**
     * Replaced as a whole, never changed in place; the adapter's count and rows always come from
     * the current list.
     */
    private ArrayList<Map<String, Object>> zones = new ArrayList<>();
    private ZoneListener zoneListener;
    private RecyclerView zonesView;
    private TimeZoneAdapter zoneAdapter;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( LayoutRes.fragment_timezone,container,false );

        Toolbar toolbar = view.findViewById( ViewIds.toolbar );
        toolbar.setTitle( getString( StringRes.timezone ) );

        (( AppCompatActivity) getActivity() ).setSupportActionBar( toolbar );
        ActionBar actionBar = (( AppCompatActivity) getActivity() ).getSupportActionBar();
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
            // The arrow is tinted below with the theme's toolbar icon color, where a navigation
            // icon exists.
            actionBar.setHomeAsUpIndicator(DrawableRes.ic_back);
        }
        if ( toolbar.getNavigationIcon() != null )
        {
            toolbar.getNavigationIcon().setColorFilter( ThemeUtils.getColor( toolbar.getContext(), ColorRes.toolbar_icon ),
                    PorterDuff.Mode.SRC_ATOP );
        }

        // Loads the first list with a null query, before any search text exists.
        zones = TimeZoneUtils.searchTimeZones( null );
        zonesView = view.findViewById( ViewIds.timezone_list  );
        zoneAdapter = new TimeZoneAdapter();
        zonesView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        zonesView.setAdapter( zoneAdapter );
        // Starts the list at the device's default zone, found by its zone id.
        zonesView.scrollToPosition( TimeZoneUtils.indexOfZone( zones, TimeZone.getDefault().getID() ) );

        setHasOptionsMenu( true );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater  )
    {
        // Clears any items already in the menu so only the search item shows.
        menu.clear();
        getActivity().getMenuInflater().inflate( MenuRes.menu_search,menu );

        MenuItem menuSearchItem = menu.findItem( ViewIds.action_search );
        final SearchView searchView = (SearchView) menuSearchItem.getActionView();
        searchView.setOnQueryTextListener( this );
        // Keeps the search field open and lets it take the toolbar's full width instead of showing
        // only an icon.
        searchView.setIconifiedByDefault( false );
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Hide the search close button
        ImageView closeButton = searchView.findViewById( androidx.appcompat.R.id.search_close_btn );
        // A 0 by 0 size keeps the close button in the layout but leaves it no room, so it never
        // shows.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 0, 0 );
        closeButton.setLayoutParams( layoutParams );

        // The text field inside the SearchView is looked up by its appcompat id to set its font
        // and hint.
        AutoCompleteTextView searchAutoComplete = (SearchView.SearchAutoComplete ) searchView.findViewById( androidx.appcompat.R.id.search_src_text );
        searchAutoComplete.setTypeface( UiUtils.getRegularFont() );
        searchAutoComplete.setHint( StringRes.search_hint );

        menuSearchItem.setOnActionExpandListener( new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand( MenuItem item )
            {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse( MenuItem item )
            {
                // Collapsing the search only redraws the rows from the current zones list; the
                // list itself is not reloaded here.
                if ( zoneAdapter != null )
                {
                    zoneAdapter.notifyDataSetChanged();
                }

                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        if( id == android.R.id.home )
        {
            ChatUtils.hideKeyboard( getView() );
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit( String query )
    {
        // Returning false leaves submit to the SearchView's default handling; filtering happens as
        // the text changes instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange( String newText )
    {
        // Every edit reruns the search with trimmed, lowercased text, so " Asia " searches for
        // "asia".
        zones = TimeZoneUtils.searchTimeZones( newText.trim().toLowerCase() );
        if ( zoneAdapter != null )
        {
            zoneAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Dialog dialog = super.onCreateDialog( savedInstanceState );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

        return dialog;
    }

    class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder>
    {
        /**
         * The device's zone id, read once when the adapter is built, marks the local row.
         */
        String localTimeZoneId = TimeZone.getDefault().getID();

        public TimeZoneAdapter()
        {

        }

        @Override
        public TimeZoneViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            LayoutInflater layoutInflater = LayoutInflater.from( parent.getContext() ) ;
            return new TimeZoneViewHolder( layoutInflater.inflate( LayoutRes.item_timezone,parent,false ) );
        }

        @Override
        public void onBindViewHolder( TimeZoneViewHolder holder, int position )
        {
            // Each row binds the map at the same index of the current zones list.
            holder.bind( zones.get( position ) );
        }

        @Override
        public int getItemCount()
        {
            return zones.size();
        }

        class TimeZoneViewHolder extends RecyclerView.ViewHolder
        {
            private TextView nameView, gmtView;

            public TimeZoneViewHolder( View view )
            {
                super(view);

                nameView = view.findViewById( ViewIds.primary_text );
                nameView.setTypeface( UiUtils.getRegularFont() );

                gmtView = view.findViewById( ViewIds.secondary_text );
                gmtView.setTypeface( UiUtils.getRegularFont() );
            }

            public void bind( final Map<String, Object> zone )
            {
                String zoneText = ChatUtils.asText( zone.get("name" ) );
                // Ids are compared without regard to case; on a match the name is wrapped in the
                // local_timezone string.
                if ( localTimeZoneId.equalsIgnoreCase( ChatUtils.asText( zone.get( "id" ) ) ) )
                {
                    zoneText = getString( StringRes.local_timezone, zoneText );
                }
                nameView.setText( zoneText );
                gmtView.setText( ChatUtils.asText( zone.get( "gmt" ) ) );

                // Set on every bind because holders are reused, so the click always reports the
                // zone now shown in the row.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen map is passed as it is; SlotFragment reads its "gmt", "name"
                        // and "tz_name" entries.
                        zoneListener.onZoneSelected(zone);

                        ChatUtils.hideKeyboard(itemView);

                        // Goes back so the back stack entry SlotFragment added for this picker is
                        // removed.
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    /**
     * Must be set before a row can be tapped, since the click calls the listener without a null
     * check.
     */
    public void setZoneListener( ZoneListener zoneListener )
    {
        this.zoneListener = zoneListener;
    }
}
