/*
 * Abstract base for items identified by an id that also carry a name, a link and a thumbnail link.
 * The constructor rejects a null or empty value for any of the four, naming the argument in the
 * IllegalArgumentException. Equality and hashing depend on the id alone, so any two ISymphonyItem
 * objects with the same id are equal, even across subclasses. The static date formatter is shared
 * so subclasses parse API dates the same way.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class SymphonyItem implements ISymphonyItem
{
    /** The format for all dates passed using the API */
    protected static DateTimeFormatter m_dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();
    
    @SerializedName("Id")
    private String m_id;
    @SerializedName("Name")
    private String m_name;
    @SerializedName("Link")
    private String m_link;
    @SerializedName("ThumbnailLink")
    private String m_thumbnailLink;

    public SymphonyItem(String id, String name, String link, String thumbnailLink)
    {
        if(id == null || id.length() == 0)
        {
            throw new IllegalArgumentException("id");
        }
        if(name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("name");
        }
        if(link == null || link.length() == 0)
        {
            throw new IllegalArgumentException("link");
        }
        if(thumbnailLink == null || thumbnailLink.length() == 0)
        {
            throw new IllegalArgumentException("thumbnailLink");
        }
        
        m_id = id;
        m_name = name;
        m_link = link;
        m_thumbnailLink = thumbnailLink;
    }
    
    
    
    public long getSize()
    {
        if(m_id != null)
        {
            return m_id.length();
        }
        
        // Falls back to the name length only when the id is null; for an id "cam-7" the size is 5.
        return m_name.length();
    }

    
    public String getName()
    {
        return m_name;
    }

    
    public String getId()
    {
        return m_id;
    }

    
    public String getLink()
    {
        return m_link;
    }

    
    public String getThumbnailLink()
    {
        return m_thumbnailLink;
    }

    
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        
        if((o instanceof ISymphonyItem) == false)
        {
            return false;
        }
        
        ISymphonyItem other = (ISymphonyItem)o;
        
        // Uses the other object's getId, so an item equals any implementation reporting the same
        // id.
        return getId().equals(other.getId());
    }

    @Override
    public int hashCode()
    {
        // Hashes only the id, matching equals; a null id hashes to 0.
        return getId() == null ? 0 : getId().hashCode();
    }
    


    @Override
    public String toString()
    {
        // Returns the name so that lists and adapters display it directly.
        return m_name;
    }
}
