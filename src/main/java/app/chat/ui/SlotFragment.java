/*
 * Shows a screen for choosing a booking time slot, built from a JSON slot request passed in the
 * "data" argument, and returns the choice to a SelectionListener. onCreateView finds the views,
 * and onActivityCreated parses the request, fills the slot list and shows the current time zone
 * when the request enables it. Tapping the time zone row opens TimeZoneFragment, whose
 * ZoneListener replaces the stored zone. The submit menu item reads the adapter's selection,
 * builds a hashtable with "type" and a JSON "value", and passes it with a readable title to the
 * listener set through setCallback.
 */
package app.chat.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.articles.ChatUtils;
import utils.CustomTypefaceSpan;
import app.articles.ThemeUtils;
import app.articles.TimeZoneUtils;

import app.chat.adapter.SlotAdapter;

import app.chat.listener.SelectionListener;
import app.chat.listener.ZoneListener;

import models.MessageContent;
import models.SlotGroup;

import json.JsonUtils;

import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.MenuRes;
import sdk.StringRes;
import sdk.ViewIds;

import ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class SlotFragment extends androidx.fragment.app.DialogFragment
{
    private Toolbar toolbar;
    private RelativeLayout timezoneLayout;
    TextView timezoneLabel, timezoneValue;
    private RecyclerView slotsView;

    /**
     * Zone map with "gmt", "name" and "tz_name" keys; starts as the device's zone and is replaced
     * by TimeZoneFragment's pick. Only set when the request enables time zones, so it stays null
     * otherwise.
     */
    private Map<String, Object> timezone;
    /**
     * Parsed request; the type, timezone flag and slot data are read again on submit, so it must
     * be set before the menu is used.
     */
    private MessageContent.SlotResponse slotRequest;
    private SelectionListener selectionListener;
    private SlotAdapter slotAdapter;
    /**
     * Parts of the final selection: for "timeslots" the date is today's date set on load,
     * otherwise both are split from the adapter's selection on submit.
     */
    private String date, slot;

    @Override
    public View onCreateView( final LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState )
    {
        View view = inflater.inflate( LayoutRes.fragment_slots,container,false );

        toolbar = view.findViewById( ViewIds.toolbar );
        toolbar.setElevation( UiUtils.dpToPx( 7.0F ) );

        (( AppCompatActivity) getActivity() ).setSupportActionBar( toolbar );
        ActionBar actionBar = (( AppCompatActivity) getActivity() ).getSupportActionBar();
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
            // Picks the back arrow drawable to match the theme name, compared without regard to
            // case.
            if ( "LIGHT".equalsIgnoreCase( ThemeUtils.getThemeName( toolbar.getContext() ) ) )
            {
                actionBar.setHomeAsUpIndicator( DrawableRes.ic_back_light );
            }
            else
            {
                actionBar.setHomeAsUpIndicator( DrawableRes.ic_back_dark);
            }
        }
        timezoneLayout = view.findViewById( ViewIds.timezone_layout );

        timezoneLabel = view.findViewById( ViewIds.primary_text );
        timezoneLabel.setTypeface( UiUtils.getRegularFont() );

        timezoneValue = view.findViewById( ViewIds.value_text );
        timezoneValue.setTypeface( UiUtils.getRegularFont() );

        slotsView = view.findViewById( ViewIds.slots_list );

        // Needed so onCreateOptionsMenu is called and the submit item appears.
        setHasOptionsMenu( true );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // Without arguments nothing is parsed, so slotRequest and slotAdapter stay null and the
        // list stays empty.
        Bundle bundle = getArguments();
        if ( bundle != null )
        {
            // The "data" string is parsed into a Hashtable, which MessageContent wraps to expose
            // the slot request.
            Hashtable hashtable = (Hashtable) JsonUtils.parse( bundle.getString( "data" ) );
            MessageContent messageContent = new MessageContent( hashtable );
            slotRequest = messageContent.getSlotResponse();

            String title = slotRequest.getTitle();
            // A missing title falls back to the default title string.
            if ( title == null )
            {
                toolbar.setTitle( StringRes.slot_default_title );
            }
            else
            {
                toolbar.setTitle( title );
            }

            ( (TextView) toolbar.getChildAt(0) ).setTypeface( UiUtils.getRegularFont() ) ;

            ArrayList<SlotGroup> list = new ArrayList<>();
            // A "timeslots" request holds one list of times for today, so it becomes a single
            // group keyed by today's date, for example "07/03/2024". Any other type holds a map of
            // date keys to time lists, and each key becomes its own group in the map's key order.
            if ( slotRequest.getType().equalsIgnoreCase( "timeslots" ) )
            {
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                list.add( new SlotGroup( date,  slotRequest.getTimeSlots() ) );
            }
            else
            {
                for ( Object dateKey : slotRequest.getDateTimeSlots().keySet() )
                {
                    list.add( new SlotGroup( String.valueOf( dateKey ), (ArrayList) slotRequest.getDateTimeSlots().get( dateKey ) ) );
                }
            }

            slotAdapter = new SlotAdapter( list );
            slotsView.setLayoutManager( new LinearLayoutManager( getContext() ) );
            slotsView.setAdapter( slotAdapter );

            if ( slotRequest.isTimezoneEnabled() )
            {
                timezoneLayout.setVisibility( View.VISIBLE );
                timezoneLabel.setText( (StringRes.timezone) );
                timezone = TimeZoneUtils.getCurrentZone();

                // Label is the offset and the name joined by a space, from the zone's "gmt" and
                // "name" entries.
                String zoneText = ChatUtils.asText( timezone.get( "gmt" ) ) + " " + ChatUtils.asText( timezone.get( "name" ) );
                timezoneValue.setText( zoneText );
                // Tapping the row opens the zone picker on top of the content view; the listener
                // updates both the stored zone and the label, so a later submit sends the new
                // offset.
                timezoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        TimeZoneFragment timeZoneFragment = new TimeZoneFragment();
                        timeZoneFragment.setZoneListener(new ZoneListener() {
                            @Override
                            public void onZoneSelected( Map<String, Object> zone )
                            {
                                timezone = zone;

                                String zoneText = ChatUtils.asText( timezone.get( "gmt" ) ) + " " + ChatUtils.asText( timezone.get( "name" ) );
                                timezoneValue.setText( zoneText );
                            }
                        });
                        // Added to the back stack so the picker's onBackPressed call removes it
                        // and returns here.
                        fragmentManager.beginTransaction().add( android.R.id.content, timeZoneFragment ).addToBackStack(null).commit();
                    }
                } );
            }
            else
            {
                timezoneLayout.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Dialog dialog = super.onCreateDialog( savedInstanceState );
        // Removes the dialog's own title bar, since the toolbar shows the title.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

        return dialog;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater  )
    {
        // Clears items put there by the activity so only the slot menu's items show.
        menu.clear();
        getActivity().getMenuInflater().inflate( MenuRes.menu_slots,menu );

        Typeface typeface = UiUtils.getRegularFont();
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan( typeface );

        if ( getContext() != null )
        {
            // The first item is expected to be submit; its title gets the regular font through a
            // span over the whole string.
            SpannableString spannableString = new SpannableString( getContext().getString( StringRes.submit ) );
            spannableString.setSpan( typefaceSpan,0,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            menu.getItem( 0 ).setTitle( spannableString );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();

        if( itemId == ViewIds.action_submit )
        {
            // Submits when a date and slot are already known or the adapter holds a non-empty
            // selection; otherwise the click goes to the superclass.
            if ( date != null && slot != null || (slotAdapter != null && slotAdapter.getSelectedSlot().length() > 0) )
            {
                Hashtable hashtable = new Hashtable();
                hashtable.put( "type", slotRequest.getType() );

                Hashtable data = new Hashtable();
                if ( slotRequest.isTimezoneEnabled() )
                {
                    // Only the zone's "gmt" offset is sent, under "tz".
                    data.put( "tz",  ChatUtils.asText( timezone.get( "gmt" ) ) );
                }

                // The adapter's selection is "date slot"
                if ( slotAdapter != null && slotAdapter.getSelectedSlot().length() > 0 )
                {
                    // The selection must contain a space. arr[0] is the date and arr[1] the whole
                    // slot after it, so "12/05 9:00 AM" gives "12/05" and "9:00 AM".
                    String[] arr = slotAdapter.getSelectedSlot().split( " ", 2 );
                    // For "timeslots" the date stays today's date from onActivityCreated and only
                    // the time part is taken.
                    if ( slotRequest.getType().equalsIgnoreCase( "timeslots" ) )
                    {
                        slot = arr[1];
                    }
                    else
                    {
                        date = arr[0];
                        slot = arr[1];
                    }
                }

                String displayTitle = null;

                // For "timeslots" only the time is sent and shown, for example slot "9:00 am"
                // gives title "9:00 AM". Otherwise the date is joined in front: date "12/05" and
                // slot "9:00 am" send "12/05 9:00 am" and show "12/05 9:00 AM". Only the slot part
                // is uppercased.
                if ( slotRequest.getType().equalsIgnoreCase( "timeslots" ) )
                {
                    data.put( "slot", slot );
                    displayTitle = "" + slot.toUpperCase();
                }
                else
                {
                    data.put( "slot", date + " " + slot );
                    displayTitle = "" + date + " " + slot.toUpperCase();
                }

                // The inner table is sent as a JSON string, not as a nested table.
                hashtable.put( "value", JsonUtils.toJson( data ) );

                if ( slotRequest.isTimezoneEnabled() )
                {
                    // The title shows the zone's "tz_name", while the data carries its "gmt"
                    // offset.
                    displayTitle += ", " + ChatUtils.asText( timezone.get( "tz_name" ) );
                }

                // selectionListener must have been set through setCallback before submit, since it
                // is called without a null check.
                selectionListener.onSelected( displayTitle, hashtable );

                // Closes this screen once the choice has been delivered.
                getActivity().onBackPressed();

                return true;
            }
        }
        else if ( itemId == android.R.id.home )
        {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Must be called before the user can submit.
     */
    public void setCallback(  SelectionListener selectionListener )
    {
        this.selectionListener = selectionListener;
    }
}
