package com.quarelio.android.base.xmpp.smack.properties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class is parent of all property file connection.
 */
public abstract class PropertyFile {
    /**
     * Property file path.
     */
    private String propertyFilePath;

    /**
     * True when the last call to getProperties could not read the file.
     */
    private boolean lastReadFailed;

    /**
     * The path is only stored here; the file is created on first read or write.
     */
    public PropertyFile(String propertyFilePath){

        this.propertyFilePath = propertyFilePath;
    }

    /**
     * Used to get the value of the property you passed with key.
     * @param key - key name of property to read
     * @return  the value of the named property
     */
    protected String getProperty(String key){
        // A missing key comes back as "" rather than null, so callers cannot tell an absent key
        // from an empty value.
        String prop = getProperties().getProperty(key);

        if(prop == null){
            prop = "";
        }
        return prop;
    }

    /**
     * Method to open and read the files information
     * @return the properties loaded from the file, empty if it could not be read
     */
    protected Properties getProperties(){
        // Reads the file afresh on every call. If reading fails, the error is printed and an empty
        // Properties is returned, so every key then looks missing.
        Properties property = new Properties();
        lastReadFailed = false;

        File propertyFile = new File(propertyFilePath);
        try{
            //Creates file if not available
            propertyFile.createNewFile();

            InputStream propertyInput;
            propertyInput = new File(propertyFilePath).toURI().toURL().openStream();

            try {
                property.load(propertyInput);
            } finally {
                propertyInput.close();
            }

        }catch (FileNotFoundException e){
            lastReadFailed = true;
            System.out.println("XMPP Property file not found");
        }catch (IOException e){
            lastReadFailed = true;
            System.out.println("Could not read from the property file : " + propertyFilePath + ":" +e);
        }
        return property;
    }

    /**
     * Write to the given property key
     * @param key - property name
     * @param value - new value for the property
     * @return success status   true if property write successful, false otherwise.
     */
    protected boolean writeProperty(String key, String value){
        // Current contents are loaded first so the other keys survive, because the store below
        // replaces the whole file.
        Properties property = getProperties();
        if(lastReadFailed){
            return false;
        }
        property.setProperty(key, value);

        try {
            File propertyFile = new File(propertyFilePath);
            // Opening FileOutputStream empties the file before store writes the full set back.
            OutputStream output = new FileOutputStream(propertyFile);

            try {
                property.store(output, "Writing to property file.");
            } finally {
                output.close();
            }
            return true;
        }catch (FileNotFoundException e){
            System.out.println("Property file " + propertyFilePath + " cannot be found.");
            return false;
        }catch (IOException e){
            System.out.println("Could not read from the property file : " + propertyFilePath);
            return false;
        }
    }
}
