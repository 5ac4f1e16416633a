package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IServerConnection;

/**
 * Settings for one server. A connection built with the default constructor is new, with id -1,
 * port 8433 and empty strings; the full constructor marks it as existing.
 */
public class ServerConnection implements IServerConnection
{
    private String m_serverAddress = "";
    private int m_serverPort = SymphonyConstants.SERVER_DEFAULT_PORT;
    private String m_description = "";
    private String m_userName = "";
    private String m_password = "";
    private boolean m_default = false;
    private int m_id = -1;
    private boolean m_isNew = true;
    private String m_cachedHostName = "";
    private String m_pushRegistration = "";

    
    /** Default constructor for a Server Connection.
     * 
     * The default server port is 8433.
     */
    public ServerConnection()
    {

    }
    
    
    /** Initializes an existing connection.
     * 
     * @param id The id of the connection
     * @param address The address of the server (IP or DNS)
     * @param port The port of the server.
     * @param userName The username used to login to the server.
     * @param password The password used to login to the server.
     * @param pushRegistration The push registration of this device
     */
    public ServerConnection(int id, String address, int port, String description, String userName, String password, boolean clientDefault, String pushRegistration)
    {
        m_serverAddress = address;
        m_serverPort = port;
        m_description = description;
        m_id = id;
        m_userName = userName;
        m_password = password;
        m_default = clientDefault;
        // Only this constructor clears the new flag; no setter changes it or the id.
        m_isNew = false;
        m_pushRegistration = pushRegistration;
    }
    

    public String getServerAddress()
    {
        return m_serverAddress;
    }

    
    public int getServerPort()
    {
        return m_serverPort;
    }

    
    public String getServerDescription()
    {
        return m_description;
    }
    
    
    public String getUserName()
    {
        return m_userName;
    }
    
    
    public String getPassword()
    {
        return m_password;
    }
    
    
    /**
     * True only for a non-null, non-empty description.
     */
    public boolean useDescription()
    {
        return (m_description != null && m_description.length() != 0);
    }

    
    public boolean isDefault()
    {
        return m_default;
    }
    
    
    public int getServerId()
    {
        return m_id;
    }
    
    
    public String getPushRegistration()
    {
        return m_pushRegistration;
    }


    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    
    public void setPassword(String password)
    {
        m_password = password;
    }

    
    public boolean isNew()
    {
       return m_isNew;
    }


    public void setDefault(boolean clientDefault)
    {
       m_default = clientDefault;
    }


    public void setServerAddress(String serverAddress)
    {
       m_serverAddress = serverAddress;
    }


    public void setServerPort(int serverPort)
    {
       m_serverPort = serverPort;
    }


    public void setServerDescription(String description)
    {
       m_description = description;
    }
    
    
    public String getCachedHostName()
    {
        return m_cachedHostName;
    }

    
    public void setCachedHostName(String newHostName)
    {
        m_cachedHostName = newHostName;
    }
    
    
    public void setPushRegistration(String pushRegistration)
    {
        m_pushRegistration = pushRegistration;
    }
    
    
    /**
     * Any IServerConnection implementation can compare equal. Password, default flag, cached host
     * name and push registration never take part.
     */
    @Override
    public boolean equals (Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (! (o instanceof IServerConnection))
        {
            return false;
        }
        
        IServerConnection object = (IServerConnection)o;
        
        // The same id alone is enough, so two new connections, both with id -1, compare equal.
        // Otherwise address, port, description and user name must all match.
        if (getServerId () == object.getServerId ())
        {
            return true;
        }
        
        if (getServerAddress ().equals (object.getServerAddress ())
            && getServerPort () == object.getServerPort ()
            && java.util.Objects.equals (getServerDescription (), object.getServerDescription ())
            && getUserName ().equals (object.getUserName ()))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Connections can be equal by id alone or by address, port, description and user name alone,
     * so no field can take part in the hash.
     */
    @Override
    public int hashCode ()
    {
        return 0;
    }
}
