package com.renratia.mobile.symphony.ui.impl;

import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;

/**
 * Holds the views of one grid cell. Two widgets are equal when their ids are equal, whatever their
 * views or positions.
 */
public class GridItemWidget
{
    private String m_id;

    private TextView m_name;

    private ImageView m_image;

    private int m_position = 0;

    public GridItemWidget(String id, TextView name, ImageView image)
    {
        // The id must be non-null and non-empty, here and in setId.
        if(id == null || id.length() == 0)
        {
            throw new IllegalArgumentException("id");
        }
        else if(name == null)
        {
            throw new IllegalArgumentException("name");
        }
        else if(image == null)
        {
            throw new IllegalArgumentException("image");
        }

        m_id = id;
        m_name = name;
        m_image = image;
    }

    public GridItemWidget(String id, TextView name, ImageView image, int position)
    {
        this(id, name, image);

        // This constructor accepts -1, while setPosition only accepts 0 or more.
        if(position < -1)
        {
            throw new IllegalArgumentException("position");
        }

        m_position = position;

        // Only this constructor resets the title background to the normal colour; the
        // three-argument one leaves it untouched.
        normal();
    }

    /**
     * @return the m_image
     */
    public ImageView getImage()
    {
        return m_image;
    }

    /**
     * @return the m_name
     */
    public TextView getName()
    {
        return m_name;
    }

    /**
     * @return the m_id
     */
    public String getId()
    {
        return m_id;
    }

    /**
     * @return the m_position
     */
    public int getPosition()
    {
        return m_position;
    }

    /**
     *  Change the item's ID
     * @param id
     */
    public void setId(String id)
    {
        if(id == null || id.length() == 0)
        {
            throw new IllegalArgumentException("id");
        }

        m_id = id;
    }

    /**
     * Change the item's current position in a list.
     * @param position The new position
     */
    public void setPosition(int position)
    {
        // Rejects any negative position.
        if(position <= -1)
        {
            throw new IllegalArgumentException("position");
        }

        m_position = position;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (other instanceof GridItemWidget == false)
        {
            return false;
        }

        GridItemWidget otherTag = (GridItemWidget)other;

        // Equality rests only on the id. The name view, image and position are ignored.
        return getId().equals(otherTag.getId());
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    /**
     * Set the view to reflect an error state
     */
    public void error()
    {
        setTitleBackgroundColor(R.color.errorTitleBackground);
    }

    /**
     * Set the view to reflect a warning state
     */
    public void warning()
    {
        setTitleBackgroundColor(R.color.warningTitleBackground);
    }

    /**
     * Set the view to reflect a normal state
     */
    public void normal()
    {
        setTitleBackgroundColor(R.color.titleBackground);
    }

    /**
     * Update the background of the title
     */
    private void setTitleBackgroundColor(int color)
    {
        // The argument is a colour resource id, applied as the title's background resource.
        getName().setBackgroundResource(color);
    }
}
