/*
 * Builds the HTML email body of a user's show summary by filling a Template with sections read
 * from the per-user SQLite database and the show database. parseShowSummary runs six section
 * builders in a fixed order. Each builder reads its rows and returns early, adding nothing, when
 * it finds none; otherwise it assigns a group TITLE, parses "main.group.header", parses one or
 * more "main.group.note" blocks and finishes with "main.group". parseNotes also renders annotated
 * or favourited presentation slides into JPEG files, which it appends to a list the caller owns.
 * Two AsyncTasks run these builders off the UI thread behind a cancelable progress dialog and hand
 * the template output and attachments to an email intent; the notes-only task repeats the header
 * and notes sections for every installed show.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Event;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.Presentation;
import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.SlideAnnotation;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so the class keeps no instance state; it is used through its static
 * entry points and its nested tasks.
 */
public class ShowSummary
{
    /**
     * Emits the "Show Notes" group from four sources in a fixed order: free-form notes in
     * userNotes, map notes grouped by place, handout and document pages that are bookmarked or
     * have notes, and presentation slide notes. Free-form notes use the note_regular block; the
     * other three use note_section with one note_page per item. Slides that are annotated,
     * favourited or carry notes also add a JPEG to attachments, so the caller must pass a mutable
     * list. An exception outside the per-meeting check is only printed and leaves the group
     * unfinished; both top-level cursors are closed in finally.
     */
    static void parseNotes(Context context, ShowDatabase showDatabase, SQLiteDatabase userDatabase, Template tmpl, String pageWord, List<File> attachments)
    {
        Cursor allNotes = null;
        Cursor cMapNotes = null;
        try
        {
            // Columns by index: 0 linkedName, used as the note header; 1 notes, the body text; 2
            // noteType; 3 linkedId, which the meeting branch looks up.
            allNotes = userDatabase.rawQuery("SELECT linkedName, notes, noteType, linkedId FROM userNotes", null);

            // Place IDs that have at least one map note.
            cMapNotes = userDatabase.rawQuery(
                    "SELECT userMapNotes.placeId From userMapNotes GROUP BY userMapNotes.placeId", null);
            List<PDFViewer.HandoutWrapper> allHandoutBookmarks = UserDatabase.getHandoutsWithBookmarksOrNotes(context, userDatabase);
            Map<String, UserDatabase.PresentationNote> presentationNotes = UserDatabase.getAllPresentationNotes(context);
            // All four sources are fetched before anything is written, so the group header appears
            // only when at least one of them has content; otherwise the template is left
            // untouched.
            if (allNotes.getCount() <= 0 && cMapNotes.getCount() <= 0 && allHandoutBookmarks.isEmpty() && presentationNotes.isEmpty()) {
                return;
            }
            tmpl.assign("TITLE", SyncEngine.localizeString(context, "Show Notes"));
            tmpl.parse("main.group.header");
            while(allNotes.moveToNext())
            {
                String sectionHeader = null;
                String rowText = allNotes.getString(1);
                // Capitalises the first letter of noteType before localizing it, so "meeting" is
                // looked up as "Meeting". This runs before the empty-text check, so every row
                // needs a non-null, non-empty noteType or substring throws into the outer catch.
                String sectionSubtitle = SyncEngine.localizeString(context, allNotes.getString(2).substring(0,1).toUpperCase() + allNotes.getString(2).substring(1));
                // Rows whose notes text is null or empty produce nothing.
                if (!(allNotes.getString(1) != null && allNotes.getString(1).length() > 0))
                    continue;
                sectionHeader = allNotes.getString(0);

                // check for hidden meetings
                boolean isMeetingNote = false;
                // Meeting notes are shown only when their meeting is visible; notes of every other
                // type are shown unconditionally.
                if (allNotes.getString(2).equals("meeting")) {
                    isMeetingNote = true;
                }

                if (false == isMeetingNote) {
                    if (null != sectionHeader)
                    {
                        tmpl.assign("NOTETITLE", sectionHeader);
                        tmpl.parse("main.group.note.note_regular.header");
                    }
                    if (null != sectionSubtitle)
                    {
                        tmpl.assign("NOTESUBTITLE", sectionSubtitle);
                        tmpl.parse("main.group.note.note_regular.subtitle");
                    }
                    // Line breaks become <br> so that multi-line notes keep their layout in the
                    // HTML body; inner blocks are parsed before their parent "main.group.note".
                    tmpl.assign("TEXT", rowText.replaceAll("\\n", "<br>"));
                    tmpl.parse("main.group.note.note_regular");
                    tmpl.parse("main.group.note");
                }
                else {
                    Cursor cHidden = null;
                    // check for hidden
                    try {
                        // The meeting is looked up by using linkedId as its serverId; a found row
                        // is shown unless hidden equals 1.
                        cHidden = userDatabase.rawQuery("SELECT hidden FROM meetings WHERE serverId = ?", new String[] { allNotes.getString(3) });
                        if (cHidden.moveToFirst()) {
                            if (cHidden.getInt(0) != 1) { // add it
                                tmpl.assign("NOTETITLE", sectionHeader);
                                tmpl.parse("main.group.note.note_regular.header");
                                tmpl.assign("NOTESUBTITLE", sectionSubtitle);
                                tmpl.parse("main.group.note.note_regular.subtitle");
                                tmpl.assign("TEXT", rowText.replaceAll("\\n", "<br>"));
                                tmpl.parse("main.group.note.note_regular");
                                tmpl.parse("main.group.note");
                            }
                        }
                        else {
                            // With no meetings row, the code falls back to the user's own meeting
                            // objects, matching linkedId against either serverId or clientId. The
                            // note is shown only if such an object exists, so notes for unknown
                            // meetings are dropped.
                            if (null != cHidden) cHidden.close();
                            cHidden = userDatabase.rawQuery("SELECT rowid FROM userMeetingObjects WHERE serverId = ? OR clientId = ? LIMIT 1", new String[] { allNotes.getString(3), allNotes.getString(3) });
                            if (cHidden.moveToFirst()) {
                                tmpl.assign("NOTETITLE", sectionHeader);
                                tmpl.parse("main.group.note.note_regular.header");
                                tmpl.assign("NOTESUBTITLE", sectionSubtitle);
                                tmpl.parse("main.group.note.note_regular.subtitle");
                                tmpl.assign("TEXT", rowText.replaceAll("\\n", "<br>"));
                                tmpl.parse("main.group.note.note_regular");
                                tmpl.parse("main.group.note");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    } finally {
                        // If the fallback query throws after the first cursor was closed, cHidden
                        // still refers to that closed cursor, so the isClosed test keeps it from
                        // being closed twice.
                        if (null != cHidden && !cHidden.isClosed()) cHidden.close();
                    }

                }
            }

            // Each distinct placeId with map notes becomes its own section, titled with the place
            // name and given a localized "Map" subtitle; a place whose notes cursor is empty adds
            // nothing.
            while (cMapNotes.moveToNext())
            {
                String placeId = cMapNotes.getString(0);
                Place place = PlaceConveniences.getPlaceMatching(context, "serverId = ?", new String[]{placeId});
                Cursor cMapPlaceNotes = PlaceConveniences.getMapNotesCursor(context, place);
                if (cMapPlaceNotes.getCount() > 0)
                {
                    tmpl.assign("SECTIONHEADER", place.name);
                    tmpl.parse("main.group.note.note_section.header");
                    tmpl.assign("SECTIONSUBTITLE", SyncEngine.localizeString(context, "Map", "Map", "Notes"));
                    tmpl.parse("main.group.note.note_section.subtitle");

                    while (cMapPlaceNotes.moveToNext())
                    {
                        // Column 0 of the map-notes cursor is the note text; each row becomes one
                        // note_page, and the section is then closed as pages, then section, then
                        // note.
                        String rowText = cMapPlaceNotes.getString(0);
                        tmpl.assign("TEXT", rowText.replaceAll("\\n", "<br>"));
                        tmpl.parse("main.group.note.note_section.pages.note_page");
                    }
                    tmpl.parse("main.group.note.note_section.pages");
                    tmpl.parse("main.group.note.note_section");
                    tmpl.parse("main.group.note");
                }

            }
            // Each wrapper always gets a header, subtitle and closing blocks; only its pages that
            // are bookmarked or have notes add note_page entries.
            for (PDFViewer.HandoutWrapper wrapper : allHandoutBookmarks) {
                // The name comes from the show data first; when the show no longer has it, the
                // name saved with the notes is used.
                wrapper.name = UserDatabase.getHandoutName(context, wrapper.handoutId, wrapper.type, showDatabase);
                if (wrapper.name == null) {
                    wrapper.name = UserDatabase.getHandoutNameFromNotes(context, wrapper.handoutId, wrapper.type);
                }
                wrapper.handoutPages = UserDatabase.getHandoutPages(wrapper, userDatabase);
                wrapper.owningName = PDFViewer.getHandoutOwningName(context, wrapper);
                String sectionHeader = wrapper.name;
                // The subtitle is "Document" for type "document" and "Handout" for any other type,
                // prefixed with the owning name when there is one, e.g. "<owner> - Handout".
                String sectionSubtitle = wrapper.type.equals("document") ? SyncEngine.localizeString(context, "Document", "Document", "Notes") : SyncEngine.localizeString(context, "Handout", "Handout", "Notes");
                tmpl.assign("SECTIONHEADER", sectionHeader);
                tmpl.parse("main.group.note.note_section.header");
                tmpl.assign("TITLE", sectionHeader);
                sectionSubtitle = (wrapper.owningName != null ? wrapper.owningName + " - " + sectionSubtitle : sectionSubtitle);
                tmpl.assign("SECTIONSUBTITLE", sectionSubtitle);
                tmpl.parse("main.group.note.note_section.subtitle");
                for (int i = 0; i < wrapper.handoutPages.size(); i++) {
                    PDFViewer.HandoutPage page = wrapper.handoutPages.get(i);
                    boolean isFavorite = page.bookmarked;
                    boolean hasNotes = page.noteText != null;
                    if (isFavorite || hasNotes) {
                        String imageUrl = page.url;
                        tmpl.assign("IMAGEURL", imageUrl);
                        // HandoutPage numbers are zero-based and are shown one-based: pageNumber 0
                        // with pageWord "page" gives "<name> page 1".
                        tmpl.assign("IMAGELINKTEXT", wrapper.name + " " + pageWord + " " + (page.pageNumber + 1));
                        tmpl.parse("main.group.note.note_section.pages.note_page.imagelink");
                        if (hasNotes) {
                            tmpl.assign("TEXT", page.noteText.replaceAll("\\n", "<br>"));
                        } else {
                            // A bookmarked page without notes still gets a note_page with its
                            // image link and empty text.
                            tmpl.assign("TEXT", "");
                        }
                        tmpl.parse("main.group.note.note_section.pages.note_page");
                    }
                }
                tmpl.parse("main.group.note.note_section.pages");
                tmpl.parse("main.group.note.note_section");
                tmpl.parse("main.group.note");
            }

            // Presentation notes are keyed by slide serverId. Three batched IN queries resolve
            // slides, then their presentations, then those presentations' events; each id list is
            // deduplicated first.
            if (!presentationNotes.isEmpty()) {
                Set<String> slideIds = presentationNotes.keySet();
                int noteCount = slideIds.size();

                // Builds the IN list for noteCount bound arguments, matching slideQueryArguments
                // one for one.
                String slidePlaceholders = QueryBuilder.createQueryPlaceholders(noteCount);
                String[] slideQueryArguments = slideIds.toArray(new String[noteCount]);

                // ORDER BY presentationId, slideNumber keeps each presentation's slides together
                // and in slide order; the loop below relies on that grouping to open exactly one
                // section per presentation.
                List<PresentationSlide> presentationSlides = CoreAppsDatabase.getInstance(context).rawQuery(PresentationSlide.class,
                        "SELECT * FROM presentationSlides WHERE serverId IN (" + slidePlaceholders + ") ORDER BY presentationId, slideNumber",
                        slideQueryArguments);

                List<String> presentationIds = new ArrayList<String>();
                // LinkedHashMap iterates in the query's order; a map without ordering would
                // interleave slides of different presentations and open a section several times.
                Map<String, PresentationSlide> slidesById = new LinkedHashMap<String, PresentationSlide>();
                for (PresentationSlide slide : presentationSlides) {
                    slidesById.put(slide.serverId, slide);
                    if (!presentationIds.contains(slide.presentationId)) {
                        presentationIds.add(slide.presentationId);
                    }
                }

                int presentationsCount = presentationIds.size();

                String queryPlaceHolders = QueryBuilder.createQueryPlaceholders(presentationsCount);
                String[] args = presentationIds.toArray(new String[presentationsCount]);

                Map<String,Presentation> presentationsById = new LinkedHashMap<String, Presentation>();
                List<Presentation> presentations = CoreAppsDatabase.getInstance(context).rawQuery(Presentation.class,
                        "SELECT * FROM presentations WHERE serverId IN (" + queryPlaceHolders + ")",
                        args);

                List<String> eventIds = new ArrayList<String>();
                for (Presentation presentation : presentations) {
                    presentationsById.put(presentation.serverId, presentation);
                    // Presentations without an eventId are still kept by serverId but add nothing
                    // to the event query.
                    if (presentation.eventId == null) continue;
                    if (!eventIds.contains(presentation.eventId)) {
                        eventIds.add(presentation.eventId);
                    }
                }

                int eventIdCount = eventIds.size();
                String queryEventIdPlaceholders = QueryBuilder.createQueryPlaceholders(eventIdCount);
                String[] eventIdArgs = eventIds.toArray(new String[eventIdCount]);
                Map<String,Event> eventById = new LinkedHashMap<String, Event>();
                List<Event> events = CoreAppsDatabase.getInstance(context).rawQuery(Event.class,
                        "SELECT * FROM events WHERE serverId IN (" + queryEventIdPlaceholders + ")",
                        eventIdArgs);

                for (Event event : events) {
                    eventById.put(event.serverId, event);
                }

                // Stroke widths converted to pixels for the device density: 1dp for ordinary
                // strokes and 8dp for tool type 2.
                float lineThickness = Graphics.dpToPx(context, 1);
                float arrowThickness = Graphics.dpToPx(context, 8);

                // Holds the serverId of the presentation whose section is currently open; null
                // means no section has been opened yet.
                String lastPresentationId = null;
                for (String slideId : slidesById.keySet()) {
                    UserDatabase.PresentationNote note = presentationNotes.get(slideId);
                    // Only slides returned by the query are visited; a slide id without a note
                    // entry is skipped.
                    if (note == null) {
                        continue;
                    }
                    PresentationSlide slide = slidesById.get(slideId);

                    Presentation ourPresentation = presentationsById.get(slide.presentationId);
                    // When the presentation changes, the previous section is closed (pages,
                    // section, note) before the new header is written, so each presentation's
                    // slides land in one section.
                    if (!ourPresentation.serverId.equals(lastPresentationId)) {
                        // we've changed presentations

                        if (lastPresentationId != null) {
                            tmpl.parse("main.group.note.note_section.pages");
                            tmpl.parse("main.group.note.note_section");
                            tmpl.parse("main.group.note");
                        }

                        Event event = null;
                        if (ourPresentation.eventId != null) {
                            event = eventById.get(ourPresentation.eventId);
                        }

                        tmpl.assign("SECTIONHEADER", ourPresentation.title);
                        tmpl.parse("main.group.note.note_section.header");
                        tmpl.assign("SECTIONSUBTITLE", "");
                        tmpl.parse("main.group.note.note_section.subtitle");

                        lastPresentationId = ourPresentation.serverId;
                    }

                    if (note.serverUrl != null) {
                        String serverUrl = note.serverUrl;
                    }
                    else if (note.annotations != null) {
                        List<AnnotatedImageView.Annotation> convertedAnnotations = new ArrayList<AnnotatedImageView.Annotation>();
                        for (SlideAnnotation annotation : note.annotations) {
                            // tool type 2 is drawn with the thicker stroke
                            convertedAnnotations.add(PresentationViewer.convertAnnotation(annotation, (annotation.toolType == 2 ? arrowThickness : lineThickness)));
                        }
                        Bitmap image = ImageCaching.imageForURL(context, slide.image, true);
                        // If the slide image can't be obtained, no attachment is made, but the
                        // note text below is still emitted.
                        if (image != null) {
                            Bitmap annotatedImage = AnnotatedImageView.renderAnnotations(image, convertedAnnotations);
                            // Source and rendered bitmaps are recycled as soon as they are no
                            // longer needed, because one summary can decode many full slide images
                            // in a row.
                            image.recycle();
                            File attachment = Image.saveBitmapAsJpeg(annotatedImage, ourPresentation.serverId + "_" + note.slideId + ".jpeg");
                            attachments.add(attachment);
                            annotatedImage.recycle();
                        }
                    } else {
                        // Without annotations, the plain slide image is attached only when the
                        // note is a favourite or has non-empty notes; its file name uses the
                        // slide's serverId.
                        if (note.favorite || (note.notes != null && note.notes.length() > 0)) {
                            Bitmap image = ImageCaching.imageForURL(context, slide.image, true);
                            if (image != null) {
                                File attachment = Image.saveBitmapAsJpeg(image, ourPresentation.serverId + "_" + slide.serverId + ".jpeg");
                                attachments.add(attachment);
                                image.recycle();
                                System.gc();
                            }
                        }
                    }
                    // Every visited slide gets a note_page, even when only its image was attached;
                    // null notes give empty text.
                    if (note.notes != null) {
                        tmpl.assign("TEXT", note.notes);
                    } else {
                        tmpl.assign("TEXT", "");
                    }
                    tmpl.parse("main.group.note.note_section.pages.note_page");
                }

                // Closes the last presentation's section, which the change-of-presentation check
                // inside the loop never reaches.
                tmpl.parse("main.group.note.note_section.pages");
                tmpl.parse("main.group.note.note_section");
                tmpl.parse("main.group.note");
            }

            // Closes the whole Show Notes group; this is skipped when an exception escapes the
            // steps above.
            tmpl.parse("main.group");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (allNotes != null) allNotes.close();
            if (cMapNotes != null) cMapNotes.close();
        }
    }

    static final String NOTES_CAPTION_CONTEXT = "Notes";

    /**
     * Lists the exhibitors the user bookmarked or visited, each once, ordered by sortText or
     * lowercased name, with a status suffix. Rows flagged as deleted are excluded, and a NULL
     * isDeleted counts as not deleted.
     */
    static void parseExhibitorTags(Context context, ShowDatabase showDatabase, SQLiteDatabase userDatabase, Template tmpl, String currentLanguage)
    {
        Cursor cBookmarkedExhibitors = null;
        Cursor cVisitedExhibitors = null;
        try
        {
            cBookmarkedExhibitors = userDatabase.rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
            cVisitedExhibitors = userDatabase.rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted = 0 OR isDeleted IS NULL", null);

            if (cBookmarkedExhibitors.getCount() < 1 && cVisitedExhibitors.getCount() < 1)
                return;

            tmpl.assign("TITLE", SyncEngine.localizeString(context, "%%Exhibitor%% Bookmarks & Visits"));
            tmpl.parse("main.group.header");

            List<String> bookmarkedExhibitors = new ArrayList();
            List<String> visitedExhibitors = new ArrayList();
            // allExhibitorIds is the deduplicated union of both lists, bookmarks first and then
            // visits, so the IN list binds each id once; the two separate lists record which
            // status applies.
            List<String> allExhibitorIds = new ArrayList();

            while (cBookmarkedExhibitors.moveToNext())
            {
                String id = cBookmarkedExhibitors.getString(0);
                bookmarkedExhibitors.add(id);
                if (!allExhibitorIds.contains(id))
                    allExhibitorIds.add(id);
            }
            while (cVisitedExhibitors.moveToNext())
            {
                String id = cVisitedExhibitors.getString(0);
                visitedExhibitors.add(id);
                if (!allExhibitorIds.contains(id))
                    allExhibitorIds.add(id);
            }

            // count is at least 1 here, because the early return above ensures one of the cursors
            // had rows.
            int count = allExhibitorIds.size();
            QueryResults cExhibitors = showDatabase.rawQuery("SELECT name, serverId " +
                    "FROM exhibitors " +
                    "WHERE serverId IN (" + QueryBuilder.createQueryPlaceholders(count) + ") " +
                    "ORDER BY coalesce(exhibitors.sortText,lower(exhibitors.name))",
                    allExhibitorIds.toArray(new String[count]));

            // Deal with the possibility of translated names.
            Map<String, String> translatedNames = Translation.getAllTranslationsForField(context, "name", "exhibitor", currentLanguage);

            while (cExhibitors.moveToNext())
            {
                String exhibitorName = "";
                String exhibitorId = cExhibitors.getString(1);
                if (bookmarkedExhibitors.contains(exhibitorId))
                {
                    exhibitorName = SyncEngine.localizeString(context, "Bookmarked");
                }

                if (visitedExhibitors.contains(exhibitorId))
                {
                    // Builds the status text: "Bookmarked", "Visited", or "Bookmarked, Visited"
                    // when both apply.
                    exhibitorName += (exhibitorName.length() < 1 ?
                            SyncEngine.localizeString(context, "Visited") :
                                ", " + SyncEngine.localizeString(context, "Visited"));
                }

                // A translation keyed by the exhibitor's serverId replaces the database name; e.g.
                // name N, bookmarked and visited, gives "N - Bookmarked, Visited".
                exhibitorName = (translatedNames.containsKey(cExhibitors.getString(1)) ? translatedNames.get(cExhibitors.getString(1)) : cExhibitors.getString(0)) + " - " + exhibitorName;
                tmpl.assign("TEXT", exhibitorName);
                tmpl.parse("main.group.note.note_regular");
                tmpl.parse("main.group.note");
            }

            tmpl.parse("main.group");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cBookmarkedExhibitors != null) cBookmarkedExhibitors.close();
            if (cVisitedExhibitors != null) cVisitedExhibitors.close();
        }
    }

    /**
     * Lists bookmarked sessions: those in userScheduleItems plus the events linked through
     * eventAbstracts to bookmarked abstracts. They are ordered by date and then by sortText or
     * lowercased title, and each shows its date and time or "On Demand".
     */
    static void parseSessionTags(Context context, ShowDatabase showDatabase, SQLiteDatabase userDatabase, Template tmpl, String currentLanguage)
    {
        Cursor sessionBookmarks = null;
        Cursor abstractBookmarks = null;
        try
        {
            sessionBookmarks = userDatabase.rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted = 0 OR isDeleted IS NULL", null);
            List<String> sessionIds = new ArrayList();

            if (sessionBookmarks.getCount() > 0)
            {
                // Schedule bookmarks are added as read; only ids reached through abstracts are
                // checked against the list before they are added.
                while (sessionBookmarks.moveToNext())
                    sessionIds.add(sessionBookmarks.getString(0));
            }

            // Under SQL comparison rules, only abstract tags whose deleted value is non-null and
            // not 1 are read.
            abstractBookmarks = userDatabase.rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted <> 1", null);
            if (abstractBookmarks.getCount() > 0)
            {
                List<String> bookmarkedAbstractServerIds = new ArrayList();
                while (abstractBookmarks.moveToNext()) {
                    bookmarkedAbstractServerIds.add(abstractBookmarks.getString(0));
                }
                if (abstractBookmarks != null) abstractBookmarks.close();

                int abstractServerIdsCount = bookmarkedAbstractServerIds.size();
                // Maps each bookmarked abstract to every event it belongs to, so an abstract
                // shared by several events brings in each of them.
                QueryResults eventIds = showDatabase.rawQuery(
                        "SELECT events.serverId " +
                        "FROM events INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId " +
                        "WHERE eventAbstracts.abstractId IN (" + QueryBuilder.createQueryPlaceholders(abstractServerIdsCount) + ") ",
                        bookmarkedAbstractServerIds.toArray(new String[abstractServerIdsCount]));

                while (eventIds.moveToNext()) {
                    if (!sessionIds.contains(eventIds.getString(0))) {
                        sessionIds.add(eventIds.getString(0));
                    }
                }
            }

            // The header is written only after both sources are merged, so a user with neither
            // kind of bookmark adds no group.
            if (sessionIds.size() < 1)
                return;

            tmpl.assign("TITLE", SyncEngine.localizeString(context, "%%Event%% Bookmarks"));
            tmpl.parse("main.group.header");

            int count = sessionIds.size();
            QueryResults cBookmarkedSessions = showDatabase.rawQuery("SELECT title, serverId, date, onDemand " +
                    "FROM events " +
                    "WHERE serverId IN (" + QueryBuilder.createQueryPlaceholders(count) + ") " +
                    "ORDER BY date, coalesce(sortText, lower(title))",
                    sessionIds.toArray(new String[count]));

            SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
            SimpleDateFormat dateFormat = Temporal.getDateFormat(context);

            // Both formats use the show's time zone, so listed times match the show's local
            // schedule rather than the device's.
            timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
            dateFormat.setTimeZone(FMDatabase.getTimeZone(context));

            String onDemandText = SyncEngine.localizeString(context, "On Demand");
            while (cBookmarkedSessions.moveToNext())
            {
                String sessionTitle = Translation.getTranslation(context, "title", cBookmarkedSessions.getString(0), currentLanguage, cBookmarkedSessions.getString(1));
                // The date column holds seconds since the epoch, and Date expects milliseconds, so
                // a stored value of 90 becomes 90000.
                Date sessionStartTime = new Date(cBookmarkedSessions.getLong(2) * 1000);
                String onDemand = null;
                // onDemand counts only when it is non-null and equal to 1; such sessions show
                // "<title> - On Demand" instead of "<title> - <date> <time>".
                if (!cBookmarkedSessions.isNull(3) && cBookmarkedSessions.getInt(3) == 1)
                {
                    onDemand = onDemandText;
                }
                sessionTitle = sessionTitle + " - " + (onDemand != null ? onDemand : dateFormat.format(sessionStartTime) + " " + timeFormat.format(sessionStartTime));
                tmpl.assign("TEXT", sessionTitle);
                tmpl.parse("main.group.note.note_regular");
                tmpl.parse("main.group.note");
            }
            tmpl.parse("main.group");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (sessionBookmarks != null) sessionBookmarks.close();
            if (abstractBookmarks != null) abstractBookmarks.close();
        }
    }

    /**
     * Lists every meeting object returned by MeetingManager as its subject, start date and time in
     * the show's time zone, and attendee names. It opens no cursors, so there is nothing to close.
     */
    static void parseArbitraryMeetingTags(Context context, Template tmpl) {
        try {
            List<MeetingObject> meetings = MeetingManager.getAllMeetingObjects(context);
            if (meetings.size() < 1)
                return;

            tmpl.assign("TITLE", SyncEngine.localizeString(context, "Meetings"));
            tmpl.parse("main.group.header");

            SimpleDateFormat timeFormat = Temporal.getTimeFormat(context);
            SimpleDateFormat dateFormat = Temporal.getDateFormat(context);

            timeFormat.setTimeZone(FMDatabase.getTimeZone(context));
            dateFormat.setTimeZone(FMDatabase.getTimeZone(context));

            for (MeetingObject meeting : meetings) {
                StringBuilder eventTitleBuilder = new StringBuilder(meeting.subject);
                eventTitleBuilder.append(" - ");
                eventTitleBuilder.append(dateFormat.format(meeting.start));
                eventTitleBuilder.append(" ");
                eventTitleBuilder.append(timeFormat.format(meeting.start));

                if (meeting.participants != null && meeting.participants.size() > 0) {

                    boolean first = true;
                    // Only participants with attendeeData contribute; first ensures a comma goes
                    // only between names, so names A and B append " A, B" after the time.
                    for (MeetingParticipant participant : meeting.participants) {
                        if (participant.attendeeData != null) {
                            if (first) {
                                first = false;
                            }
                            else {
                                eventTitleBuilder.append(",");
                            }

                            eventTitleBuilder.append(" ");
                            eventTitleBuilder.append(participant.attendeeData.name);
                        }
                    }
                }

                tmpl.assign("TEXT", eventTitleBuilder.toString());
                tmpl.parse("main.group.note.note_regular");
                tmpl.parse("main.group.note");
            }
            tmpl.parse("main.group");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists bookmarked products by translated name, each followed by its exhibitor's translated
     * name when the product has one.
     */
    static void parseProductTags(Context context, ShowDatabase showDatabase, SQLiteDatabase userDatabase, Template tmpl, String currentLanguage)
    {
        Cursor productBookmarksCursor = null;
        try
        {
            productBookmarksCursor = userDatabase.rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted = 0 OR isDeleted IS NULL", null);
            List<String> productIds = new ArrayList();

            if (productBookmarksCursor.getCount() < 1)
            {
                return;
            }

            // The header is written once rows are known to exist, before the ids are read from the
            // cursor.
            tmpl.assign("TITLE", SyncEngine.localizeString(context, "%%Product%% Bookmarks"));
            tmpl.parse("main.group.header");

            while (productBookmarksCursor.moveToNext())
            {
                productIds.add(productBookmarksCursor.getString(0));
            }

            int count = productIds.size();
            // The LEFT JOIN keeps products with no matching exhibitor; for those, e.serverId in
            // column 3 is NULL and no suffix is added.
            QueryResults productsCursor = showDatabase.rawQuery("SELECT p.name, p.serverId, e.name, e.serverId " +
                            "FROM products p " +
                            "LEFT JOIN exhibitors e on p.exhibitorId = e.serverId " +
                            "WHERE p.serverId IN (" + QueryBuilder.createQueryPlaceholders(count) + ") " +
                            "ORDER BY coalesce(p.sortText, lower(p.name))",
                    productIds.toArray(new String[count]));

            Map<String, String> translatedExhibitorNamesCache = new HashMap<String, String>();

            while (productsCursor.moveToNext())
            {
                String productName = Translation.getTranslation(context, "name", productsCursor.getString(0), currentLanguage, productsCursor.getString(1));

                if (!productsCursor.isNull(3))
                {
                    String exhibitorServerId = productsCursor.getString(3);
                    // The exhibitor name is translated by its serverId, with the joined exhibitor
                    // name as the fallback.
                    String translatedExhibitorName = translatedExhibitorNamesCache.containsKey(exhibitorServerId) ? translatedExhibitorNamesCache.get(exhibitorServerId) :
                            Translation.getTranslation(context, "name", productsCursor.getString(2), currentLanguage, exhibitorServerId);
                    productName+= " - " + translatedExhibitorName;
                }

                tmpl.assign("TEXT", productName);
                tmpl.parse("main.group.note.note_regular");
                tmpl.parse("main.group.note");
            }
            tmpl.parse("main.group");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (productBookmarksCursor != null) productBookmarksCursor.close();
        }
    }

    /**
     * Lists each saved download as a titled link, resolving the title from the show database by
     * owner id and URL. Lookups run in this order: exhibitor handouts, exhibitor videos, event
     * handouts, product handouts, product videos. The first match wins, and when none matches, the
     * name and URL stored with the download are used.
     */
    static void parseDownloads(Context context, ShowDatabase showDatabase, SQLiteDatabase userDatabase, Template tmpl)
    {
        Cursor cDownloads = null;
        try
        {
            // Columns: 0 id, 1 owningServerId, 2 url, 3 name; rows arrive sorted by the stored
            // name.
            cDownloads = userDatabase.rawQuery("SELECT id, owningServerId, url, name FROM userDownloads ORDER BY name", null);

            if (cDownloads.getCount() < 1)
            {
                return;
            }

            tmpl.assign("TITLE", SyncEngine.localizeString(context, "Downloads"));
            tmpl.parse("main.group.header");

            while (cDownloads.moveToNext())
            {
                QueryResults cLinks = showDatabase.rawQuery("SELECT title, url, removeAfter " +
                        "FROM handouts " +
                        "WHERE assignedId = ? AND assignedType = 'exhibitor' AND url = ?",
                        new String[]{cDownloads.getString(1), cDownloads.getString(2)});
                if (cLinks.moveToFirst())
                {
                    // A matched handout with a removeAfter value is left out entirely, because
                    // continue also skips the later lookups and the fallback.
                    if (!cLinks.isNull(2)) continue;
                    tmpl.assign("NOTETITLE", cLinks.getString(0));
                    tmpl.parse("main.group.note.note_regular.header");
                    // The link text is the URL itself, so href and visible text are both "<url>".
                    tmpl.assign("TEXT", "<a href=\"" + cLinks.getString(1) + "\">" + cLinks.getString(1) + "</a>");
                    tmpl.parse("main.group.note.note_regular");
                    tmpl.parse("main.group.note");
                    continue;
                }

                cLinks = showDatabase.rawQuery("SELECT title, sourceUrl FROM videos WHERE assignedId = ? AND assignedType = 'exhibitor' AND sourceUrl = ?",
                        new String[]{cDownloads.getString(1), cDownloads.getString(2)});
                if (cLinks.moveToFirst())
                {
                    tmpl.assign("NOTETITLE", cLinks.getString(0));
                    tmpl.parse("main.group.note.note_regular.header");
                    tmpl.assign("TEXT", "<a href=\"" + cLinks.getString(1) + "\">" + cLinks.getString(1) + "</a>");
                    tmpl.parse("main.group.note.note_regular");
                    tmpl.parse("main.group.note");
                    continue;
                }

                cLinks = showDatabase.rawQuery("SELECT title, url, removeAfter " +
                        "FROM handouts " +
                        "WHERE assignedId = ? AND assignedType = 'event' AND url = ?",
                        new String[]{cDownloads.getString(1), cDownloads.getString(2)});
                if (cLinks.moveToFirst())
                {
                    if (!cLinks.isNull(2)) continue;
                    tmpl.assign("NOTETITLE", cLinks.getString(0));
                    tmpl.parse("main.group.note.note_regular.header");
                    tmpl.assign("TEXT", "<a href=\"" + cLinks.getString(1) + "\">" + cLinks.getString(1) + "</a>");
                    tmpl.parse("main.group.note.note_regular");
                    tmpl.parse("main.group.note");
                    continue;
                }

                cLinks = showDatabase.rawQuery("SELECT title, url FROM handouts WHERE handouts.assignedId = ? AND assignedType = 'product' AND url = ?",
                        new String[]{cDownloads.getString(1), cDownloads.getString(2)});
                if (cLinks.moveToFirst())
                {
                    tmpl.assign("NOTETITLE", cLinks.getString(0));
                    tmpl.parse("main.group.note.note_regular.header");
                    tmpl.assign("TEXT", "<a href=\"" + cLinks.getString(1) + "\">" + cLinks.getString(1) + "</a>");
                    tmpl.parse("main.group.note.note_regular");
                    tmpl.parse("main.group.note");
                    continue;
                }

                cLinks = showDatabase.rawQuery("SELECT title, sourceUrl FROM videos WHERE assignedId = ? AND assignedType = 'product' AND sourceUrl = ?",
                        new String[]{cDownloads.getString(1), cDownloads.getString(2)});
                if (cLinks.moveToFirst())
                {
                    tmpl.assign("NOTETITLE", cLinks.getString(0));
                    tmpl.parse("main.group.note.note_regular.header");
                    tmpl.assign("TEXT", "<a href=\"" + cLinks.getString(1) + "\">" + cLinks.getString(1) + "</a>");
                    tmpl.parse("main.group.note.note_regular");
                    tmpl.parse("main.group.note");
                    continue;
                }

                // Fallback used when no show row matches: the name and URL saved in userDownloads.
                tmpl.assign("NOTETITLE", cDownloads.getString(3));
                tmpl.parse("main.group.note.note_regular.header");
                tmpl.assign("TEXT", "<a href=\"" + cDownloads.getString(2) + "\">" + cDownloads.getString(2) + "</a>");
                tmpl.parse("main.group.note.note_regular");
                tmpl.parse("main.group.note");
            }
            tmpl.parse("main.group");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cDownloads != null) cDownloads.close();
        }
    }

    /**
     * Writes the show name as the title and its start and end dates as the subtitle, e.g. "MMM dd,
     * yyyy - MMM dd, yyyy". Dates are formatted in the time zone of the show named by abbr, so the
     * notes-only email can call this once per show.
     */
    static void parseHeader(Context context, ShowDatabase showDatabase, Template tmpl, String showName, String abbr)
    {
        tmpl.assign("TITLE", showName);
        tmpl.parse("main.title");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        dateFormat.setTimeZone(FMDatabase.getTimeZone(context, abbr));
        tmpl.assign("SUBTITLE", dateFormat.format(FMDatabase.getShowStartDate(context, abbr)) + " - " + dateFormat.format(FMDatabase.getShowEndDate(context, abbr)));
        tmpl.parse("main.subtitle");
    }

    /**
     * Runs the six section builders in the order their groups should appear, then parses "main" to
     * finish the document. Each builder adds its group only when it has rows, so empty sections
     * don't appear. The language is read once and shared by the three builders that translate
     * names.
     */
    static void parseShowSummary(Context context, ShowDatabase showDatabase, SQLiteDatabase userDatabase, Template tmpl, String pageWord, List<File> notesPictures)
    {
        String currentLanguage = SyncEngine.getLanguage(context);

        parseNotes(context, showDatabase, userDatabase, tmpl, pageWord, notesPictures);
        parseExhibitorTags(context, showDatabase, userDatabase, tmpl, currentLanguage);
        parseSessionTags(context, showDatabase, userDatabase, tmpl, currentLanguage);
        parseArbitraryMeetingTags(context, tmpl);
        parseProductTags(context, showDatabase, userDatabase, tmpl, currentLanguage);
        parseDownloads(context, showDatabase, userDatabase, tmpl);
        tmpl.parse("main");
    }

    /**
     * Treats the availability of an ACTION_VIEW handler as the test for being able to send mail.
     * When the test fails and showErrorDialog is set, it shows a cancelable alert whose OK button
     * only dismisses it.
     */
    public static boolean canEmailSummary(final Context context, boolean showErrorDialog)
    {
        boolean canEmailSummary = FMApplication.isIntentAvailable(context, Intent.ACTION_VIEW);

        if (showErrorDialog && !canEmailSummary)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(SyncEngine.localizeString(context, "Email Account Needed"));
            alert.setMessage(SyncEngine.localizeString(context, "You need an email account configured on your device to email your show summary."));
            alert.setPositiveButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            alert.setCancelable(true);
            alert.show();
        }
        return canEmailSummary;
    }

    /**
     * Starts the notes-only task across installed shows only if the email check passes; on
     * failure, the check shows its own dialog.
     */
    public static void emailMSANotes(final Activity activity)
    {
        if (canEmailSummary(activity, true))
        {
            new EmailMSANotesTask(activity).execute();
        }
    }

    /**
     * Logs the tap before the check, so taps are recorded even when no mail handler exists.
     */
    public static void emailShowSummary(final Activity activity)
    {
        UserDatabase.logAction(activity, "Tapped Email Show Summary Button");
        if (canEmailSummary(activity, true))
        {
            new EmailShowSummary(activity).execute();
        }
    }

    /**
     * Builds the full summary for the current show off the UI thread. onPreExecute shows a
     * progress dialog whose cancel cancels the task; doInBackground fills attachments and returns
     * the template output. onPostExecute dismisses the dialog and opens the email with body and
     * attachments, while onCancelled only dismisses it.
     */
    static class EmailShowSummary extends AsyncTask<Void, Void, String>
    {
        private Activity activity;
        /**
         * Created in doInBackground and appended to by parseNotes, then read in onPostExecute;
         * AsyncTask runs these in that order, so the list is complete by then.
         */
        List<File> attachments;

        public EmailShowSummary(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onPreExecute()
        {
            // Cancelling the dialog calls cancel(true), which routes completion to onCancelled
            // instead of onPostExecute.
            Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    EmailShowSummary.this.cancel(true);
                }
            });
        }

        @Override
        public void onCancelled()
        {
            Ui.dismissProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Stops only if the task was cancelled before work began; the later steps don't check
            // for cancellation.
            if (isCancelled()) return null;

            attachments = new ArrayList<File>();

            Template tmpl = FMTemplateTheme.getTemplate(activity, null, "group_notes_email", null);

            // pageWord is localized once and used in every handout page link text.
            String pageWord = SyncEngine.localizeString(activity, "page", "page", "Notes");

            ShowDatabase showDatabase = FMDatabase.getDatabase(activity);
            SQLiteDatabase userDatabase = UserDatabase.getDatabase(activity);

            String showName = SyncEngine.getShowName(activity);
            ShowSummary.parseHeader(activity, showDatabase, tmpl, showName, SyncEngine.abbreviation(activity));
            ShowSummary.parseShowSummary(activity, showDatabase, userDatabase, tmpl, pageWord, attachments);

            UserDatabase.logAction(activity, "Email Show Summary");

            return tmpl.out();
        }

        @Override
        public void onPostExecute(String result)
        {
            Ui.dismissProgressDialog();
            // No lead-in text is passed for the full summary; the notes-only email uses the app
            // name instead.
            if (result != null && !isCancelled())
            {
                String leadIn = null;
                Email.startEmailIntentWithAttachments(activity, leadIn, result, attachments);
            }
        }
    }

    /**
     * Collects notes for the current show and for every other installed show into one template and
     * one email. The current show uses the usual database accessors, while each other show's
     * databases are opened from files, so both database holders are reset at the end and on
     * cancel.
     */
    static class EmailMSANotesTask extends AsyncTask<Void, Void, String>
    {
        private Activity activity;
        List<File> attachments;

        public EmailMSANotesTask(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onPreExecute()
        {
            Ui.showShellProgressDialog(activity, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    EmailMSANotesTask.this.cancel(true);
                }
            });
        }

        @Override
        public void onCancelled()
        {
            Ui.dismissProgressDialog();
            // a show read when cancelled stays open until the reset
            FMDatabase.resetDatabase();
            UserDatabase.resetDatabase();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Stops only if the task was cancelled before work began; further checks happen
            // between shows.
            if (isCancelled()) return null;

            List<FMShow> installedShows = ShellUtils.getAllShows(activity);

            attachments = new ArrayList<File>();
            Template tmpl = FMTemplateTheme.getTemplate(activity, "Notes", NotesFragment.getNotesTemplateName(), null);

            String pageWord = SyncEngine.localizeString(activity, "page");
            String currentAbbr = SyncEngine.abbreviation(activity);
            // With no current show, currentAbbr becomes "" so that the equality test in the loop
            // skips no installed show.
            if (null != currentAbbr) {
                ShowDatabase showDatabase = FMDatabase.getDatabase(activity);
                SQLiteDatabase userDatabase = UserDatabase.getDatabase(activity);

                String showName = SyncEngine.getShowName(activity);

                ShowSummary.parseHeader(activity, showDatabase, tmpl, showName, currentAbbr);
                ShowSummary.parseNotes(activity, showDatabase, userDatabase, tmpl, pageWord, attachments);
            } else {
                currentAbbr = "";
            }

            boolean isMSAUpgrade = ShellUtils.isMSAUpgrade(activity);
            for (FMShow show : installedShows) {
                // The current show was already written above, so it is matched by its unreplaced
                // abbreviation and skipped.
                if (show.abbreviation.equals(currentAbbr)) continue;
                if (ShellUtils.isShowInstalled(activity, show)) {
                    // Cancellation is checked before each further show; returning null here leaves
                    // the reset to onCancelled.
                    if (isCancelled()) return null;

                    // Path names use "-" where the abbreviation has "_", e.g. "ab_cd" becomes
                    // "ab-cd", which is also passed to parseHeader.
                    String abbr = show.abbreviation.replace("_", "-");
                    File userDatabaseFile;
                    File showDatabaseFile;

                    // For shows folded in by the MSA upgrade, user.sqlite3 and <abbr>_db.sqlite3
                    // are in the app's default database directory; for other shows, ShellUtils
                    // resolves per-show paths.
                    if (isMSAUpgrade && ShellUtils.isAbbrMSAUpgrade(activity, abbr))
                    {
                        userDatabaseFile = activity.getDatabasePath("user.sqlite3");
                        showDatabaseFile = activity.getDatabasePath(abbr + "_db.sqlite3");
                    }
                    else
                    {
                        userDatabaseFile = ShellUtils.getDatabasePath(activity, "user.sqlite3", abbr);
                        showDatabaseFile = ShellUtils.getDatabasePath(activity, abbr + "_db.sqlite3", abbr);
                    }

                    ShowDatabase showDatabase = FMDatabase.getDatabase(activity, showDatabaseFile, true);
                    SQLiteDatabase userDatabase = UserDatabase.getDatabase(activity, userDatabaseFile, true);

                    // Each show gets its own header followed by its notes group, in the order the
                    // installed shows are listed.
                    ShowSummary.parseHeader(activity, showDatabase, tmpl, show.name, abbr);
                    ShowSummary.parseNotes(activity, showDatabase, userDatabase, tmpl, pageWord, attachments);
                }
            }

            // "main" is parsed once, after every show's groups have been added.
            tmpl.parse("main");
            // Resets both database holders after the other shows' files have been read, the same
            // reset that onCancelled performs.
            FMDatabase.resetDatabase();
            UserDatabase.resetDatabase();
            return tmpl.out();
        }

        @Override
        public void onPostExecute(String result)
        {
            Ui.dismissProgressDialog();
            if(result != null && !isCancelled()) {
                // The app name from resources is used as the email lead-in.
                String leadIn = activity.getString(R.string.app_name);
                Email.startEmailIntentWithAttachments(activity, leadIn, result, attachments);
            }
        }
    }
}
