package entities;

import android.text.format.Time;

import entity.Entity;

import java.util.List;

/**
 * An entity with a list of times.
 * 
 */
public interface TimeListEntity extends Entity
{
    /**
     * Times use android.text.format.Time, not java.util.Date or Calendar.
     */
    public List<Time> getTimes();

}
