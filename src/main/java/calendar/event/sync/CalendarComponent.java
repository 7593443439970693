/*
 * Base for calendar sync components: each one carries a uid, an all-day flag and a list of typed
 * property entities appended by the add methods, while subclasses supply the uid setter, the
 * exception check, the time zone id and commit. The ParentSyncClass and Entity methods it
 * implements are inert defaults that return null or false or do nothing, so only subclass
 * overrides give them behaviour.
 */
package calendar.event.sync;

import android.text.format.Time;

import calendar.sync.IntProperty;
import calendar.sync.SourceEntity;
import calendar.sync.StringProperty;
import calendar.sync.TimeListProperty;
import calendar.sync.TimeProperty;

import sync.ParentSyncClass;
import entity.Entity;

import java.util.ArrayList;
import java.util.List;

public abstract class CalendarComponent implements ParentSyncClass, Entity {
    public String uid;
    public boolean isAllDay;
    /**
     * Package-private, so same-package subclasses can read the properties; entries keep insertion
     * order, and several properties with one name are all kept.
     */
    final List<Entity> properties = new ArrayList<Entity>();

    public void addStringProperty(String name, String value) {
        properties.add(new StringProperty(name, value));
    }

    public void addTimeProperty(String name, Time time) {
        properties.add(new TimeProperty(name, time));
    }

    public void addTimeListProperty(String name, List<Time> timeList) {
        properties.add(new TimeListProperty(name, timeList));
    }

    public void addBooleanProperty(String name, boolean value) {
        // Boolean values are wrapped in SourceEntity, unlike the other add methods, which each use
        // a property type matching the value.
        properties.add(new SourceEntity(name, value));
    }

    public void addIntProperty(String name, int value) {
        properties.add(new IntProperty(name, value));
    }

    public abstract void setUid(String uid) throws error.MimeException;

    public abstract boolean isException() throws Exception;

    public abstract String getTimeZoneId();

    public abstract void commit();

    @Override
    public Entity[] getEntries() throws Exception {
        return null;
    }

    @Override
    public Entity addEntry(Entity child) throws Exception {
        return null;
    }

    @Override
    public Entity findEntry(Entity child) throws Exception {
        return null;
    }

    @Override
    public void preload(List<Entity> future) throws Exception {
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public void removeEntry(Entity child) throws Exception {
    }

    @Override
    public boolean supportsFlags(int flag) {
        return false;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void onProperty(String property, String value) throws Exception {
    }

    @Override
    public boolean updateAll() throws Exception {
        return false;
    }
}
