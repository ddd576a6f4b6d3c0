package com.quarelio.android.base.xmpp.smack.properties;

import android.content.Context;

import com.quarelio.android.base.common.utils.FileUtil;

/**
 * XMPPConnectionPropertiesFile is the Connection properties for smack connection file.
 */
public class XMPPConnectionPropertiesFile extends PropertyFile{

    /**
     * Keys read from the connection properties file. Each getter below returns "" when its key is
     * absent.
     */
    private static final String SERVICE_NAME = "serviceName";
    private static final String PLUGIN_JID = "pluginJid";
    private static final String COMPANY_ID = "companyId";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String ENABLE_DEBUGGER = "enableDebugger";
    private static final String SEND_PRESENCE = "sendPresence";
    private static final String RESOURCE = "resource";
    private static final String QI_URL = "qiUrl";

    /**
     * Default Constructor.
     *
     * @param propertyFilePath - Property file name with absolute path.
     */
    public XMPPConnectionPropertiesFile(String propertyFilePath) {
        super(propertyFilePath);
    }

    /**
     * Method to get service name from property file
     * @return serviceName
     */
    public String getServiceName(){
        return getProperty(SERVICE_NAME);
    }

    /**
     * Method to get plugin JID from property file
     * @return jid
     */
    public String getPluginJid(){
        return getProperty(PLUGIN_JID);
    }

    /**
     * Method to get host name from property file
     * @return host
     */
    public String getHost(){
        return getProperty(HOST);
    }

    /**
     * Method to get port from property file
     * @return port
     */
    public String getPort() {
        // The port comes back as text, so callers must parse it. An empty string means no port was
        // set.
        return getProperty(PORT);
    }

    /**
     * Method to get debugger status from property file
     * @return enableDebugger
     */
    public String getEnableDebuggerStatus(){
        // Returned as raw text; it is not parsed into a boolean here.
        return getProperty(ENABLE_DEBUGGER);
    }

    /**
     * Method to get send presence value from property file
     * @return sendPresence value
     */
    public String getSendPresence(){
        // Returned as raw text; callers decide how to interpret it.
        return getProperty(SEND_PRESENCE);
    }

    /**
     * Method to get resource value from property file
     * @return resource value
     */
    public String getResource(){
        return getProperty(RESOURCE);
    }

    /**
     * Method to get the base URL of the WebSocket protocol server from property file
     * @return qiUrl
     */
    public String getQiUrl(){
        return getProperty(QI_URL);
    }

    /**
     * Fetches the properties file from the assets directory and returns the
     * XMPPConnectionPropertiesFile object for the fetched file.
     *
     * @param mContext
     *            - Application context
     * @return the connection properties backed by the fetched file
     */
    public static XMPPConnectionPropertiesFile getXMPPConnectionPropertyFile(
        Context mContext) {
        // Gets a File for the asset named by SystemProperties.QUARELIO_PROPERTIES from
        // FileUtil.fileFromAssets and wraps its path. Each call builds a new wrapper, and every
        // getter rereads that file.
        return new XMPPConnectionPropertiesFile(
                FileUtil.fileFromAssets(mContext, SystemProperties.QUARELIO_PROPERTIES)
                        .getPath());
    }
}
