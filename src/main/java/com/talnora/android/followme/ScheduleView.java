/*
 * Renders one day of schedule entries (or, in list mode, one row per entry sorted by title) as a
 * vertically scrollable custom View, and turns taps on those entries into detail screens or
 * meeting requests. Each onDraw paints the whole content height into an offscreen bitmap through
 * innerDraw, then blits it shifted up by scrollOffset. innerDraw rebuilds scheduleEntries from the
 * data source, gives each entry a rectangle, passes the list through ScheduleLayout, and hands
 * each entry to a draw method picked by its type. The touch handlers read that same list and
 * rectangles, so taps match what was last drawn, and maxScroll is only updated during drawing.
 * Theme colours are read once, when the view is constructed.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.events.EventDetailFragment;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Also acts as its own GestureDetector listener: touches go to the detector, and scrolling and
 * tapping come back through the callbacks below.
 */
public class ScheduleView extends View implements GestureDetector.OnGestureListener {
	/**
	 * Unscaled height of one hour; multiplied by getScale() to get pixels.
	 */
	public static final float HOUR_RENDER_HEIGHT = 44;
	/**
	 * Unscaled width of the left time-label column; entries start to the right of it in time mode.
	 */
	public static final int TIMEBAR_WIDTH = 50;
	/**
	 * Compared with an item's color field to pick the schedule colour set over the user colour
	 * set.
	 */
	public static final int SCHEDULE_ITEM_COLOR = 0xC06021;
	public static final int USER_ITEM_COLOR = 0x20C1;
	/**
	 * Unscaled gap between crosshatch lines, converted to pixels through Graphics.dpToPx.
	 */
	private static final int CROSSHATCH_SPACING = 10;
	private static final int CROSSHATCH_SLOPE = 1;
	
	/**
	 * Required for drawing: innerDraw draws nothing while this or its current date is null.
	 */
	ScheduleDataSource dataSource;
	ScrollPositionListener scrollPositionListener;
	private Activity activity;
	Typeface ssBold;
	/**
	 * Rebuilt on each draw and read by the touch handlers, so hit testing uses the rectangles from
	 * the most recent draw; null until the first draw.
	 */
	private List<ScheduleEntry> scheduleEntries;
	private GestureDetector gestureDetector;
	/**
	 * Set from the theme, or -1 until the first draw replaces it with a scaled default.
	 */
	float itemBorderRadius;
	float itemBorderSize;
	int currentTimeIndicatorColor;
	int pastBackgroundColor;
	int gridDarkColor;
	
	int gridLightColor;
	/**
	 * Alpha (0 to 255) of the default background colours, so the fills show the grid through them.
	 */
	int eventOpacity = 102;
	/**
	 * Fraction of full alpha given to entries that have already ended; replaced from configuration
	 * in setupThemeValues.
	 */
	float pastOpacity = 1.0f;
	int meetingBgColor;
	int meetingFgColor;
	int meetingBorderColor;
	int scheduleBgColor;
	
	int scheduleFgColor;
	int scheduleBorderColor;
	int userItemBgColor;
	int userItemFgColor;
	int userItemBorderColor;
	int friendItemBgColor;
	
	int friendItemFgColor;
	int friendItemBorderColor;
	int meetingSlotBgColor;
	int meetingSlotFgColor;
	int meetingSlotBorderColor;
	
	MessageCenterNav messageCenterNav;
	TimedFragment currentFragment;
	public String exhibitorServerId;
	public String attendeeId;
	public String language;
	Map<String, ThemeVariable> themeVariables;
	
	/**
	 * Pixel height of an hour before density scaling; a configured "myScheduleHourHeight" value,
	 * with HOUR_RENDER_HEIGHT passed as the default.
	 */
	public static float getHourRenderHeight(Context context) {
		return SyncEngine.positiveFloatNamed(context, "myScheduleHourHeight", ScheduleView.HOUR_RENDER_HEIGHT);
	}
	
	/**
	 * Stored and passed on to every schedule listener when a meeting slot is tapped.
	 */
	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}
	
	/**
	 * Content pixels scrolled past the top of the view; always kept between minScroll and
	 * maxScroll by clampScroll.
	 */
	float scrollOffset = 0;
	/**
	 * Starting limit before any draw; innerDraw recomputes it from the entries and the view
	 * height.
	 */
	float maxScroll = HOUR_RENDER_HEIGHT * 24;
	float minScroll = 0;

	int viewWidth = 0;
	int viewHeight = 0;
	
	/**
	 * Density factor, densityDpi / 160, cached on first use by getScale; null until then.
	 */
	private Float scale = null;
	private Context ctx;
	
	/**
	 * Records the view size; the drawing code uses getMeasuredWidth and getHeight directly, so
	 * these fields serve only as a record.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		viewWidth = w;
		viewHeight = h;
		
	}
	
	public float getScrollOffset() {
			return scrollOffset;
	}
	
	/**
	 * The offset is clamped against the maxScroll computed by the latest draw, so a call before
	 * the first draw is limited to the starting value.
	 */
	public void scrollTo(int offset) {
		scrollOffset = offset;
		clampScroll();
		this.invalidate();
	}
	
	/**
	 * ctx must be set before setupThemeValues, because the colour lookups read the show record and
	 * theme variables through it.
	 */
	public ScheduleView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.ctx = context;
		setupThemeValues();
		initView(context);
	}
	
	/**
	 * Also looks up the language and creates the bold typeface, and like the other constructor
	 * sets ctx before setupThemeValues.
	 */
	public ScheduleView(Context context) {
		super(context);
		initView(context);
		this.ctx = context;
		this.language = SyncEngine.getLanguage(context);
		ssBold = Typeface.create("SANS_SERIF",Typeface.BOLD);
		setupThemeValues();
	}
	
	public void setDataSource(ScheduleDataSource dataSource){
		this.dataSource = dataSource;
	}
	
	/**
	 * Reads an integer colour from the show record's "features" object and makes it opaque; for
	 * example, 0xCB2E29 minus 0x1000000 wraps in int arithmetic to 0xFFCB2E29, full alpha with the
	 * same RGB.
	 */
	private int getShowColor(String name, int defaultColor) {
		JSONObject features = SyncEngine.getShowRecord(ctx).optJSONObject("features");
		if (features != null && features.has(name)) {
			// The hex-string round trip gives back the same value for any non-negative int.
			String hexString = Integer.toHexString(features.optInt(name));
			int result = Integer.parseInt(hexString, 16);
			return result - 0x1000000;
		} else {
			return defaultColor;
		}
	}
	
	/**
	 * Fills every colour and border field from theme variables, falling back to the built-in
	 * defaults; it runs once per construction, so later theme changes need a new view.
	 */
	private void setupThemeValues() {
		themeVariables = SyncEngine.getThemeVariables(ctx);
		
		pastBackgroundColor			= Color.parseColor("#F0F0F0");
		// Only this colour comes from the show's feature record; the others below come from theme
		// variables.
		currentTimeIndicatorColor	= getShowColor("scheduleTimeIndicatorColor", Color.parseColor("#CB2E29"));
		gridDarkColor				= Color.parseColor("#E0E0E0");
		gridLightColor				= Color.parseColor("#E9E9E9");
		
		// Exhibitor Attendee Colors
		meetingBgColor				= setupColor("ms-meeting-item-bg", Color.argb(eventOpacity, 0x2E, 0, 0x2E));
		// Foreground and border default to full alpha while backgrounds use eventOpacity, so text
		// and outlines stay solid over translucent fills.
		meetingFgColor				= setupColor("ms-meeting-item-fg", Color.argb(255, 0x2E, 0x14, 0x2E));
		meetingBorderColor			= setupColor("ms-meeting-item-border-color", Color.argb(255, 0x2E, 0x14, 0x2E));
		// Read here so applyOpacity can dim items that have already ended, e.g. 0.5 gives alpha
		// 127.
		pastOpacity					= SyncEngine.positiveFloatNamed(ctx, "PastScheduleItemOpacity", 0.5f);
		
		scheduleBgColor				= setupColor("ms-schedule-item-bg", Color.argb(eventOpacity, 0xC0, 0x60, 0x21));
		scheduleFgColor				= setupColor("ms-schedule-item-fg", Color.argb(255, 0xC0, 0x60, 0x21));
		scheduleBorderColor			= setupColor("ms-schedule-item-border-color", Color.argb(255, 0xC0, 0x60, 0x21));
		
		userItemBgColor			= setupColor("ms-user-item-bg", Color.argb(eventOpacity, 0x00, 0x20, 0xC1));
		userItemFgColor			= setupColor("ms-user-item-fg", Color.argb(255, 0x00, 0x20, 0xC1));
		userItemBorderColor			= setupColor("ms-user-item-border-color", Color.argb(255, 0x00, 0x20, 0xC1));
		
		friendItemBgColor			= setupColor("ms-friend-item-bg", Color.argb(eventOpacity, 0xAF, 0x14, 0x14));
		friendItemFgColor			= setupColor("ms-friend-item-fg", Color.argb(255, 0xAF, 0x14, 0x14));
		friendItemBorderColor		= setupColor("ms-friend-item-border-color", Color.argb(255, 0xAF, 0x14, 0x14));
		
		meetingSlotBgColor			= setupColor("ms-meeting-slot-item-bg", Color.argb(eventOpacity, 0x16, 0x48, 0x16));
		meetingSlotFgColor			= setupColor("ms-meeting-slot-item-fg", Color.argb(255, 0x16, 0x48, 0x16));
		meetingSlotBorderColor		= setupColor("ms-meeting-slot-item-border-color", Color.argb(255, 0x16, 0x48, 0x16));
		
		ThemeVariable radius = themeVariables.get("ms-item-border-radius");
		if (radius != null) {
			// The theme value is a numeric string; a value that isn't numeric makes Float.valueOf
			// throw out of the constructor.
			itemBorderRadius = Float.valueOf(radius.value);
		} else {
			// -1 marks "unset"; innerDraw swaps it for a scaled default on the first draw.
			itemBorderRadius = -1;
		}
		
		ThemeVariable thickness = themeVariables.get("ms-item-border-thickness");
		if (thickness != null) {
			itemBorderSize = Float.valueOf(thickness.value);
		} else {
			itemBorderSize = 2;
		}
	}
	
	/**
	 * A theme variable, when present, must be in a format Color.parseColor accepts, or parseColor
	 * throws; absent variables yield the default.
	 */
	private int setupColor(String name, int defaultColor) {
		int retColor = defaultColor;
		ThemeVariable variable = themeVariables.get(name);
		if (variable != null) {
			retColor = Color.parseColor(variable.value);
		}
		
		return retColor;
	}
	
	/**
	 * Called by both constructors; creates the gesture detector and the layout helper used by
	 * generateScheduleLayout.
	 */
	private void initView(Context context) {
		this.gestureDetector = new GestureDetector(context,this);
      // With long press off, a held finger still ends in onSingleTapUp or onScroll rather than
      // onLongPress.
      gestureDetector.setIsLongpressEnabled(false);
      scheduleLayout = new ScheduleLayout(context);
      // On Honeycomb and later, clears any hardware or software layer on the view.
      if (Device.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB))
      	this.setLayerType(View.LAYER_TYPE_NONE, null);
	}
	
	/**
	 * Each frame allocates a bitmap as tall as the full content (24 hours, or the list rows),
	 * draws everything into it, then copies it up by scrollOffset so only the visible band shows.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		
		// The bitmap is full content height rather than view height, so entries use content
		// coordinates and scrolling only moves the copy; e.g. scale 2 gives 2 * 44 * 24 = 2112
		// pixels tall.
		Bitmap b = Bitmap.createBitmap(getWidth(), this.measureHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		innerDraw(c);
		canvas.drawBitmap(b, 0, -scrollOffset, null);
		// The bitmap is freed straight after the copy, since a new one is made every frame.
		b.recycle();
	}
	
	// This draws the canvas that will be scrolled.
	private void innerDraw(Canvas canvas) {
		// Without a data source or a current date there is nothing to place entries against, so
		// the frame stays blank and scroll limits are not recomputed.
		if (this.dataSource == null) return;
		if (this.dataSource.getCurrentDate() == null) return;
		
		// Reset first so that, if anything below throws, the touch handlers see an empty list
		// rather than the previous frame's.
		scheduleEntries = new ArrayList<ScheduleEntry>();
		StringBuilder eventDesc = new StringBuilder();
		
		try {
			// Paints and sizes are rebuilt every frame, so a density, hour-height or 24-hour
			// setting change shows up on the next draw.
			DrawingSettings drawing = this.getDrawingSettings(canvas);
			
			// Fall back to a scaled default radius when the theme doesn't set one.
			if (itemBorderRadius == -1) {
				// Stored back into the field, so this runs only on the first draw; with scale 2
				// the radius becomes 20 pixels.
				itemBorderRadius = 1.0f * 10 * drawing.scale;
			}
			// Draw the grid lines.
			if (this.dataSource.listingType != 1) this.drawGrid(canvas, drawing);
		
			// In list mode there is no time axis, so the grid is skipped above and rows are
			// ordered by title below.
			scheduleEntries = this.dataSource.getCurrentEntries();
			
			// In list mode, sort entries by title.
			if (this.dataSource.listingType == 1) {
				// Sorted before rectangles are made because createRect uses each entry's list
				// index as its row in list mode.
				Collections.sort(scheduleEntries, new Comparator<ScheduleEntry>() {
	
					@Override
					public int compare(ScheduleEntry lhs, ScheduleEntry rhs) {
						return HumanComparer.compareStringTo(lhs.scheduleItem.title, rhs.scheduleItem.title);
					}
					
				});
			}
			
			// Create the rectangles for each entry and store by entry
			for (ScheduleEntry entry : scheduleEntries) {
				// Entries with an item get their rectangle from createRect, which handles both
				// modes; meeting blocks are always placed on the time axis.
				if (entry.scheduleItem != null) {
					
					// indexOf searches the list, so the row index is that of the first equal
					// entry.
					entry.rect = this.createRect(entry.scheduleItem, drawing, scheduleEntries.indexOf(entry));
				} else if (entry.meetingBlock != null) {
					// scheduleTime is in seconds while getTime is milliseconds, hence the /
					// 1000.0; the difference in seconds / 3600 gives hours from the current date.
					double top = (entry.scheduleTime - (this.dataSource.getCurrentDate().getTime() / 1000.0)) / 3600;
					
					// Meeting block durations are in seconds here, unlike item durations, which
					// createRect treats as minutes.
					double height = entry.scheduleDuration / 3600.0;
					// Blocks shorter than 15 minutes are drawn as 15 minutes so they stay
					// tappable; e.g. 600 s is 0.167 h, raised to 0.25 h.
					height = (height < 0.25) ? 0.25 : height;
					entry.rect = new RectF(drawing.timebarScaledWidth, (float)(top * drawing.hourScaledHeight), (float)getMeasuredWidth(), (float)((top + height) * drawing.hourScaledHeight));
				}
			}
			// Runs after every rectangle exists, since ScheduleLayout receives the whole list with
			// its rectangles, and its result replaces scheduleEntries for drawing and hit testing.
			this.generateScheduleLayout(drawing);
			
			// Type 3, 4 and 5 items have their own draw methods; any other item type, meeting
			// blocks aside, uses the user-entry drawing.
			for (ScheduleEntry entry : scheduleEntries) {
				if (entry.scheduleItem != null) {
					if (entry.scheduleItem.type == 3)
						this.drawFriendSchedule(entry, eventDesc, canvas, drawing); 
					else if (entry.scheduleItem.type == 4)
						this.drawMeeting(entry, eventDesc, canvas, drawing);
					else if (entry.scheduleItem.type == 5)
						this.drawArbitraryMeeting(entry, eventDesc, canvas, drawing);
					else
						this.drawUserScheduleEntry(entry, eventDesc, canvas, drawing);
				} else if (entry.meetingBlock != null)  {
					this.drawMeetingSlot(entry, canvas, drawing);
				}
			}
			// Drawn last so the current-time line sits on top of the entries.
			this.drawTimeIndicator(canvas, drawing);
			
			// In list mode the limit is the row span: e.g. 20 entries at hourScaledHeight 88 give
			// 20 * 1.25 * 88 = 2200 pixels.
			if (this.dataSource.listingType == 1) maxScroll = scheduleEntries.size() * 1.25f * drawing.hourScaledHeight;
			else maxScroll = drawing.hourScaledHeight * 24;
			// Subtracting the view height lets the last content pixel reach the bottom edge; e.g.
			// 2112 - 1000 = 1112, and content shorter than the view gives 0, so no scrolling.
			maxScroll -= getHeight();
			if (maxScroll < 0) maxScroll = 0;
		} catch (Exception e) {
			System.out.println("BAHAHAH");
			e.printStackTrace();
		}
		
		// Meeting slots add no text, so a day with only slots still reads as "No Events
		// Scheduled".
		if (eventDesc.length() > 0) this.setContentDescription(eventDesc);
		else this.setContentDescription(SyncEngine.localizeString(ctx, "No Events Scheduled"));
		// Clamped here because maxScroll may have just shrunk below the current offset.
		clampScroll();
		canvas.translate(0, scrollOffset);
	}
	
	// get a data structure of all the settings for rendering the schedule.
	protected DrawingSettings getDrawingSettings(Canvas canvas) {
		// White base paint; each draw method later sets its own text colour on the shared
		// TextPaint.
		Paint p = new Paint();
		p.setARGB(255, 255, 255, 255);
		DrawingSettings retVal = new DrawingSettings();
		retVal.screenWidth = canvas.getWidth();
		// All sizes below come from this one factor, which combines screen density with the
		// configured hour height.
		retVal.scale = getScale();
		
		retVal.scaledTextSize = 16 * retVal.scale;
		retVal.hourScaledHeight = HOUR_RENDER_HEIGHT * retVal.scale;
		retVal.timebarScaledWidth = TIMEBAR_WIDTH * retVal.scale;
		retVal.text = new TextPaint(p);
		retVal.text.setAntiAlias(true);
		retVal.text.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
		retVal.text.setTextSize(retVal.scaledTextSize);
		
		retVal.eventBackground = new Paint();
		retVal.eventBackground.setAntiAlias(true);
		
		retVal.eventBorder = new Paint();
		retVal.eventBorder.setStyle(Paint.Style.STROKE);
		retVal.eventBorder.setStrokeWidth(itemBorderSize);
		retVal.eventBorder.setAntiAlias(true);
		
		// One drawable per frame, shared by every type 2 entry; applyOpacity changes its alpha and
		// drawUserScheduleEntry its colour filter and bounds.
		retVal.abstractAdornment = this.getResources().getDrawable(R.drawable.icon_document_ios);
		
		// Follows the device's 24-hour setting, with the patterns themselves localizable.
		if (DateFormat.is24HourFormat(ctx)) {
			retVal.timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString24", "HH:mm"));
		} else {
			retVal.timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString", "h:mm a"));
		}
		
		// Formats times in the show's time zone, which can differ from the device zone used by
		// Calendar.getInstance in the draw methods.
		retVal.timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
		return retVal;
	}
	
	/**
	 * Paints the past shading, the time-bar edge, hour and half-hour lines and hour labels; the
	 * labels come from stepping a calendar hour by hour from midnight of the current date in the
	 * show's time zone.
	 */
	protected void drawGrid(Canvas canvas, DrawingSettings drawing) {
		Paint darkPaint = new Paint();
		darkPaint.setTypeface( Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD_ITALIC));
		darkPaint.setTextSize(drawing.scale*11);
		darkPaint.setColor(gridDarkColor);
		Paint lightPaint = new Paint();
		lightPaint.setColor(gridLightColor);
		
		// color in the past.
		Paint pastPaint = new Paint();
		pastPaint.setColor(pastBackgroundColor);
		pastPaint.setStyle(Paint.Style.FILL);
		
		TimeZone tz = FMDatabase.getTimeZone(getContext());
		GregorianCalendar gc = new GregorianCalendar(tz);
		gc.setTime(this.dataSource.getCurrentDate());
		// Set to midnight so the first label is the day's first hour and the calendar can be
		// compared by day with now.
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		
		GregorianCalendar gcNow = new GregorianCalendar(tz);
		gcNow.setTime(new Date());
		// Only today is shaded up to the current time; a past day is shaded whole, and a future
		// day not at all.
		if (gc.get(Calendar.YEAR) == gcNow.get(Calendar.YEAR) && gc.get(Calendar.DAY_OF_YEAR) == gcNow.get(Calendar.DAY_OF_YEAR)) {
			
			int dstOffset = 0;
			// Corrects the position by one hour when the day started on the other side of a
			// daylight-saving change from now; e.g. midnight outside DST and now 14:30 in DST
			// gives 14 + 1 hours plus 30 minutes, so 15.5 * 88 = 1364 pixels at hourScaledHeight
			// 88.
			if (tz.inDaylightTime(gcNow.getTime()) && !tz.inDaylightTime(gc.getTime())) {
				dstOffset = -1;
			} else if (!tz.inDaylightTime(gcNow.getTime()) && tz.inDaylightTime(gc.getTime())) {
				dstOffset = 1;
			}
			float pastHeight = drawing.hourScaledHeight * (gcNow.get(Calendar.HOUR_OF_DAY) + dstOffset);
			pastHeight += (drawing.hourScaledHeight / 60) * gcNow.get(Calendar.MINUTE);
			canvas.drawRect(drawing.timebarScaledWidth, 0, getMeasuredWidth(), pastHeight, pastPaint);
		} else if (gc.before(gcNow)) {
		    // The whole content height is shaded, not just the view.
		    canvas.drawRect(drawing.timebarScaledWidth, 0, getMeasuredWidth(), this.measureHeight(), pastPaint);
		}
		
		// vertical line down right side of timebar.
		canvas.drawLine(drawing.timebarScaledWidth, 0, drawing.timebarScaledWidth, this.measureHeight(), darkPaint);
		// Short label patterns, hour only, separate from the drawing settings' full time
		// formatter.
		SimpleDateFormat dateFormat = null;
		if (DateFormat.is24HourFormat(this.getContext())) {
			dateFormat = new SimpleDateFormat("HH");
		} else {
			dateFormat = new SimpleDateFormat("h a");
		}
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this.getContext()));
		
		// Exactly 24 rows are drawn, even in list mode, where this method is not called.
		for (int index = 0; index < 24; index++) {
			// hour lines
			canvas.drawLine(drawing.timebarScaledWidth, index * drawing.hourScaledHeight, getMeasuredWidth(), index * drawing.hourScaledHeight, darkPaint);
			
			// half-hour lines
			canvas.drawLine(drawing.timebarScaledWidth, (index * drawing.hourScaledHeight) + (drawing.hourScaledHeight / 2), getMeasuredWidth(), (index * drawing.hourScaledHeight) + (drawing.hourScaledHeight / 2), lightPaint);
			
			// then the time.
			String s = dateFormat.format(gc.getTime());
			// Half of the spare width becomes the left inset, centring the label in the time bar;
			// e.g. width 100 and text 40 give x 30, so the label spans 30 to 70.
			float x = drawing.timebarScaledWidth - darkPaint.measureText(s);
			
			// Adding the text size puts the baseline one text height below the hour line, so the
			// label sits just under it.
			canvas.drawText(s, x / 2, index * drawing.hourScaledHeight + darkPaint.getTextSize(), darkPaint);
			// Adding to the calendar, rather than assuming even hours, keeps labels correct across
			// a daylight-saving change.
			gc.add(Calendar.HOUR_OF_DAY, 1);
		}
	}
	
	/**
	 * Draws a horizontal line with a dot on the time-bar edge at the current time, only when the
	 * current date is today in the show's time zone, using the same daylight-saving correction as
	 * drawGrid.
	 */
	protected void drawTimeIndicator(Canvas canvas, DrawingSettings drawing) {
		TimeZone tz = FMDatabase.getTimeZone(getContext());
		GregorianCalendar gc = new GregorianCalendar(tz);
		gc.setTime(this.dataSource.getCurrentDate());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		
		GregorianCalendar gcNow = new GregorianCalendar(tz);
		gcNow.setTime(new Date());
		if (gc.get(Calendar.YEAR) == gcNow.get(Calendar.YEAR) && gc.get(Calendar.DAY_OF_YEAR) == gcNow.get(Calendar.DAY_OF_YEAR)) {
			Paint timeLine = new Paint();
			timeLine.setColor(this.currentTimeIndicatorColor);
			timeLine.setStyle(Paint.Style.STROKE);
			timeLine.setAntiAlias(true);
			
			int dstOffset = 0;
			if (tz.inDaylightTime(gcNow.getTime()) && !tz.inDaylightTime(gc.getTime())) {
				dstOffset = -1;
			} else if (!tz.inDaylightTime(gcNow.getTime()) && tz.inDaylightTime(gc.getTime())) {
				dstOffset = 1;
			}
			
			float pos = drawing.hourScaledHeight * (gcNow.get(Calendar.HOUR_OF_DAY) + dstOffset);
			pos += (drawing.hourScaledHeight / 60) * gcNow.get(Calendar.MINUTE);
			
			float lineEndX = getMeasuredWidth() ;
			
			
			canvas.drawLine(drawing.timebarScaledWidth, pos, lineEndX, pos, timeLine);
			timeLine.setStyle(Paint.Style.FILL);
			// The dot radius is 6 pixels, not multiplied by the scale.
			canvas.drawCircle(drawing.timebarScaledWidth, ((int)pos+1), 6, timeLine);
			
			
		}
	}
	
	/**
	 * Places an item in content pixels: time mode puts it at its offset from the current date in
	 * hours, list mode at row index * 1.25 with a one-hour-tall row spanning the full width.
	 */
	protected RectF createRect(ScheduleItem item, DrawingSettings settings, Integer index) {
		double top;
		double height;
		double left;
		if (this.dataSource.listingType == 1) {
			top = index * 1.25;
			height = 1;
			left = 0;
		} else {
			// item.date is in seconds; e.g. 34200 s after the current date gives top 9.5 h, which
			// is 836 pixels at hourScaledHeight 88.
			top = (item.date - (this.dataSource.getCurrentDate().getTime() / 1000.0)) / 3600.0;
			// Item durations are minutes; a 10-minute item is 0.167 h and is raised to the 0.25 h
			// minimum, so the rectangle runs from 836 to 858 pixels.
			height = item.duration / 60.0;
			height = (height < 0.25) ? 0.25 : height;
			left = settings.timebarScaledWidth;
		}
		
		return new RectF((float)left, (float)(top * settings.hourScaledHeight), (float)getMeasuredWidth(), (float)((top + height) * settings.hourScaledHeight));
	}
	
	/**
	 * Created once in initView and reused every frame.
	 */
	private ScheduleLayout scheduleLayout;
	/**
	 * Skipped for an empty list, keeping the empty list from innerDraw.
	 */
	protected void generateScheduleLayout(DrawingSettings settings) {
		if (this.scheduleEntries.size() > 0) {
			this.scheduleEntries = this.scheduleLayout.generateLayout(this.scheduleEntries, settings, this.dataSource.getCurrentDate(), this.dataSource.listingType);
		}
	}
	
	/**
	 * Draws a user or schedule item: picks colours from a stored meeting status or the item's own
	 * colour, fills and outlines a rounded rectangle, then draws an optional icon, a title trimmed
	 * to fit and a location, clipped to the rectangle, and appends the spoken description.
	 */
	protected void drawUserScheduleEntry(ScheduleEntry entry, StringBuilder eventDesc, Canvas canvas, DrawingSettings settings) {
		
		try {
		 
			String scheduleServerId = entry.scheduleItem.serverId;
			// A row in the meetings table for this server id means the item is a meeting request,
			// coloured by its status; any failure here, including a null status, falls to the
			// catch block's default colours.
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT status FROM meetings WHERE serverId = ?", new String[] {scheduleServerId});
			if (c.moveToFirst()) {
				String status = c.getString(0);	
				c.close();
				if (status.equals("accepted")) {	
					settings.eventBackground.setColor( this.meetingBgColor);
					settings.eventBorder.setColor( this.meetingBorderColor);
					settings.text.setColor( this.meetingFgColor);
				} else {
					// Any status other than "accepted" uses a fixed dark red in place of theme
					// colours.
					settings.eventBackground.setARGB(eventOpacity, 0x96, 0, 0);
					settings.eventBorder.setARGB(255, 0x96, 0, 0);
					settings.text.setARGB(255, 0x96, 0, 0);
				}
			} else {
				c.close();
				//normal values
				if(entry.scheduleItem.color==SCHEDULE_ITEM_COLOR){

					settings.eventBackground.setColor( this.scheduleBgColor);
					settings.eventBorder.setColor(this.scheduleBorderColor);
					settings.text.setColor(this.scheduleFgColor);

				}else{
					settings.eventBackground.setColor( this.userItemBgColor);
					settings.eventBorder.setColor( this.userItemBorderColor);
					settings.text.setColor( this.userItemFgColor);
				}
			}
			
		} catch (Exception e) {
			//normal values
			if(entry.scheduleItem.color==SCHEDULE_ITEM_COLOR){

				settings.eventBackground.setColor( this.scheduleBgColor);
				settings.eventBorder.setColor(this.scheduleBorderColor);
				settings.text.setColor(this.scheduleFgColor);

			}else{
				settings.eventBackground.setColor( this.userItemBgColor);
				settings.eventBorder.setColor( this.userItemBorderColor);
				settings.text.setColor( this.userItemFgColor);
			}
			
		}
		
		// Colours are set before this call because setColor also resets alpha, so each entry
		// starts at its own colour's alpha before dimming.
		applyOpacity(settings, entry);
		RectF itemRect = entry.rect;
		canvas.drawRoundRect(itemRect, itemBorderRadius, itemBorderRadius, settings.eventBackground);
		canvas.drawRoundRect(itemRect, itemBorderRadius, itemBorderRadius, settings.eventBorder);
		
		// The save before clipping is undone by restore below, which removes both the clip and the
		// translations made for the text.
		canvas.save();
		
		canvas.clipRect(itemRect);
		
		// icon size
		float iconScaledSize = 14 * settings.scale;
		float scaledTextSize = settings.scaledTextSize;
		float textOffsetX = 0;
		// Entries shorter than half an hour get half-size text so the title still fits.
		if (itemRect.height() < settings.hourScaledHeight * 0.5) {
			scaledTextSize /= 2;
		}
		settings.text.setTextSize(scaledTextSize);
		
		// Type 2 items get a 14-unit document icon at the top left, tinted with the user
		// foreground colour, and the title is shifted right by the icon width.
		if (entry.scheduleItem.type == 2) {
			// Uses the density factor alone, without the hour-height factor that settings.scale
			// includes.
			float topOffset = ((itemRect.height() < 18) ? 3 : 5) * this.scale;
			Rect iconRect = new Rect((int)(itemRect.left + textOffsetX), (int)(itemRect.top + topOffset), (int)(itemRect.left + textOffsetX + iconScaledSize), (int)(itemRect.top + topOffset + iconScaledSize));
			textOffsetX += iconScaledSize;
			settings.abstractAdornment.setBounds(iconRect);
			settings.abstractAdornment.setColorFilter(this.userItemFgColor, PorterDuff.Mode.SRC_IN);
			
			settings.abstractAdornment.draw(canvas);
		}
		
		try {
			String title = entry.scheduleItem.title;
			String locationString = ((entry.scheduleItem.location != null) ? entry.scheduleItem.location : "");
			// Long locations are cut to 18 characters plus "..", so no more than 20 characters
			// reach the layout.
			if (locationString.length() > 20) locationString = locationString.substring(0, 18) + "..";
			int scaledMargin = (int)(4 * settings.scale);
			if (itemRect.height() < settings.hourScaledHeight * 0.5) {
				scaledMargin = (int)(scaledMargin * 0.5);
			}
			
			SpannableStringBuilder content = new SpannableStringBuilder(title);
			// A DynamicLayout reflows whenever content changes, so the trimming loops below can
			// re-read its height after each deletion.
			DynamicLayout titleLayout = new DynamicLayout(content, settings.text, (int)itemRect.width() - (2 * scaledMargin), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			int titleHeight = titleLayout.getHeight();
			float titleWidth = 0;
			titleWidth = titleLayout.getWidth();
			// With one line the layout width is the full available width, so the real text width
			// is measured instead for the location-fits test below.
			if (titleLayout.getLineCount() == 1) {
				// a single line is measured by its text width
				titleWidth = settings.text.measureText(title);
			}
			Rect locationBounds = new Rect();
			
			int locationWidth = 0;
			int locationHeight = 0;
			
			if (locationString.length() > 0) {
				settings.text.getTextBounds(locationString, 0, locationString.length() - 1, locationBounds);
				locationHeight = locationBounds.height();
				locationWidth = locationBounds.width();
			}
			
			
			// Trim the title until it fits above the location
			int titleCharsRemoved = 1;
			// Removes three characters at a time while the title is taller than the space left
			// above the location, keeping at least three characters and stopping once it fits on
			// one line.
			while (titleHeight > (int)itemRect.height() - locationHeight - scaledMargin && content.length() > 3 && titleLayout.getLineCount() > 1) {
				content.delete(content.length() - 3, content.length());
				titleHeight = titleLayout.getHeight();
				titleCharsRemoved += 3;
			}
			
			// After trimming, the tail is replaced with "..." when at least three original
			// characters remain; e.g. a 40-character title cut twice leaves 34 characters with a
			// count of 7, and 40 - 7 = 33, so 31 characters plus "..." are shown.
			if (titleCharsRemoved > 1 && title.length() - titleCharsRemoved >= 3) {
				content.delete(content.length() - 3, content.length());
				content.append("...");
				titleHeight = titleLayout.getHeight();
				// Each pass deletes four and appends three, shortening by one character at a time
				// until it fits.
				while (titleHeight > (int)itemRect.height() - locationHeight - scaledMargin && content.length() > 3 && titleLayout.getLineCount() > 1) {
					content.delete(content.length() - 4, content.length());
					content.append("...");
					titleHeight = titleLayout.getHeight();
				}
			}
			
			float top = 0;
			// For an entry starting before the day's top edge, text starts at the top of the
			// canvas so it stays visible.
			if (itemRect.top < 0)
				top = 0;
			else
				top = itemRect.top;
			
			canvas.translate(itemRect.left + scaledMargin + textOffsetX, top + scaledMargin);
			titleLayout.draw(canvas);
			
			// Draw the location in the right aligned and bottom aligned
			// If there is room
			
			if (locationString.length() > 0 && !locationString.equalsIgnoreCase("null") && (itemRect.width() > locationWidth + titleWidth || itemRect.height() > locationHeight + titleLayout.getHeight()) && itemRect.width() - (20 * settings.scale) > 0) {
				float locationScaledTextSize = 14 * settings.scale;
				float locationMargin = 20 * settings.scale;
				if (itemRect.height() < settings.hourScaledHeight * 0.5) {
					locationScaledTextSize *= 0.75;
					locationMargin *= 0.75;
				}
				settings.text.setTextSize(locationScaledTextSize);
				// Regular weight for the location; the bold typeface is put back afterwards
				// because settings.text is shared with later entries.
				settings.text.setTypeface(Typeface.SANS_SERIF);
				
				CharSequence ellipsizedLocationString = TextUtils.ellipsize(locationString, settings.text, (int)(itemRect.width() - (locationMargin)), TextUtils.TruncateAt.END);
				
				StaticLayout locationLayout = new StaticLayout(ellipsizedLocationString, settings.text, (int)(itemRect.width() - (locationMargin)), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
				// Moves from the title origin down to near the rectangle's bottom, and
				// ALIGN_OPPOSITE puts the text at the right.
				canvas.translate(0, itemRect.bottom - itemRect.top - locationMargin);
				locationLayout.draw(canvas);
				settings.text.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// Must run even after a text error, or the clip and translation would carry over to every
		// later entry.
		canvas.restore();
		
		Calendar startTime = Calendar.getInstance();
		// item.date is seconds, hence * 1000; the duration added below is in minutes.
		startTime.setTime(new Date((long)(entry.scheduleItem.date * 1000)));
		String startString = settings.timeFormatter.format(startTime.getTime());
		
		startTime.add(Calendar.MINUTE, (int)entry.scheduleItem.duration);
		String endString = settings.timeFormatter.format(startTime.getTime());
		// Appended to the view's content description, read once all entries are drawn.
		eventDesc.append(entry.scheduleItem.title + "." + startString + " to " + endString + ".");
		if (entry.scheduleItem.location != null && entry.scheduleItem.location.length() > 0) {
			eventDesc.append(SyncEngine.localizeString(ctx, "Location ") + entry.scheduleItem.location);
		}
	}
	
	/**
	 * Draws a friend's item with the friend colours and no border stroke; its title and location
	 * trimming and spoken description follow the same steps as drawUserScheduleEntry, without the
	 * icon.
	 */
	protected void drawFriendSchedule(ScheduleEntry entry, StringBuilder eventDesc, Canvas canvas, DrawingSettings settings) {
		settings.eventBackground.setColor( this.friendItemBgColor);
		settings.eventBorder.setColor(this.friendItemBorderColor);
		settings.text.setColor(this.friendItemFgColor);
		applyOpacity(settings, entry);
		RectF itemRect = entry.rect;
		canvas.drawRoundRect(itemRect, itemBorderRadius, itemBorderRadius, settings.eventBackground);
		
		canvas.save();
		
		canvas.clipRect(itemRect);
		
		float scaledTextSize = settings.scaledTextSize;
		if (itemRect.height() < settings.hourScaledHeight * 0.5) {
			scaledTextSize /= 2;
		}
		
		try {
			String title = entry.scheduleItem.title;
			SpannableStringBuilder content = new SpannableStringBuilder(title);
			String locationString = ((entry.scheduleItem.location != null) ? entry.scheduleItem.location : "");
			if (locationString.length() > 20) locationString = locationString.substring(0, 18) + "..";
			int scaledMargin = (int)(4 * settings.scale);
			if (itemRect.height() < settings.hourScaledHeight * 0.5) {
				scaledMargin = (int)(scaledMargin * 0.5);
			}
			
			// Text size is set before building the layout because the layout measures with the
			// paint's size at that moment.
			settings.text.setTextSize(scaledTextSize);
			DynamicLayout titleLayout = new DynamicLayout(content, settings.text, (int)itemRect.width() - (2 * scaledMargin), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			int titleHeight = titleLayout.getHeight();
			
			float titleWidth = titleLayout.getWidth();
			if (titleLayout.getLineCount() == 1) {
				// a single line is measured by its text width
				titleWidth = settings.text.measureText(title);
			}
			Rect locationBounds = new Rect();
			int locationHeight = 0;
			int locationWidth = 0;
			int titleCharsRemoved = 1;
			if (locationString.length() > 0) {
				settings.text.getTextBounds(locationString, 0, locationString.length() - 1, locationBounds);
				locationHeight = locationBounds.height();
				locationWidth = locationBounds.width();
			}
			
			// Trim the title until it fits above the location
			while (titleHeight > (int)itemRect.height() - locationHeight - scaledMargin && content.length() > 3 && titleLayout.getLineCount() > 1) {
				content.delete(content.length() - 3, content.length());
				titleHeight = titleLayout.getHeight();
				titleCharsRemoved += 3;
			}
			
			if (titleCharsRemoved > 1 && title.length() - titleCharsRemoved >= 3) {
				content.delete(content.length() - 3, content.length());
				content.append("...");
				titleHeight = titleLayout.getHeight();
				while (titleHeight > (int)itemRect.height() - locationHeight - scaledMargin && content.length() > 3 && titleLayout.getLineCount() > 1) {
					content.delete(content.length() - 4, content.length());
					content.append("...");
					titleHeight = titleLayout.getHeight();
				}
			}
			
			float top = 0;
			if (itemRect.top < 0)
				top = 0;
			else
				top = itemRect.top;
			
			canvas.translate(itemRect.left + scaledMargin, top + scaledMargin);
			titleLayout.draw(canvas);
			
			// Draw the location in the right aligned and bottom aligned
			// If there is room
			
			if (locationString.length() > 0 && !locationString.equalsIgnoreCase("null") && (itemRect.width() > locationWidth + titleWidth || itemRect.height() > locationHeight + titleLayout.getHeight()) && itemRect.width() - (20 * settings.scale) > 0) {
				float locationScaledTextSize = 14 * settings.scale;
				float locationMargin = 20 * settings.scale;
				if (itemRect.height() < settings.hourScaledHeight * 0.5) {
					locationScaledTextSize *= 0.75;
					locationMargin *= 0.75;
				}
				settings.text.setTextSize(locationScaledTextSize);
				settings.text.setTypeface(Typeface.SANS_SERIF);
				
				CharSequence ellipsizedLocationString = TextUtils.ellipsize(locationString, settings.text, (int)(itemRect.width() - (locationMargin)), TextUtils.TruncateAt.END);
				
				StaticLayout locationLayout = new StaticLayout(ellipsizedLocationString, settings.text, (int)(itemRect.width() - (locationMargin)), Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
				canvas.translate(0, itemRect.bottom - itemRect.top - locationMargin);
				locationLayout.draw(canvas);
				settings.text.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		canvas.restore();
		
		Calendar startTime = Calendar.getInstance();
		startTime.setTime(new Date((long)(entry.scheduleItem.date * 1000)));
		String startString = settings.timeFormatter.format(startTime.getTime());
		
		startTime.add(Calendar.MINUTE, (int)entry.scheduleItem.duration);
		String endString = settings.timeFormatter.format(startTime.getTime());
		eventDesc.append(entry.scheduleItem.title + "." + startString + " to " + endString + ".");
		if (entry.scheduleItem.location != null && entry.scheduleItem.location.length() > 0) {
			eventDesc.append(SyncEngine.localizeString(ctx, "Location ") +  entry.scheduleItem.location);
		}
	}
	
	
	
	/**
	 * Draws a meeting item from its meetingStatus: "accepted" uses the meeting colours and
	 * anything else a fixed bright red; the title wraps with no trimming and is cut off by the
	 * clip.
	 */
	protected void drawMeeting(ScheduleEntry entry, StringBuilder eventDesc, Canvas canvas, DrawingSettings settings) {
		// Meeting status parsing
		String status = entry.scheduleItem.meetingStatus;
		if (status.equals("accepted")) {

			settings.eventBackground.setColor( this.meetingBgColor);
			settings.eventBorder.setColor( this.meetingBorderColor);
			settings.text.setColor( this.meetingFgColor);
		} else {
			settings.eventBackground.setARGB(eventOpacity, 255, 10, 10);
			settings.eventBorder.setARGB(255, 255, 10, 10);
			settings.text.setARGB(255, 255, 10, 10);
		}
		
		applyOpacity(settings, entry);
		RectF itemRect = entry.rect;
		canvas.drawRoundRect(itemRect, itemBorderRadius, itemBorderRadius, settings.eventBackground);
		
		canvas.save();
		
		canvas.clipRect(itemRect);
		
		// Kept at least 1 pixel so a very narrow rectangle still gives StaticLayout a positive
		// width.
		int textWidth = (int)(itemRect.width() - (20 * settings.scale));
		if (textWidth < 1) textWidth = 1;
		float scaledTextSize = settings.scaledTextSize;
		if (itemRect.height() < settings.hourScaledHeight * 0.5) {
			scaledTextSize /= 2;
		}
		settings.text.setTextSize(scaledTextSize);
		StaticLayout titleLayout = new StaticLayout(entry.scheduleItem.title, settings.text, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		
		float top = 0;
		if (itemRect.top < 0)
			top = 0;
		else
			top = itemRect.top;
		
		// Title inset is 4 units from the left and from the visible top.
		canvas.translate(itemRect.left + (4 * settings.scale), top + (4 * settings.scale));
		titleLayout.draw(canvas);
		
		
		canvas.restore();
		
		Calendar startTime = Calendar.getInstance();
		startTime.setTime(new Date((long)(entry.scheduleItem.date * 1000)));
		String startString = settings.timeFormatter.format(startTime.getTime());
		
		startTime.add(Calendar.MINUTE, (int)entry.scheduleItem.duration);
		String endString = settings.timeFormatter.format(startTime.getTime());
		eventDesc.append(entry.scheduleItem.title + "." + startString + " to " + endString + ".");
	}
	
	/**
	 * Draws a type 5 meeting in the meeting colours, with crosshatching over it while its status
	 * is "pending".
	 */
	protected void drawArbitraryMeeting(ScheduleEntry entry, StringBuilder eventDesc, Canvas canvas, DrawingSettings settings) {
		settings.eventBackground.setColor( this.meetingBgColor);
		settings.eventBorder.setColor( this.meetingBorderColor);
		settings.text.setColor( this.meetingFgColor);
		
		applyOpacity(settings, entry);
		RectF itemRect = entry.rect;
		canvas.drawRoundRect(itemRect, itemBorderRadius, itemBorderRadius, settings.eventBackground);

		// No clip is set here, so the title can spill past the rectangle; the crosshatch sets its
		// own clip, which this save/restore removes afterwards.
		canvas.save();
		
		if ("pending".equals(entry.scheduleItem.meetingStatus)) {
			drawCrosshatch(canvas, itemRect, settings);
		}
		
		int textWidth = (int)(itemRect.width() - (20 * settings.scale));
		if (textWidth < 1) textWidth = 1;
		float scaledTextSize = settings.scaledTextSize;
		if (itemRect.height() < settings.hourScaledHeight * 0.5) {
			scaledTextSize /= 2;
		}
		settings.text.setTextSize(scaledTextSize);
		StaticLayout titleLayout = new StaticLayout(entry.scheduleItem.title, settings.text, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		
		float top = 0;
		if (itemRect.top < 0)
			top = 0;
		else
			top = itemRect.top;
		
		canvas.translate(itemRect.left + (4 * settings.scale), top + (4 * settings.scale));
		titleLayout.draw(canvas);
		
		
		canvas.restore();
		
		Calendar startTime = Calendar.getInstance();
		startTime.setTime(new Date((long)(entry.scheduleItem.date * 1000)));
		String startString = settings.timeFormatter.format(startTime.getTime());
		
		startTime.add(Calendar.MINUTE, (int)entry.scheduleItem.duration);
		String endString = settings.timeFormatter.format(startTime.getTime());
		eventDesc.append(entry.scheduleItem.title + "." + startString + " to " + endString + ".");
	}
	
	/**
	 * Fills a meeting slot with the slot colours; the text layout is empty, so no label is drawn,
	 * and slots add nothing to the spoken description.
	 */
	protected void drawMeetingSlot(ScheduleEntry entry, Canvas canvas, DrawingSettings settings) {
		settings.eventBackground.setColor( this.meetingSlotBgColor);
		settings.eventBorder.setColor( this.meetingBorderColor);
		settings.text.setColor( this.meetingSlotFgColor);
		applyOpacity(settings, entry);
		RectF itemRect = entry.rect;
		canvas.drawRoundRect(itemRect, itemBorderRadius, itemBorderRadius, settings.eventBackground);
		
		canvas.save();
		
		canvas.clipRect(itemRect);
		
		float scaledTextSize = settings.scaledTextSize;
		if (itemRect.height() < settings.hourScaledHeight * 0.5) {
			scaledTextSize /= 2;
		}
		settings.text.setTextSize(scaledTextSize);
		StaticLayout titleLayout = new StaticLayout("", settings.text, (int)(itemRect.width() - (20 * settings.scale)), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		
		float top = 0;
		if (itemRect.top < 0)
			top = 0;
		else
			top = itemRect.top;
		
		canvas.translate(itemRect.left + (4 * settings.scale), top + (4 * settings.scale));
		titleLayout.draw(canvas);
		
		
		canvas.restore();
	}
	
	/**
	 * Draws two sets of parallel lines across the rectangle, one from RectLine with -1 and one
	 * with 1, stepped in from the left and right edges, using the border paint.
	 */
	protected void drawCrosshatch(Canvas canvas, RectF itemRect, DrawingSettings settings) {
		Rect oldClip = canvas.getClipBounds();
		// Clipping to the rectangle trims line ends that run past it.
		canvas.clipRect(itemRect);
		float spacing = Graphics.dpToPx(ctx, CROSSHATCH_SPACING);
		RectLine left = new RectLine(itemRect, -1);
		RectLine right = new RectLine(itemRect, 1);
		
		float width = itemRect.width();
		float height = itemRect.height();
		
		float distance = 0;
		// Steps go beyond the width by height / slope, so lines starting past the far edge still
		// cross the lower part; e.g. 100 x 40 with 20-pixel spacing gives steps 0 to 120, 7 of
		// them, 14 lines.
		while (distance < height / CROSSHATCH_SLOPE + width) {
			float[] line1 = left.points(itemRect.left + distance, itemRect.top, itemRect.bottom);
			canvas.drawLine(line1[0], line1[1], line1[2], line1[3], settings.eventBorder);
			
			float[] line2 = right.points(itemRect.right - distance, itemRect.top, itemRect.bottom);
			canvas.drawLine(line2[0], line2[1], line2[2], line2[3], settings.eventBorder);
			
			distance += spacing;
		}
		
		// clipRect intersects, so this leaves the rectangle clip in place; the caller's restore is
		// what removes it.
		canvas.clipRect(oldClip);
	}
	
	/**
	 * Density factor times the configured hour height over the default; e.g. densityDpi 320 gives
	 * 2.0, and a configured 66 gives 66 / 44 = 1.5, for 3.0 overall.
	 */
	private float getScale() {
		if (scale == null) {
			scale = (float)(getContext().getResources().getDisplayMetrics().densityDpi / 160.0);
		}
		
		float hourScaledHeight = getHourRenderHeight(getContext());
		float renderScale = hourScaledHeight / HOUR_RENDER_HEIGHT;
		
		return scale * renderScale;
	}
	
	/**
	 * The canvas covers 24 hours at the current scale, and in list mode at least its rows, one every
	 * 1.25 hours.
	 */
	private int measureHeight() {
		float hours = 24;
		// Uses the same 1.25-hour row spacing as createRect; e.g. 30 entries give 37.5 hours, so 2
		// * 44 * 37.5 = 3300 pixels at scale 2.
		if (dataSource != null && dataSource.listingType == 1) hours = Math.max(hours, dataSource.getCurrentEntries().size() * 1.25f);
		return (int)(getScale() * HOUR_RENDER_HEIGHT * hours);
	}
	
	/**
	 * Per-frame sizes, paints, icon and time formatter built by getDrawingSettings; the paints are
	 * changed by each draw method in turn, so each must set every property it relies on.
	 */
	class DrawingSettings {
		float scaledTextSize;
		float hourScaledHeight;
		float timebarScaledWidth;
		float scale;
		int screenWidth;
		TextPaint text;
		Paint eventBackground;
		Paint eventBorder;
		Drawable abstractAdornment;
		SimpleDateFormat timeFormatter;
	}

	/**
	 * Keeps the width the parent allows but always reports the full content height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), measureHeight());
	}
	
	/**
	 * Falls back to the default View handling only for events the detector does not consume.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!gestureDetector.onTouchEvent(event))
			return super.onTouchEvent(event);
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		// Every press claims the gesture, on an entry or between entries, so a drag that starts
		// on empty space still reaches onScroll. y is shifted by scrollOffset into content
		// coordinates.
		if (scheduleEntries != null && scheduleEntries.size() > 0) {
			float x = event.getX();
			float y = event.getY() + scrollOffset;
			
			for (ScheduleEntry entry : scheduleEntries) {
				// Returns early on a hit, but the result is true either way.
				if (entry.rect.contains(x, y)) return true;
			}
		}
		return true;
	}

	/**
	 * Flings are ignored, so scrolling stops when the finger lifts.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		
	}

	/**
	 * Finger moving up gives a positive distanceY, which raises the offset and shows later hours;
	 * the offset is then clamped and a redraw is requested.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		scrollOffset += distanceY;
		clampScroll();
		invalidate();
		
		return true;
	}
	
	/**
	 * With maxScroll at 0 for short content, both bounds are 0 and the offset stays at 0.
	 */
	private void clampScroll() {
		if (scrollOffset > maxScroll) scrollOffset = maxScroll;
		else if(scrollOffset < minScroll) scrollOffset = minScroll;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	/**
	 * Converts the tap to content coordinates and acts on the first entry in list order whose
	 * rectangle contains it: items open detail screens, meeting blocks go to the schedule
	 * listeners; a tap elsewhere does nothing but is still consumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		float x = e.getX();
		float y = e.getY() + scrollOffset;
		// scheduleEntries is set by innerDraw, so taps arriving before the first draw find no list
		// to search.
		for (ScheduleEntry entry : scheduleEntries) {
			if (entry.rect == null) continue;
			if (entry.rect != null && entry.rect.contains(x, y)) {
				// Items with neither a row id nor a server id are ignored, as openEvent also
				// requires.
				if (entry.scheduleItem != null && (entry.scheduleItem.rowid != null || entry.scheduleItem.serverId != null)) {
					
					// Friend items (type 3) are looked up by row id, which must be non-null here
					// because it is unboxed to long.
					if (entry.scheduleItem.type == 3) {
						openFriendEventWithRowId(entry.scheduleItem.rowid);
					} else {
						openEvent(entry.scheduleItem);
					}
				} else if (entry.meetingBlock != null) {
					scheduleMeeting(entry.meetingBlock);
				}
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Passes the tapped block with the ids from setAttendeeInfo to every registered listener, in
	 * order of registration.
	 */
	public void scheduleMeeting(MeetingBlock meeting) {
		for (Scheduling.ScheduleListener listener : scheduleListeners) {
			listener.eventScheduled(meeting, this.exhibitorServerId, this.attendeeId);
		}
	}

	/**
	 * Static, so listeners are shared by every ScheduleView and stay registered until removed.
	 */
	static ArrayList<Scheduling.ScheduleListener> scheduleListeners  = new ArrayList<Scheduling.ScheduleListener>();
	public static void addListener(Scheduling.ScheduleListener listener) {
		scheduleListeners.add(listener);
	}
	public static void removeListener(Scheduling.ScheduleListener listener) {
		scheduleListeners.remove(listener);
	}
	void notifyListeners() {

	}
	
	/**
	 * Chooses a screen by item type: types 1 and 2 open event details by server id, type 5 opens
	 * meeting details by row id, and any other type opens the edit screen by row id, in the
	 * sidebar when messageCenterNav is set and otherwise through the activity.
	 */
	public void openEvent(ScheduleItem item) {
		if (item == null || (item.rowid == null && item.serverId == null)) {
			return;
		}
		
		if (item.type == 2 || item.type == 1) {
			EventDetailFragment fragment = new EventDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("id", item.serverId);
			
			notifyListeners();
			if (messageCenterNav != null) {
				bundle.putBoolean("inSidebar", true);
				fragment.setArguments(bundle);
				messageCenterNav.openInMenu(fragment);
			} else {
				bundle.putBoolean("inSidebar", false);
				// Without a sidebar the activity set through setActivity must be a PanesActivity,
				// or the cast throws.
				fragment.setArguments(bundle);
				((PanesActivity)activity).addFragment(fragment);
			}
		} else if(item.type == 5){//Arbitrary meeting
			ArbitraryMeetingDetailFragment fragment = new ArbitraryMeetingDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putLong("id", item.rowid);
			bundle.putBoolean("inSidebar", false);
			fragment.setArguments(bundle);
			// Type 5 opens only when the activity is a FragmentLauncher, and then through
			// PanesActivity's openInMenu, so it must be both.
			if (activity instanceof FragmentLauncher) {
				
				notifyListeners();
				((PanesActivity)activity).openInMenu(fragment);
			}
			
		} else {
			EditEventFragment fragment = new EditEventFragment();
			Bundle bundle = new Bundle();
			// Row ids are unboxed here, so these types need a non-null rowid.
			bundle.putLong("id", item.rowid);
			
			if (messageCenterNav != null) {
				bundle.putBoolean("inSidebar", true);
				fragment.setArguments(bundle);
				messageCenterNav.openInMenu(fragment);
			} else {
				bundle.putBoolean("inSidebar", false);
				fragment.setArguments(bundle);
				((PanesActivity)activity).addFragment(fragment);
			}
		}
	}
	
	/**
	 * Looks up the friend item's linked show event; a blank, null or literal "null" link opens the
	 * friend's own item for editing, otherwise the show event's details; with no matching row
	 * nothing opens.
	 */
	public void openFriendEventWithRowId(long rowid) {
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT scheduleServerId FROM friendScheduleItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
		
		if (c.moveToFirst()) {
			Fragment fragment;
			Bundle bundle = new Bundle();
			 
			
			if (c.isNull(0) || c.getString(0) == null || c.getString(0).trim().length() <= 0 || "null".equals(c.getString(0))) {
				// No linked show event: open the friend's own item
				fragment = new EditEventFragment();
				// The data source's friendServerId is sent along so the edit screen can tell whose
				// item this is.
				bundle.putString("friendServerId", this.dataSource.friendServerId);
				bundle.putLong("id", rowid);
			} else {
				// Linked to a show event
				fragment = new EventDetailFragment();
				bundle.putString("id", c.getString(0));
			}
			
			if (messageCenterNav != null) {
				bundle.putBoolean("inSidebar", true);
				fragment.setArguments(bundle);
				messageCenterNav.openInMenu(fragment);
			} else {
				fragment.setArguments(bundle);
				// Without a sidebar, nothing opens unless the activity is a FragmentLauncher, and
				// it is then cast to PanesActivity.
				if (activity instanceof FragmentLauncher) {
					
					notifyListeners();
					((PanesActivity)activity).addFragment(fragment);
				}
			}
		}
		// Closed after both branches, including when no row matched.
		c.close();
		
	}

	public void setScrollPositionListener(ScrollPositionListener listener) {
		scrollPositionListener = listener;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(TimedFragment currentFragment) {
		this.currentFragment = currentFragment;
	}
	
	/**
	 * Dims paints and icon for entries that have ended: the end is entry.time seconds plus
	 * duration minutes, in milliseconds, e.g. time 3600 with duration 30 ends at 5,400,000 ms.
	 */
	protected void applyOpacity(DrawingSettings settings, ScheduleEntry entry) {
		long endTime = (entry.time + (entry.duration * 60L)) * 1000L;
		
		boolean isPast = false;
		if (new Date().getTime() > endTime) isPast = true;
			
		setAlpha(settings.eventBackground, isPast);
		setAlpha(settings.eventBorder, isPast);
		setAlpha(settings.text, isPast);
		
		// Drawable.getAlpha needs KitKat, so the icon is not dimmed on older versions.
		if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
			float newAlpha = (isPast) ? pastOpacity : settings.abstractAdornment.getAlpha() / 255.0f;
			settings.abstractAdornment.setAlpha((int)(newAlpha * 255));
		}
		
	}
	
	/**
	 * For past entries alpha becomes pastOpacity * 255, e.g. 0.5 gives 127; otherwise the alpha
	 * left by the last setColor is kept.
	 */
	protected void setAlpha(Paint p, boolean isPast) {
		p.setAlpha((isPast) ? (int)(pastOpacity * 255) : p.getAlpha());
	}
	
	/**
	 * Callback type for the listener stored by setScrollPositionListener.
	 */
	public interface ScrollPositionListener {
		void scrollUpdated();
	}

	public void setMessageCenterNav(MessageCenterNav messageCenterNav) {
		this.messageCenterNav = messageCenterNav;
	}

}
