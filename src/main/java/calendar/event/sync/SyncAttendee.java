package calendar.event.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import codec.CodecException;
import entities.NamedEntity;
import entity.Entity;
import error.MimeException;
import settings.SyncFlags;
import logging.Log;
import mime.error.DecodeException;
import mime.error.MimeReadException;
import mime.error.MimeWriteException;
import mime.qp.Property;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

/**
 * Wraps one ATTENDEE property. NamedEntity fields map as follows: name to CN, email to the address,
 * type to role, status to partstat, and relationship to rsvp.
 */
public class SyncAttendee implements NamedEntity {

    /**
     * Tag to be used for logging.
     */
    private static final String TAG = "org.dmfs.sync.entities.calendar.SyncAttendee";
    /**
     * Matches a mailto scheme and captures the address behind it.
     */
    private static final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
    /**
     * Revision number.
     */
    private int state;
    /**
     * The parent VEvent.
     */
    private VEvent event;
    /**
     * The attendee property.
     */
    private Property property;
    /**
     * The common name of the attendee.
     */
    private String commonName;
    /**
     * The email address of the attendee.
     */
    private String email;
    /**
     * The partstat of the attendee.
     */
    private Integer partstat = 3;
    /**
     * The rsvp of the attendee.
     */
    private Integer rsvp = null;
    /**
     * The role of the attendee.
     */
    private Integer role = 1;

    /**
     * Partstat codes run from 0 to 4 and role codes from 0 to 2. When writing, role 0 becomes
     * REQ-PARTICIPANT.
     */
    private static final Map<Integer, String> partstatNames;
    private static final Map<Integer, String> roleNames;

    private static final Map<String, Integer> partstatValues;
    private static final Map<String, Integer> roleValues;
    /**
     * pendingRemoval indicates that this Property should be removed before the next call to commit().
     */
    public boolean pendingRemoval = false;
    /**
     * If modified is true, the values must be updated in commitAttendee. Note: set this flag whereever where changing internal fields
     */
    public boolean modified = false;

    static {
        partstatNames = new HashMap<Integer, String>();
        roleNames = new HashMap<Integer, String>();
        partstatValues = new HashMap<String, Integer>();
        roleValues = new HashMap<String, Integer>();

        partstatNames.put(1, "ACCEPTED");
        partstatNames.put(2, "DECLINED");
        partstatNames.put(3, "NEEDS-ACTION");
        partstatNames.put(4, "TENTATIVE");
        // HashMap accepts null, so code 0 stands for a missing partstat; when writing,
        // commitAttendee turns it into NEEDS-ACTION.
        partstatNames.put(0, null);
        roleNames.put(0, "REQ-PARTICIPANT");
        roleNames.put(2, "OPT-PARTICIPANT");
        roleNames.put(1, "REQ-PARTICIPANT");

        partstatValues.put("ACCEPTED", 1);
        partstatValues.put("DECLINED", 2);
        partstatValues.put("NEEDS-ACTION", 3);
        partstatValues.put("TENTATIVE", 4);
        partstatValues.put(null, 0);
        roleValues.put("NON-PARTICIPANT", 0);
        roleValues.put("OPT-PARTICIPANT", 2);
        roleValues.put("REQ-PARTICIPANT", 1);
    }

    public SyncAttendee(VEvent containedIn, Property in, int revision) throws MimeException, CodecException, ParseException {
        property = in;
        event = containedIn;
        state = revision;

        // This property is a MailTo schema with a textual representation of the email address
        email = ((TextEntity) in).getText();

        // A non-empty EMAIL parameter takes precedence over the property value.
        try {// if this parameter is here it's better to use it.
            String value = ((TextEntity) in).getParameterValue("EMAIL");
            if (!TextUtils.isEmpty(value)) {
                email = value;
            }
        } catch (DecodeException e) {
            e.printStackTrace();
        }

        // strip mailto scheme if neccessary
        Matcher mailToMatcher = MAILTO_PATTERN.matcher(email);
        // find() is not anchored, so the text after the first mailto: found anywhere in the value,
        // in any case, is kept.
        if (mailToMatcher.find()) {
            email = mailToMatcher.group(1);
            Log.d(TAG, "stripped mailto scheme: " + email);
        }

        try {
            // get common name parameter
            commonName = ((TextEntity) in).getParameterValue("CN");
        } catch (DecodeException e) {
            // If CN cannot be decoded, the common name becomes an empty string.
            commonName = "";
        }
        try {
            // get participant status
            String partstatName = ((TextEntity) in).getParameterValue("PARTSTAT");
            if (partstatName != null) {
                // A name that is not in the table gives null, which is reset to 3 below.
                partstat = partstatValues.get(partstatName.toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing or unknown partstat falls back to 3, NEEDS-ACTION.
        if (partstat == null) {
            partstat = 3;
        }
        try {
            // get role type
            String roleName = ((TextEntity) in).getParameterValue("ROLE");
            if (roleName != null) {
                role = roleValues.get(roleName.toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (role == null) {
            // A missing or unknown role falls back to 1, REQ-PARTICIPANT.
            role = 1;
        }

        // rsvp is always 1 after loading; the RSVP parameter is not read.
        rsvp = 1;

        Log.d(TAG, in.toString());
        Log.d(TAG, "attendee loaded: " + commonName + "   " + email + "    " + partstat + "   " + rsvp + "   " + role);

    }

    /**
     * Create a SyncAttendee.
     *
     * @param entity    The attendee.
     * @param container The event that contains the attendee.
     * @throws Exception
     */
    public SyncAttendee(Entity entity, VEvent container) throws Exception {
        if (!isCompatible(entity)) {
            throw new IOException("incompatible syncClass");
        }
        // State 6 marks the attendee as dirty until commitAttendee writes it.
        state = 6; // revision is set to DIRTY until a commit of the
        // container VEVENT will be executed)
        event = container;

        update(entity); // fill the member fields from the given entity

        Log.d(TAG, "attendee created: " + commonName + "   " + email + "    " + partstat + "   " + rsvp + "   " + role);

    }

    /*
     * returns true if the attendees object match and isLinked() can be called
     */
    protected boolean isCompatible(Entity ent) {
        if (!(ent instanceof NamedEntity)) {
            return false;
        }
        return true;
    }

    @Override
    public String getKey() {
        // no key available as we implement a regular Entity interface
        return null;
    }

    @Override
    public void update(Entity ent) throws Exception {
        if (isCompatible(ent)) {
            // modified is set so that the next commitAttendee writes these values.
            this.commonName = ((NamedEntity) ent).getName();
            this.email = ((NamedEntity) ent).getEmail();
            this.role = ((NamedEntity) ent).getType();
            this.partstat = ((NamedEntity) ent).getStatus();
            this.rsvp = ((NamedEntity) ent).getRelationship();
            modified = true;
        }
    }

    @Override
    public String resolveKey(String key) {
        return null;
    }

    @Override
    public String getSource() throws Exception {
        // compile a string from identifying attributes
        return "org.dmfs.sync.entities.calendar.SyncAttendee" + this.email;
    }

    @Override
    public int getRevision() {
        return state;
    }

    @Override
    public boolean hasFlag(int flags) {
        // flags & 0 is always 0, so this is true only for flags == 0.
        if ((flags & 0) == flags) { // no Flags supported
            return true;
        }
        return false;
    }

    @Override
    public boolean isLinked(Entity ent) throws Exception {
        // linked if the source, the common name, the role and the status match
        return (matches(ent) && TextUtils.equals(((NamedEntity) ent).getName(), this.commonName)
                && ((this.role != null && this.role.equals(((NamedEntity) ent).getType())) || (this.role == null && ((NamedEntity) ent)
                .getType() == null))
                && ((this.partstat != null && this.partstat.equals(((NamedEntity) ent).getStatus())) || (this.partstat == null && ((NamedEntity) ent)
                .getStatus() == null)));
    }

    @Override
    public boolean isActive() {
        // release all connections to the linked entry as soon as there is no
        // modification left to commit and it was removed/committed
        if ((!modified) && (state != 6)) {
            Log.d(TAG, "releasing unused resources");
            property = null;
            event = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean matches(Entity ent) throws Exception {
        // getSource depends only on the email, so attendees with equal email addresses match.
        return isCompatible(ent) && getSource().equals(ent.getSource());
    }

    /**
     * Commit the changes to the Attendee. This ends up in the VEvent to be commited on its part.
     *
     * @return true if content (or removal) was called - a more or less formal return code as the VEVENT will determine, if
     * it was commited.
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws DecodeException
     * @throws MimeReadException
     * @throws MimeWriteException
     */
    public boolean commitAttendee() throws IllegalAccessException, InstantiationException, MimeWriteException, MimeReadException, DecodeException {
        // With attendee sync off, nothing is written or removed and all flags stay as they are.
        if (!SyncFlags.syncAttendees) {
            return false;
        }
        // Removal needs modified as well, which markForRemoval sets.
        if (pendingRemoval && modified) {
            Log.d(TAG, "removing Attendee " + email);
            if (event != null && property != null) {
                event.removeProperty(property);
                property = null;
            }
            modified = false;
            pendingRemoval = false;
            return true;
        }

        // Without an email address there is no ATTENDEE value to write.
        if ((!modified && state != 6) || event == null || email == null) {
            // no action needed, or contained in an event
            return false;
        }
        Log.d(TAG, "updating attendee " + email);
        // A new property gets a mailto: prefix only when the email has none and contains @.
        if (property == null) {
            String email_formatted = email;

            // According to RFC 5545, email should be full with mailto scheme
            Matcher mailToMatcher = MAILTO_PATTERN.matcher(email);
            if (!mailToMatcher.find() && email.contains("@")) {
                email_formatted = "mailto:" + email;
            }

            VCalendarEntity entity = VEvent.createProperty("", "ATTENDEE", email_formatted);
            property = entity;
            event.addProperty(entity);
        }
        // Only add the CN if there is an actual name.
        if (commonName != null && !TextUtils.equals(commonName, email)) {
            ((VCalendarEntity) property).setParameterValue("CN", commonName);
        }
        // fill the property mime dir with the right values
        if (partstat != null) {
            // Code 0 or an unknown code is written as NEEDS-ACTION.
            String partstatString = partstatNames.get(partstat);
            ((VCalendarEntity) property).setParameterValue("PARTSTAT", partstatString == null ? partstatNames.get(3) : partstatString);
        }

        if (role != null) {
            // An unknown role is written as REQ-PARTICIPANT. RSVP is then always written as TRUE,
            // whatever rsvp holds.
            String roleString = roleNames.get(role);
            ((VCalendarEntity) property).setParameterValue("ROLE", roleString == null ? roleNames.get(1) : roleString);
        }
        ((VCalendarEntity) property).setParameterValue("RSVP", "TRUE");

        modified = false;
        // State 1 clears the dirty marker so isActive can release the references.
        state = 1;
        Log.d(TAG, property.toString());
        return true;
    }

    /***
     * Mark this attendee for removal the next time commitAttendee is called.
     */
    public void markForRemoval() {
        Log.d(TAG, "mark Attendee for removal");
        pendingRemoval = true;
        // Required because commitAttendee removes only when both flags are set.
        modified = true;

    }

    @Override
    public String getName() {
        // return the common name
        return commonName;
    }

    @Override
    public String getEmail() {
        // return the email without MAILTO schemas
        return email;

    }

    @Override
    public Integer getType() {
        return role;
    }

    @Override
    public Integer getStatus() {
        return partstat;
    }

    @Override
    public Integer getRelationship() {
        return rsvp;
    }
}
